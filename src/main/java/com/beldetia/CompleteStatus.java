/*
 * Shows a panchayat's status answers and image counts fetched from the server, and lets the user
 * send two new image counts back. Startup reads the "Panchayat_id" extra, builds a getQuestions
 * GET URL and hands it to VolleyDATA in mode 1; the update button builds an updateImageCount URL
 * from the two editable counts and uses mode 2. VolleyDATA shows a blocking progress dialog, then
 * either fills the views (mode 1) or confirms the update and returns to SWPC_MainActivity (mode
 * 2). The back key, the back button and a successful update all finish this screen and start
 * SWPC_MainActivity.
 */
package com.beldetia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beldetia.common.Helper;
import com.beldetia.common.SessionManager;

import org.json.JSONObject;

public class CompleteStatus extends AppCompatActivity implements View.OnClickListener {


    /**
     * The C labels are filled from response keys q1 to q4 and the L labels from lq1 to lq4.
     */
    TextView Tv1C,Tv1L,Tv2C,Tv2L,Tv3C,Tv3L,Tv4C,Tv4L;
    /**
     * Et1 and Et2 are the editable counts sent on update; Et11 and Et21 are filled from the
     * limgcount keys and disabled after loading.
     */
    EditText Et1, Et2,Et11,Et21;
    Button BtnUpdate,BtnBack;

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_status);
        InitViews();
    }

    private void InitViews() {
        session = new SessionManager(this);
        Tv1C = findViewById(R.id.Tv1C);
        Tv1L = findViewById(R.id.Tv1L);
        Tv2C = findViewById(R.id.Tv2C);
        Tv2L = findViewById(R.id.Tv2L);
        Tv3C = findViewById(R.id.Tv3C);
        Tv3L = findViewById(R.id.Tv3L);
        Tv4C = findViewById(R.id.Tv4C);
        Tv4L = findViewById(R.id.Tv4L);
        Et1 = findViewById(R.id.Et1);
        Et2 = findViewById(R.id.Et2);
        Et11 = findViewById(R.id.Et11);
        Et21 = findViewById(R.id.Et21);
        BtnUpdate = findViewById(R.id.BtnUpdate);
        BtnUpdate.setOnClickListener(this);
        BtnBack = findViewById(R.id.BtnBack);
        BtnBack.setOnClickListener(this);

        // If the extra is absent, getStringExtra returns null and string concatenation writes the
        // text null into the URL.
        Intent i = getIntent();
        if (i != null) {
            String Panchayat_id = i.getStringExtra("Panchayat_id");
            String url = getResources().getString(R.string.base_url) + "?getQuestions=1&panchayat=" + Panchayat_id;
            // When offline only a toast is shown and the views stay empty; nothing retries the
            // load.
            if (Helper.isNetworkAvailable(CompleteStatus.this)) {
                VolleyDATA(url,1);
            } else {
                Toast.makeText(this, "Internet connection is needed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //for handling back button of devices

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a press is handled (repeat count 0), so holding back does not
        // start several main screens; returning false leaves the event unconsumed.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            Intent i = new Intent(CompleteStatus.this, SWPC_MainActivity.class);
            startActivity(i);
        }
        return false;

    }

    /**
     * The parameter i selects how a success response is used: 1 fills the views, and any other
     * value treats the response as a completed update. Both modes share the progress dialog and
     * the error handling.
     */
    private void VolleyDATA(String url, int i) {

        // The last argument makes the dialog non-cancelable, so every callback path below must
        // dismiss it.
        final ProgressDialog loading = ProgressDialog.show(this, "Please wait...", "Receiving DATA..", false, false);
        Log.e("TAG",url);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(com.android.volley.Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("TAG", "Response : " + response.toString());
                        try {

                            // getString throws JSONException when a key is absent; the catch below
                            // then dismisses the dialog and shows the exception text.
                            String result = response.getString("result");
                            if (loading.isShowing())
                                loading.dismiss();

                            // Any result other than "success" (compared ignoring case) reads the
                            // "error" key, and a missing key there also lands in the catch.
                            if (result.equalsIgnoreCase("success")) {
                                if (i == 1) {
                                    Tv1C.setText(getYesNO(response.getString("q1")));
                                    Tv1L.setText(getYesNO(response.getString("lq1")));
                                    Tv2C.setText(getYesNO(response.getString("q2")));
                                    Tv2L.setText(getYesNO(response.getString("lq2")));
                                    Tv3C.setText(getYesNO(response.getString("q3")));
                                    Tv3L.setText(getYesNO(response.getString("lq3")));
                                    // Question 4 uses the three-level mapping; questions 1 to 3
                                    // use the two-level one.
                                    Tv4C.setText(getYesNOQ4(response.getString("q4")));
                                    Tv4L.setText(getYesNOQ4(response.getString("lq4")));
                                    Et1.setText(response.getString("imgcountswmpc"));
                                    Et2.setText(response.getString("imgcountvillage"));
                                    Et11.setText(response.getString("limgcountswmpc"));
                                    // Disabling these leaves Et1 and Et2 as the only counts the
                                    // user can change.
                                    Et11.setEnabled(false);
                                    Et21.setText(response.getString("limgcountvillage"));
                                    Et21.setEnabled(false);
                                }
                                else
                                {
                                    Toast.makeText(CompleteStatus.this, "Records updated successfully", Toast.LENGTH_SHORT).show();
                                    finish();
                                    // This Intent shadows the mode parameter i, which has already
                                    // been read above.
                                    Intent i = new Intent(CompleteStatus.this, SWPC_MainActivity.class);
                                    startActivity(i);
                                }
                            } else {
                                String error = response.getString("error");
                                Toast.makeText(CompleteStatus.this, error, Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            if (loading.isShowing())
                                loading.dismiss();
                            e.printStackTrace();
                            Toast.makeText(CompleteStatus.this, "Exception" + e.toString(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loading.isShowing())
                    loading.dismiss();

                Log.e("TAG", " error" + error.getMessage());
                Toast.makeText(CompleteStatus.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Each attempt may wait 100000 ms, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Together with the cache clear below, this makes every load hit the server instead of
        // returning a stored response.
        jsonObjReq.setShouldCache(false);
        // Adding request to request queue
        RequestQueue queue = Volley.newRequestQueue(this);
        // A new queue is built per call, and this listener stops it once its request finishes, so
        // each queue serves exactly one request.
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.getCache().clear();
        queue.add(jsonObjReq);
    }

    /**
     * Maps "0", "1" and "2" (ignoring case) to three fixed labels; any other value becomes the
     * literal text "null".
     */
    private String getYesNOQ4(String value) {
        if(value.equalsIgnoreCase("0"))
            return "బాగోలేధు";
        else if(value.equalsIgnoreCase("1"))
            return "పర్వాలేధు";
        else if(value.equalsIgnoreCase("2"))
            return "బాగుంది";
        else
            return "null";
    }

    /**
     * Maps "0" and "1" to two fixed labels; any other value becomes the literal text "null".
     */
    private String getYesNO(String value) {

        if(value.equalsIgnoreCase("0"))
            return "కాదు";
        else if(value.equalsIgnoreCase("1"))
            return "అవును";
        else
            return "null";
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id)
        {
            case R.id.BtnBack: finish();
                Intent i4 = new Intent(CompleteStatus.this, SWPC_MainActivity.class);
                startActivity(i4);
                break;

            case R.id.BtnUpdate:
                // Only emptiness is checked after trimming; the text is not checked to be a number
                // before it is sent.
                String Et1Text = Et1.getText().toString().trim();
                String Et2Text = Et2.getText().toString().trim();
                // Et1 is checked first, so at most one missing-field message appears per tap.
                if(Et1Text.equalsIgnoreCase("")) {
                    Toast.makeText(this, "Request to fill present image count of nadaps at swmpc sheds", Toast.LENGTH_SHORT).show();
                }
                else if(Et2Text.equalsIgnoreCase(""))
                {
                    Toast.makeText(this, "Request to fill present image count of nadaps in village", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i = getIntent();
                    if (i != null) {
                        String Panchayat_id = i.getStringExtra("Panchayat_id");
                        // Example: id 12, Et1 "5", Et2 "3" give base_url +
                        // "?updateImageCount=1&panchayat_id=12&imgcountswmpc=5&imgcountvillage=3";
                        // this call names the id parameter panchayat_id, while the load call uses
                        // panchayat.
                        String url = getResources().getString(R.string.base_url) + "?updateImageCount=1&panchayat_id=" + Panchayat_id+ "&imgcountswmpc=" + Uri.encode(Et1Text)+"&imgcountvillage="+Uri.encode(Et2Text);
                        if (Helper.isNetworkAvailable(CompleteStatus.this)) {
                            VolleyDATA(url, 2);
                        } else {
                            Toast.makeText(this, "Internet connection is needed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
        }

    }
}
