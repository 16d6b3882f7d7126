/*
 * Logs the device in with the identifier from TelephonyManager instead of typed credentials.
 * onCreate asks for permissions and, when all are held, calls fetchImei, which posts userLogin and
 * imei through webService; success stores the reply in the session and opens Home. A failed server
 * answer or no network switches the layout to a failed state with a Try Again button that calls
 * fetchImei again. Every permission answer also calls fetchImei.
 */
package com.beldetia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldetia.common.SessionManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginIMEI extends AppCompatActivity {

    private MaterialDialog progDialog;
    private SessionManager session;
    private TextView tvProcessingTitle, tvPleaseWait, tverror, tverrortext;
    private Button btnTryAgainMain;
    private ImageView imgFailed;
    private ProgressBar progressBar;
    private RelativeLayout layoutRegistration;

    //pop alert
    public MaterialDialog popAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_imei);

        layoutRegistration = findViewById(R.id.layoutRegistration);
        btnTryAgainMain = findViewById(R.id.btnTryAgainMain);
        tvProcessingTitle = findViewById(R.id.tvProcessingTitle);
        tvPleaseWait = findViewById(R.id.tvPleaseWait);
        progressBar = findViewById(R.id.progressBarMain);
        imgFailed = findViewById(R.id.imgFailedIcon);
        tverror = findViewById(R.id.tverror);
        tverrortext = findViewById(R.id.tverrortext);

        session = new SessionManager(this);

        if (methodRequiresPermission(perms, 111)) {
            fetchImei();
        } else {
            Toast.makeText(LoginIMEI.this, "Please Grant required app permissions!!", Toast.LENGTH_SHORT).show();
        }

        // Try Again repeats the whole fetch, including the permission and network checks.
        btnTryAgainMain.setOnClickListener(v -> fetchImei());

    }

    @SuppressLint("MissingPermission")
    private void fetchImei() {
        TelephonyManager info = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE this returns silently and the processing screen stays as it is;
        // a later permission answer reaches here again through onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        Log.d("IMEI", String.valueOf(info.getDeviceId()));//Device ID imei

        // Offline goes straight to the failed layout without a request.
        if (session.haveNetworkConnection()) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("userLogin", "true");
            params.put("imei", info.getDeviceId());

            new webService().execute(params);
        } else {
            Toast.makeText(LoginIMEI.this, "Internet Disconnected", Toast.LENGTH_SHORT).show();
            loginFailed();
        }
    }

    /**
     * Only switches the views to the failed look; nothing switches them back, and a later success
     * leaves the screen through finish().
     */
    private void loginFailed() {
        layoutRegistration.setBackgroundColor(Color.parseColor("#ec4235"));
        btnTryAgainMain.setVisibility(View.VISIBLE);
        tvProcessingTitle.setText("Login \nFailed");
        tvPleaseWait.setText("Unable to login your device,\nplease contact your admin");
        tvPleaseWait.setTextColor(getResources().getColor(R.color.lite_red));
        progressBar.setVisibility(View.INVISIBLE);
        imgFailed.setVisibility(View.VISIBLE);
        tverror.setVisibility(View.VISIBLE);
        tverrortext.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when every permission is held; otherwise it starts the request with
     * request code i and returns false immediately.
     */
    private boolean methodRequiresPermission(String[] perms, int i) {
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "Need these permissions", i, perms);
        }

        return false;
    }

    final String perms[] = {Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // Called for every answer, granted or not; the READ_PHONE_STATE check inside fetchImei
        // decides whether a request is sent.
        fetchImei();
    }

    private class webService extends AsyncTask<Map, Integer, String> {

        @Override
        protected String doInBackground(Map... params) {
            return postData(params[0]);
        }

        /**
         * No dialog is shown; the layout's progress bar stays visible until loginFailed hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String results) {
            Log.d("TAG", results);
            try {
                JSONObject obj = new JSONObject(results);
                String result = obj.getString("result");

                if (result.trim().equals("success")) {
                    Log.d("TAG", "HTTP Request Result: " + results);
                    session.createLoginSession(obj);
                    finish();
                    startActivity(new Intent(LoginIMEI.this, Home.class));
                } else {
                    // Any result other than "success" after trimming, including the fallback
                    // "failed", shows the failed layout.
                    loginFailed();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(LoginIMEI.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        public String postData(Map params) {
            try {
                // Any exception during the POST returns the fixed failed JSON below, which
                // onPostExecute turns into the failed layout.
                return HttpRequest.post(getResources().getString(R.string.base_url)).form(params).body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "{\"result\":\"failed\"}";
        }
    }
}
