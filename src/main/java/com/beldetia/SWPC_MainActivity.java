/*
 * Shows the panchayats of the session's mandal in one RecyclerView, as either a not-completed list
 * (flag "0") or a completed list (flag "1"), chosen by two buttons. When the network is up,
 * getVolleyMandalDATA fetches the mandal, replaces the Realm mandaldata cache with the reply, and
 * filters it into mandalList. When the network is down, CheckDATAandFillRecyclerView builds the
 * list from that cache and also treats locally saved submit rows as completed. Opening the screen
 * online also schedules SyncService on a repeating alarm. The menu leads to logout or Profile, and
 * back leads to Home.
 */
package com.beldetia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import com.beldetia.Adapter.NoncompletedAdapter;
import com.beldetia.DB.mandaldata;
import com.beldetia.POJO.mandal_bean;
import com.beldetia.POJO.submit;
import com.beldetia.common.Helper;
import com.beldetia.common.SessionManager;
import com.beldetia.common.SyncService;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWPC_MainActivity extends AppCompatActivity implements View.OnClickListener {
    Button BtnNotCompleted,BtnCompleted;
    SessionManager session;
    private Realm realm;
    /**
     * Shared by the online and offline paths: each refresh clears and refills it before a new
     * adapter is built on it, so it holds only the list on screen.
     */
    ArrayList<mandal_bean> mandalList;
    RecyclerView Recyclerview_swpc;
    RecyclerView recyclerview_swpc;
    NoncompletedAdapter noncompletedAdapter;
    String TAG="TAG";
    /**
     * Built once in InitViews from the session's "mandal" value and reused by both buttons.
     */
    String URL_mandal="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swpc__main);
        session=new SessionManager(this);
        InitViews();
    }

    /**
     * Realm.init must run before any instance is requested. If the default instance cannot be
     * opened, the fallback configuration deletes the stored database when a migration is needed,
     * which drops the cached mandal rows.
     */
    private void InitViews() {
        Realm.init(this);
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            // Get a Realm instance for this thread
            realm = Realm.getInstance(new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build());
        }
        mandalList=new ArrayList<>();
        recyclerview_swpc=findViewById(R.id.Recyclerview_swpc);
        recyclerview_swpc.setHasFixedSize(true);
        recyclerview_swpc.setLayoutManager(new LinearLayoutManager(this));
        recyclerview_swpc.removeAllViews();
        BtnNotCompleted=findViewById(R.id.BtnNotCompleted);
        BtnCompleted=findViewById(R.id.BtnCompleted);
        BtnNotCompleted.setOnClickListener(this);
        BtnCompleted.setOnClickListener(this);
        String mandal_id=session.getStrVal("mandal");
        URL_mandal=this.getResources().getString(R.string.base_url)+"?getData=1&mandal="+mandal_id;
        // The first view is the not-completed list (flag 0), taken from the server when online and
        // from the Realm cache otherwise. The sync alarm is scheduled only on the online path.
        if(Helper.isNetworkAvailable(this)){
            Log.d(TAG,"mandal url :"+URL_mandal);
            getVolleyMandalDATA(URL_mandal,0);
            checkSync();
        }else{
            CheckDATAandFillRecyclerView(0);
            Toast.makeText(this, "Internet connection not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Schedules SyncService with a repeating RTC_WAKEUP alarm that first fires now and then every
     * 10000 ms (10 s). FLAG_CANCEL_CURRENT with the fixed request code 9191 cancels any earlier
     * PendingIntent for that code and intent before a new one is made.
     */
    private void checkSync() {


        try {
            PendingIntent pIntent;
            AlarmManager alarms;
            Intent myIntent;
            int requestCode=9191;
            int inval=10000;
            myIntent = new Intent(SWPC_MainActivity.this, SyncService.class);
            pIntent = PendingIntent.getService(SWPC_MainActivity.this, requestCode,
                    myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System
                            .currentTimeMillis(), inval, pIntent);
        }
        catch (Exception e){
            Log.d("error",e.toString());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leaves this screen for Home, acting only on the first down event.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            finish();
            startActivity(new Intent(this, Home.class));
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Sign-out clears the session and goes to LoginIMEI. The profile item passes classname
        // "SWPC_MainActivity", which Profile reads when it closes.
        if(item.getItemId() == R.id.sign_out){
            session.logoutUser();
            finish();
            startActivity(new Intent(this, LoginIMEI.class));
        }
        else if(item.getItemId() == R.id.profile){
            finish();
            startActivity(new Intent(this, Profile.class).putExtra("classname","SWPC_MainActivity"));
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * flag picks the list: 0 keeps rows whose "flag" is "0", and any other value keeps rows whose
     * "flag" is "1". For example, reply rows with flags "0","1","0" give two rows for flag 0 and
     * one row for flag 1. The network is checked again here, so an offline call falls back to the
     * cache through the else branch.
     */
    private void getVolleyMandalDATA(String url,final int flag) {
        if(Helper.isNetworkAvailable(this)){
        final ProgressDialog loading = ProgressDialog.show(this, "Please wait...", "Getting DATA..", false, false);
        Log.e("TAG",url);
        JsonObjectRequest obreq=new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("TAG", "Response : " + response.toString());
                try {
                    String responseStatus=response.getString("result");
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    if (responseStatus.equalsIgnoreCase("success")) {
                        JSONArray data=response.getJSONArray("data");
                        // An empty data array leaves mandalList, the adapter and the cache as they
                        // were, so the previous list stays on screen.
                        if (data.length() > 0) {
                            mandalList.clear();
                            // The cache is rewritten from the full reply before filtering, so it
                            // holds rows of both flags and the offline path can later build either
                            // list.
                            CheckandUpdateOfflineTables(response);
                        for (int i=0;i<data.length();i++){
                            JSONObject js=data.getJSONObject(i);
                            try{
                                String panchayat_id=js.getString("panchayat_id");
                                String panchayat=js.getString("panchayat");
                                String flag_check=js.getString("flag");
                                String status=js.getString("status");
                                mandal_bean mandal_beanobj=new mandal_bean(panchayat_id,panchayat,status,flag_check);
                                if(flag==0){
                                        if(flag_check.equalsIgnoreCase("0")){
                                            mandalList.add(mandal_beanobj);
                                        }
                                }else{
                                    if(flag_check.equalsIgnoreCase("1")){
                                        mandalList.add(mandal_beanobj);
                                    }
                                }
                            }catch(Exception e){
                                // A row missing one of the four keys is skipped with a toast, and
                                // the remaining rows are still listed.
                                Toast.makeText(SWPC_MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                            // A new adapter and layout manager are set on every refresh instead of
                            // updating the existing adapter.
                            noncompletedAdapter = new NoncompletedAdapter(mandalList,SWPC_MainActivity.this);
                            recyclerview_swpc.setLayoutManager(new LinearLayoutManager(SWPC_MainActivity.this));
                            recyclerview_swpc.setAdapter(noncompletedAdapter);
                            noncompletedAdapter.notifyDataSetChanged();
                        }
                        else{
                            Log.d(TAG,"no mandal data");

                        }
                    } else {
                        String error=response.getString("error");
                        Toast.makeText(SWPC_MainActivity.this,error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    if (loading.isShowing()) {
                        loading.dismiss();
                    }
                    e.printStackTrace();
                    Toast.makeText(SWPC_MainActivity.this, "Exception" + e.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
                Log.e("TAG", " error" + error.getMessage());
                Toast.makeText(SWPC_MainActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        obreq.setRetryPolicy(new DefaultRetryPolicy(100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        obreq.setShouldCache(false);
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.getCache().clear();
        queue.add(obreq);
        }else{
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            CheckDATAandFillRecyclerView(flag);
        }

    }

    /**
     * Replaces the whole mandaldata cache. All existing rows are deleted in one transaction, then
     * each reply row is added in its own transaction, with panchayat_id, panchayat, flag and
     * status stored as strings. Failures are logged and shown as a toast rather than passed to the
     * caller.
     */
    private void CheckandUpdateOfflineTables(JSONObject response) {
        try{
            final RealmResults<mandaldata> results = realm.where(mandaldata.class).findAll();
            if(results.size()>0){
                // Delete all cached mandal rows
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        results.deleteAllFromRealm();
                        Log.d(TAG,"all data deleted from mandaldata");
                    }
                });
            }
            JSONArray jsplace=response.getJSONArray("data");
            if (jsplace.length() > 0) {
                for (int i = 0; i < jsplace.length(); i++) {
                    final JSONObject innerjs=jsplace.getJSONObject(i);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            mandaldata list_mandal_data = realm.createObject(mandaldata.class);
                            try {
                                list_mandal_data.setKey("panchayat_id", innerjs.getString("panchayat_id"));
                                list_mandal_data.setKey("panchayat", innerjs.getString("panchayat"));
                                list_mandal_data.setKey("flag", innerjs.getString("flag"));
                                list_mandal_data.setKey("status", innerjs.getString("status"));
                                Log.d(TAG,"mandal data params: "+list_mandal_data.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(SWPC_MainActivity.this, "Exception occured", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }else{
                Toast.makeText(this, "No data in this mandal", Toast.LENGTH_SHORT).show();

            }
        }catch(Exception ex){
            Log.d(TAG,ex.toString());
            Toast.makeText(this, "Exception offline data downloading"+ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offline counterpart of getVolleyMandalDATA, built from the Realm cache. For flag 0, a row is
     * listed only if its cached flag is "0" and no submit row has the same panchayat_id. For any
     * other flag, a row is listed if its cached flag is "1" or at least one submit row exists. For
     * example, a row cached with flag "0" that has one local submit record leaves the
     * not-completed list and appears in the completed list.
     */
    private void CheckDATAandFillRecyclerView(final int flag) {
        final RealmResults<mandaldata> results = realm.where(mandaldata.class).findAll();
        // With an empty cache only a toast is shown, and mandalList and the RecyclerView keep what
        // they held.
        if(results.size()>0){
            mandalList.clear();
            for(int i=0;i<results.size();i++){
                mandaldata pobj = results.get(i);
                String panchayat_id = String.valueOf(pobj.getKey("panchayat_id"));
                String panchayat = String.valueOf(pobj.getKey("panchayat"));
                String status=String.valueOf(pobj.getKey("status"));
                String flag_check=String.valueOf(pobj.getKey("flag"));
                // submit rows are looked up per panchayat, so work saved on the device moves the
                // row to the completed list even while the cached flag is still "0".
                final RealmResults<submit> results_submit = realm.where(submit.class).equalTo("panchayat_id",panchayat_id).findAll();
                mandal_bean m1=new mandal_bean(panchayat_id,panchayat,status,flag_check);
                
                if(flag==0){
                    if(flag_check.equalsIgnoreCase("0")) {
                        if(results_submit.size()==0){
                            mandalList.add(m1);
                        }
                        
                    }
                }else{
                    if(flag_check.equalsIgnoreCase("1")||results_submit.size()>0) {
                        mandalList.add(m1);
                    }
                }

            }

            noncompletedAdapter = new NoncompletedAdapter(mandalList,SWPC_MainActivity.this);
            recyclerview_swpc.setLayoutManager(new LinearLayoutManager(SWPC_MainActivity.this));
            recyclerview_swpc.setAdapter(noncompletedAdapter);
            noncompletedAdapter.notifyDataSetChanged();
        }
        else{
            Toast.makeText(this, "no data to display", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.BtnCompleted:
                // The pressed button turns green and the other turns grey to mark which list is
                // shown. When online, each press reloads from the server rather than filtering
                // rows already loaded.
                BtnCompleted.setBackgroundResource(R.drawable.btn_round_green);
                BtnNotCompleted.setBackgroundResource(R.drawable.btn_round_gradient_grey);
                if(Helper.isNetworkAvailable(this)){
                    getVolleyMandalDATA(URL_mandal,1);
                }else{
                    Toast.makeText(this, "Internet connection not available", Toast.LENGTH_SHORT).show();
                    CheckDATAandFillRecyclerView(1);
                }
                break;
            case R.id.BtnNotCompleted:
                BtnNotCompleted.setBackgroundResource(R.drawable.btn_round_green);
                BtnCompleted.setBackgroundResource(R.drawable.btn_round_gradient_grey);
                if(Helper.isNetworkAvailable(this)){
                    getVolleyMandalDATA(URL_mandal,0);
                }else{
                    Toast.makeText(this, "Internet connection not available", Toast.LENGTH_SHORT).show();
                    CheckDATAandFillRecyclerView(0);
                }
                break;
        }
    }
}
