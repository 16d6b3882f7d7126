/*
 * Username and password login screen. An existing session sends the user straight to Home. The
 * login button first makes sure every permission in perms is held, then validates the two fields
 * and posts them as a form through the webService AsyncTask; onPostExecute parses the JSON reply
 * and, on "success", stores it in the session and opens Home. Every error is shown through the
 * shared popAlert dialog, which is reused with a different title and content each time.
 */
package com.beldetia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldetia.common.Helper;
import com.beldetia.common.SessionManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class LoginActivity  extends AppCompatActivity {

    final Context context = this;

    private MaterialDialog forgot;

    //pop alert
    public MaterialDialog popAlert;
    private MaterialDialog progDialog;
    private SessionManager session;

    String mymobile = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(this);

        // finish() does not return early, so the remaining setup below still runs before the
        // activity closes.
        if (session.isLoggedIn()) {
            Intent intent = new Intent(this, Home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        setContentView(R.layout.activity_login);

        // Built once and reused; callers replace its title and content before each show.
        popAlert = new MaterialDialog.Builder(this)
                .title("Errors Found!")
                .content("Please check your data!")
                .positiveText("Ok")
                .build();

        // progress(true, 0) makes the dialog indeterminate; webService shows it before the request
        // and dismisses it after.
        progDialog = new MaterialDialog.Builder(this)
                .title("Logging In")
                .content("...")
                .progress(true, 0)
                .build();

        final Button Btn_Login = findViewById(R.id.Btn_Login);
        TextView forgot = findViewById(R.id.forgot_password);

        Btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // perms is a field set when the object is built, so it is ready here. When
                // permissions are missing the system prompt appears and the user must tap Login
                // again, since the permission result does not trigger a login.
                if (methodRequiresPermission(perms, 111)) {
                    userLogin();

                } else {
                    Toast.makeText(LoginActivity.this, "Please Grant required app permissions!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    //for handling back button of devices

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press closes the screen; returning false leaves the event
        // unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
        }
        return false;

    }

    private void userLogin() {

        // Username is checked first, so at most one message is shown; whitespace-only input counts
        // as empty, but the untrimmed values are what gets sent.
        boolean state = true;
        String msg = "error";
        String username = ((EditText) findViewById(R.id.EtUsername)).getText().toString();
        String password = ((EditText) findViewById(R.id.EtPassword)).getText().toString();

        //for username validation
        if (username.trim().length() == 0) {
            state = false;
            msg = "Username Cannot be empty";
        }

        //for password validation
        if (state != false) {
            if (password.trim().length() == 0) {

                state = false;
                msg = "Password Cannot be empty";
            }
        }


        if (state == false) {
            //set popup
            popAlert.setTitle("Oops! Errors Found");
            popAlert.setContent(msg);
            popAlert.show();

        } else {

            if (Helper.isNetworkAvailable(LoginActivity.this)) {
                // LinkedHashMap keeps insertion order, so the form fields go out as login,
                // username, password.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("login", "true");
                params.put("username", username);
                params.put("password", password);

                new webService().execute(params);
            } else {
                popAlert.setTitle("Connectivity Issues");
                popAlert.setContent("Please make sure that you are connected to an Active Internet connection to Login!");
                popAlert.show();
            }
        }

    }

    /**
     * Returns true only when every permission is already held; otherwise it starts the request
     * with request code i and returns false at once without waiting for the user's answer.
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
    }



    /**
     * doInBackground runs the POST off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread and handle the dialogs and navigation.
     */
    private class webService extends AsyncTask<Map, Integer, String> {

        @Override
        protected String doInBackground(Map... params) {
            return postData(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog.show();
        }

        @Override
        protected void onPostExecute(String results) {
            progDialog.dismiss();
            Log.d("result", results);
            try {
                JSONObject obj = new JSONObject(results);
                String result = obj.getString("result");

                // Match is exact and case-sensitive after trimming; any other value, including the
                // fallback "failed", shows the login-failed popup.
                if (result.trim().equals("success")) {
                    Log.d("TAG", "HTTP Request Result: " + results);

                    // store the login in the session
                    session.createLoginSession(obj);
                    finish();

                    Intent wa = new Intent(context, Home.class);
                    startActivity(wa);

                } else {
                    popAlert.setTitle("Oops! Errors Found");
                    popAlert.setContent("login failed please try again");
                    popAlert.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        public String postData(Map params) {
            try {
                // Any exception here (network or HTTP) returns the fixed failed JSON below, so the
                // UI shows the login-failed popup; a reply that is not JSON instead throws in
                // onPostExecute and shows a toast.
                return HttpRequest.post(getResources().getString(R.string.base_url)).form(params).body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "{\"result\":\"failed\"}";
        }
    }
}
