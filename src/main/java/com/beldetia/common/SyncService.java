/*
 * Sends locally saved survey data to a server each time the service is started while a network is
 * available. On each start it reads the stored submit records from Realm, posts only the first one
 * as a form on a background task, and separately uploads the first file found in the wginspection
 * folder on external storage. A record is deleted from Realm, and an image from both the
 * wginspection and wginspectionnew folders, only after the server's JSON reply reports success, so
 * items that fail wait for a later start. Non-success record replies are forwarded to an error-log
 * endpoint through Volley. The task callbacks share the service's realm, session and result
 * fields.
 */
package com.beldetia.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beldetia.POJO.submit;
import com.beldetia.R;
import com.github.kevinsawicki.http.HttpRequest;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    /**
     * Holds the parsed reply of the latest record submission; each webService reply overwrites it.
     */
    JSONObject result = null;

    Context con;
    private SessionManager session;
    private Realm realm;
    /**
     * Overwritten by uploadService.postData, on its background thread, with the name of the image
     * being uploaded.
     */
    private String file_name = "file";
    private String file_name2 = "";
    public String TAG = "TAG";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only driven through start
        // commands.
        return null;

    }

    @Override

    public void onCreate() {

        super.onCreate();
        con = this;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Rebuilt on every start; the error log reads username and panchayat from it, and the
        // image upload reads username.
        session = new SessionManager(this);
        // Realm.init must run before getDefaultInstance below.
        Realm.init(con);


        Log.d("Service", "Started");
        // fall back to a fresh realm if the default one cannot be opened
        try {
            // The realm opened here stays in the field and is used again by webService when a
            // reply arrives.
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            realm = Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
        }
        // Without a network nothing is sent or deleted, neither a record nor an image.
        if (Helper.isNetworkAvailable(con)) {

            RealmResults<submit> results = realm.where(submit.class).findAll();
            Log.d("syncsize", String.valueOf(results.size()));
            if (results.size() > 0) {
                // submit the first stored record
                Map<String, String> mapdata = new LinkedHashMap<>();
                // Only index 0 is sent per start; the rest wait for later starts, and this record
                // stays stored until a success reply names its uid.
                submit subs = results.get(0);

                mapdata.put("panchayat_id", subs.getKey("panchayat_id"));

                // String.valueOf turns a missing value into the text "null", whereas panchayat_id
                // above is put in the map unchanged.
                mapdata.put("img1", String.valueOf(subs.getKey("img1")));
                mapdata.put("img2", String.valueOf(subs.getKey("img2")));
                mapdata.put("img3", String.valueOf(subs.getKey("img3")));
                mapdata.put("img4", String.valueOf(subs.getKey("img4")));

                mapdata.put("gps1", String.valueOf(subs.getKey("gps1")));
                mapdata.put("gps2", String.valueOf(subs.getKey("gps2")));
                mapdata.put("gps3", String.valueOf(subs.getKey("gps3")));
                mapdata.put("gps4", String.valueOf(subs.getKey("gps4")));

                mapdata.put("q1", String.valueOf(subs.getKey("q1")));
                mapdata.put("q2", String.valueOf(subs.getKey("q2")));
                mapdata.put("q3", String.valueOf(subs.getKey("q3")));
                mapdata.put("q4", String.valueOf(subs.getKey("q4")));

                mapdata.put("timestamp", String.valueOf(subs.getKey("timestamp")));
                mapdata.put("onile_offline_flag", String.valueOf(subs.getKey("onile_offline_flag")));
                mapdata.put("uid", String.valueOf(subs.getKey("uid")));

                mapdata.put("imgcountswmpc", String.valueOf(subs.getKey("imgcountswmpc")));
                mapdata.put("imgcountvillage", String.valueOf(subs.getKey("imgcountvillage")));

                mapdata.put("imei", String.valueOf(subs.getKey("imei")));

                mapdata.put("saveData", "true");

                Log.d(TAG, mapdata.toString());
                // The image upload runs as its own task, independent of the record post started
                // next.
                checkFolderEmpty();

                // The LinkedHashMap keeps the fields in insertion order for the form body.
                new webService().execute(mapdata);
            } else {

                checkFolderEmpty();
                Log.d(TAG, "All records submitted");
            }
        }
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    private void checkFolderEmpty() {
        File file = new File(Environment.getExternalStorageDirectory() + "/wginspection/");

        // listFiles gives null when the path is not a directory or cannot be read, which the first
        // branch handles.
        File[] files = file.listFiles();
        if (files == null) {
            Log.d(TAG, "wginspection : Not a directory");
        } else if (files.length == 0) {
            Log.d(TAG, "wginspection : Folder is empty");
        } else {

            uploadFolder();
            Log.d(TAG, "wginspection : Folder has images");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "sync service stopped");
    }

    private void SubmitErrorLog(String errorText) {
        // Every query value is Uri.encode'd; the error text is the whole raw reply of the failed
        // submission.
        String errorurl = "http://inspection.example/mobile/survey_app/mobile.php" + "?errorLog=1&username=" + Uri.encode(session.getStrVal("username")) + "&panchayat=" + Uri.encode(session.getStrVal("panchayat")) + "&error_text=" + Uri.encode(errorText);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, errorurl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("result").equalsIgnoreCase("success")) {

                                Log.e("TAG", "Error Submitted Successfully");
                            } else {
                                Log.e("TAG", response.getString("error"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();



                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.toString());

            }
        });

        // Milliseconds, so each attempt may wait 100 seconds, with Volley's default retry count
        // and backoff.
        int socketTimeout = 100000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        jsObjRequest.setShouldCache(false);

        // A new queue is made per call, and the listener stops it once the request finishes so its
        // threads do not keep running.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.getCache().clear();
        requestQueue.add(jsObjRequest);
    }

    // uploads the first image found in the folder
    private void uploadFolder() {
        String path = Environment.getExternalStorageDirectory().toString() + "/wginspection";
        Log.d("Files", "Path: " + path);

        try {
            File directory = new File(path);
            File[] files = directory.listFiles();
            Log.d("Files", "Size: " + files.length);
            if (files.length > 0) {
                // The bound of 1 limits the upload to files[0]; listFiles guarantees no order, so
                // which image goes first is not fixed.
                for (int i = 0; i < 1; i++) {
                    Log.d("Files", "FileName:" + files[i].getName());
                    try {

                        Map<String, String> photodata = new LinkedHashMap<>();

                        photodata.put("uploadFile", "true");
                        photodata.put("filename", files[i].getName());
                        photodata.put("username", session.getStrVal("username"));

                        new uploadService().execute(photodata);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Resolves name against base and returns it only if its canonical path lies inside base, else
     * null. The separator appended to basePath matters: with base /sdcard/wginspection, the name
     * ../wginspectionnew/a.jpg resolves to /sdcard/wginspectionnew/a.jpg, which starts with
     * /sdcard/wginspection but not with /sdcard/wginspection/, so it is rejected.
     */
    private static File fileInFolder(File base, String name) {
        try {
            File file = new File(base, name);
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * postData runs off the main thread in doInBackground, and the reply is handled on the main
     * thread in onPostExecute.
     */
    private class uploadService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... map) {
            return postData(map[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final String result) {

            Log.d("TAG", "HTTP Request Result: " + result);
            JSONObject passRequest = null;
            try {

                passRequest = new JSONObject(result);

                // The comparison is case-sensitive after trimming; a reply without filepath throws
                // JSONException and nothing is deleted.
                if (passRequest.getString("result").trim().equals("success")) {
                    // remove the uploaded image from both local folders
                    String uploaded = passRequest.getString("filepath");
                    // The server-given filepath is checked against each folder separately, so a
                    // name escaping the folder yields null and no delete.
                    File file = fileInFolder(new File(Environment.getExternalStorageDirectory(), "wginspection"), uploaded);
                    if (file != null && file.exists()) {
                        file.delete();
                        Log.d("1ImageDeleted", "image deleted.");
                    }

                    File filenew = fileInFolder(new File(Environment.getExternalStorageDirectory(), "wginspectionnew"), uploaded);
                    if (filenew != null && filenew.exists()) {
                        filenew.delete();
                        Log.d("2ImageDeleted", "image deleted.");

                    }
                    Log.d("ImageUpload", "image uploaded, calling java.");
                } else {

                    Log.e("TAG", "error occured");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


        public String postData(Map map) {
            // Returned if the request throws, so onPostExecute parses a failure object instead of
            // null.
            String response = "{\"result\":\"failed\"}";
            try {
                Log.d("Mapdata", map.get("filename").toString());
                file_name = map.get("filename").toString();

                String image_path = Environment.getExternalStorageDirectory()
                        + "/wginspection/" + file_name;

                HttpRequest request = HttpRequest.post(getResources().getString(R.string.image_url));

                request.part("filename", file_name);
                request.part("tag", file_name);
                request.part("uploadFile", "true");

                // The file part is read from wginspection using the name taken from the map;
                // filename and tag both carry that same name.
                request.part("image", file_name, new File(image_path));
                if (request.ok())
                    System.out.println("Status was updated");
                // The body is read whatever the status; ok() only decides the console message.
                response = request.body();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    private class webService extends AsyncTask<Map, Integer, String> {
        @Override
        protected String doInBackground(Map... map) {
            return postData(map[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(final String result) {

            Log.d("webService", "HTTP Request Result: " + result);

            try {

                // Writes the shared service field rather than a local, so the last reply stays
                // visible to the service.
                SyncService.this.result = new JSONObject(result);
                String deluid;
                if (SyncService.this.result.getString("result").equalsIgnoreCase("success")) {
                    // delete the submitted record from the local store
                    if (SyncService.this.result.has("uid")) {
                        deluid = SyncService.this.result.getString("uid");
                        // Runs on the main thread against the service's realm; every record with
                        // that uid is removed, and zero matches changes nothing.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                RealmResults<submit> listdata = realm.where(submit.class).equalTo("uid", deluid).findAll();
                                if (listdata.size() > 0) {
                                    listdata.deleteAllFromRealm();
                                }

                            }
                        });
                    }
                } else {
                    // Any non-success reply, including the default failure text from postData, is
                    // reported; a reply that is not JSON reaches neither branch.
                    SubmitErrorLog(result);

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


        public String postData(Map map) {
            String response = "{\"result\":\"failed\"}";
            try {

                // The endpoint comes from the base_url string resource.
                HttpRequest request = HttpRequest.post(getResources().getString(R.string.base_url));

                // Sends the map entries URL-encoded as a form body.
                request.form(map);

                response = request.body();

                Log.d("RESPONSE", response.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
    }
}
