/*
 * Lets the user edit the name and mobile number kept in the session and send them to the server.
 * InitViews fills the two fields from SessionManager and wires the button. onClick checks the
 * trimmed text and builds a GET URL, which Update sends through a one-off Volley queue. A
 * "success" result, like the back key, finishes this screen and opens SWPC_MainActivity; any other
 * outcome keeps the user here with a toast.
 */
package com.beldetia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beldetia.common.SessionManager;

import org.json.JSONObject;

public class Profile extends AppCompatActivity implements View.OnClickListener {
TextInputEditText EtProfileName,EtProfileMobile;
    Button BtnUpdate;
    SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        InitViews();
    }

    /**
     * Must run after setContentView, because findViewById looks in the inflated layout; the fields
     * open with the stored "name" and "mobile" values rather than empty.
     */
    private void InitViews() {
        session=new SessionManager(this);
        EtProfileName=findViewById(R.id.EtProfileName);
        EtProfileMobile=findViewById(R.id.EtProfileMobile);
        BtnUpdate=findViewById(R.id.BtnUpdate);
        BtnUpdate.setOnClickListener(this);
        session=new SessionManager(this);
        EtProfileName.setText(session.getStrVal("name"));
        EtProfileMobile.setText(session.getStrVal("mobile"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled, so holding the key does not keep
        // starting activities. Both branches do the same thing: finish this screen and open
        // SWPC_MainActivity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            String classname=getIntent().getStringExtra("classname");
            if(classname.equalsIgnoreCase("")||classname.equalsIgnoreCase(null)||
                    classname.equalsIgnoreCase("SWPC_MainActivity")){
                               finish();
                              startActivity(new Intent(this, SWPC_MainActivity.class));
            }else{
                finish();
                startActivity(new Intent(this, SWPC_MainActivity.class));
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.BtnUpdate:
               String name= EtProfileName.getText().toString().trim();
               String mobile= EtProfileMobile.getText().toString().trim();
                String imei=session.getStrVal("imei");
                // Nothing is sent unless both trimmed fields are non-empty; input of only spaces
                // trims to "" and is dropped without any message.
                if(!name.equalsIgnoreCase("")&& !name.equalsIgnoreCase(null)){
                        if(!mobile.equalsIgnoreCase("")&& !mobile.equalsIgnoreCase(null)) {
                            // Uri.encode percent-encodes name and mobile so spaces or & cannot
                            // split the query; for example, the name "A B" is sent as "A%20B". The
                            // imei is appended as stored in the session.
                            String URL_profile = this.getResources().getString(R.string.base_url) + "?profileUpdate=1&name=" + Uri.encode(name) + "&mobile="+Uri.encode(mobile)+"&imei=" + imei;
                            Update(URL_profile);
                        }
                    }
                break;
        }
    }

    private void Update(String URL_profile) {
        // The dialog is not cancelable, so it stays up until one of the callbacks below dismisses
        // it.
        final ProgressDialog loading = ProgressDialog.show(this, "Please wait...", "Submitting DATA..", false, false);
        Log.e("TAG",URL_profile);
        JsonObjectRequest obreq=new JsonObjectRequest(Request.Method.GET, URL_profile, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("TAG", "Response : " + response.toString());
                try {
                    // "result" is read before the dismiss, so a reply without that key throws
                    // straight to the catch, which dismisses the dialog instead.
                    String responseStatus=response.getString("result");
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    if (responseStatus.equalsIgnoreCase("success")) {
                        Toast.makeText(Profile.this, "Record submitted online successfully", Toast.LENGTH_SHORT).show();
                        Intent nextscreen = getIntent();
                        String classname=nextscreen.getStringExtra("classname");
                        if(classname.equalsIgnoreCase("")||classname.equalsIgnoreCase(null)||
                                classname.equalsIgnoreCase("SWPC_MainActivity")){
                            finish();
                            startActivity(new Intent(Profile.this, SWPC_MainActivity.class));
                        }else{
                            finish();
                            startActivity(new Intent(Profile.this, SWPC_MainActivity.class));
                        }
                    } else {
                        // A non-success reply is expected to carry an "error" text; if that key is
                        // missing, getString throws and the catch shows the exception text.
                        String error=response.getString("error");
                        Toast.makeText(Profile.this,error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    e.printStackTrace();
                    Toast.makeText(Profile.this, "Exception" + e.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
                Log.e("TAG", " error" + error.getMessage());
                Toast.makeText(Profile.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // Each attempt may wait up to 100000 ms (100 s) before Volley treats it as timed out, with
        // Volley's default retry count and backoff.
        obreq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        obreq.setShouldCache(false);
        // A new queue is made for each request and stopped by the finished listener once this
        // request ends, so its threads do not outlive the call. Clearing the cache and
        // setShouldCache(false) keep an earlier reply from being served.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.getCache().clear();
        queue.add(obreq);
    }
}
