/*
 * Runs a field inspection form where three yes/no answers each decide whether that question needs
 * a photo and a GPS fix; a fourth answer is derived from the first three, and two counts are typed
 * in. Tapping an image launches the camera into a file under /wginspectionnew. onActivityResult
 * compresses that file into /wginspection, starts location capture for the same slot through a
 * broadcast receiver, and uploads the photo with an AsyncTask. The session values instag,
 * insfile_name, img_index and gpsindex carry slot state across the camera round trip and to the
 * receiver. Validate reads the name and GPS fields back, then sends them as one GET query through
 * Volley when a network is available, or saves them as a Realm record.
 */
package com.beldetia;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beldetia.POJO.submit;
import com.beldetia.common.FusionBroadCast;
import com.beldetia.common.GPSTracker;
import com.beldetia.common.Helper;
import com.beldetia.common.SessionManager;
import com.github.kevinsawicki.http.HttpRequest;

import id.zelory.compressor.Compressor;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the click listener for the images and the submit button, and as the checked-change
 * listener for radio groups RG1 to RG3; both callbacks switch on view ids.
 */
public class Form extends AppCompatActivity implements  View.OnClickListener , RadioGroup.OnCheckedChangeListener{
   ImageView Img1, Img2, Img3 , Img4;
    TextView Imgname1,Imgname2,Imgname3,Imgname4;
   Button Btn_Submit;
    TextView TvPanchayatName;
    TextView Gps1,Gps2,Gps3,Gps4;
    RadioGroup RG1,RG2,RG3,RG4;
    RadioButton RB11,RB12,RB21,RB22,RB31,RB32,RB41,RB42,RB43;
    EditText Et1,Et2;
    CardView Card1,Card2,Card3;
    /**
     * Checked all together before each capture, so one missing permission blocks every camera
     * launch until the user grants it and taps again.
     */
    final String perms[] = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Receives fixes from FusionBroadCast and picks the slot to fill from the session value
     * gpsindex set in CaptureGPS, not from the intent. For example, gpsindex "2" with accuracy
     * "12.5" writes "lat, lon" into Gps2. Any gpsindex other than "1", "2" or "3", including an
     * empty one, falls through to the Gps4 branch.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().trim().equalsIgnoreCase(FusionBroadCast.BROADCAST_ACTION)) {
                Bundle extras = intent.getExtras();
                String lat = extras.getString("Lat");
                String lon = extras.getString("Lon");
                String accuracy = extras.getString("Accuracy");
                Log.d(TAG, "broadcast received");
                System.out.println("lat........" + lat);
                System.out.println("lon........" + lon);
                System.out.println("accuracy........" + accuracy);
                // Accuracy arrives as a string and is parsed here. A value of 1000.0 is accepted,
                // while 1000.5 takes the retry branch below.
                if (Double.parseDouble(accuracy) <= 1000.0) {
                    if (gpsTracker.canGetLocation()) {
                        if (session.getStrVal("gpsindex").equalsIgnoreCase("1")) {
                            Gps1.setText(lat + ", " + lon);
                        } else if (session.getStrVal("gpsindex").equalsIgnoreCase("2")) {
                            Gps2.setText(lat + ", " + lon);
                        } else if (session.getStrVal("gpsindex").equalsIgnoreCase("3")) {
                            Gps3.setText(lat + ", " + lon);
                        } else {
                            // Only this fallback branch stops updates, unregisters this receiver
                            // and broadcasts the "stop" action. For slots 1 to 3 the receiver
                            // stays registered until the form is destroyed.
                            Gps4.setText(lat + ", " + lon);
                            // Stops the service's location updates and then unregisters, so no
                            // further fix reaches the form. Nulling the filter tells onDestroy
                            // there is nothing left to unregister.
                            new FusionBroadCast().stopLocationUpdates();
                            unregisterReceiver(broadcastReceiver);
                            mIntentFilter = null;
                            Intent stopIntent = new Intent();
                            stopIntent.setAction("stop");
                            sendBroadcast(stopIntent);
                        }
                    } else {
                        // Reached when the tracker reports that location cannot be obtained; the
                        // slot text stays as it was.
                        gpsTracker.showSettingsAlert();
                    }
                } else {
                    // Accuracy not good enough yet, keep listening for updates
                    Toast.makeText(context, "Accuracy is high" + accuracy, Toast.LENGTH_SHORT).show();
                    // Registers the receiver with a fresh filter and restarts the service so that
                    // another fix is delivered for the same gpsindex slot.
                    mIntentFilter = new IntentFilter();
                    mIntentFilter.addAction(FusionBroadCast.BROADCAST_ACTION);
                    registerReceiver(broadcastReceiver, mIntentFilter);
                    startService(new Intent(Form.this, FusionBroadCast.class));
                    Log.d(TAG, "start service");
                    if (session.getStrVal("gpsindex").equalsIgnoreCase("1")) {
                        // Writes a visible status into the slot that is still waiting for a usable
                        // fix.
                        Gps1.setText("high accuracy");
                    } else if (session.getStrVal("gpsindex").equalsIgnoreCase("2")) {
                        Gps2.setText("high accuracy");
                    } else if (session.getStrVal("gpsindex").equalsIgnoreCase("3")) {
                        Gps3.setText("high accuracy");
                    } else {
                        Gps4.setText("high accuracy");
                    }
                }
            }
        }
    };
    /**
     * Non-null while the location receiver is registered. CaptureGPS and the retry branch set it,
     * the slot-4 branch clears it, and onDestroy uses it to decide whether to unregister.
     */
    private IntentFilter mIntentFilter;
    private String TAG = "TAG";
    /**
     * Name of the current capture file. After the camera returns it is reloaded from the session
     * value insfile_name rather than trusted from this field.
     */
    private String file_name = "";
    /**
     * Alphabet of 36 characters, the ten digits and the lowercase letters, used by
     * getRandomString.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int TAKE_PICTURE = 100;
    private Uri mUri;
    /**
     * Base name of the photo file: the session's division value followed by five random
     * characters.
     */
    private String instag = "";
    private String panchayat_id = "";
    SessionManager session;
    /**
     * Answers start at "1" for the first three questions and "2" for the fourth, which is what
     * setQ4 gives when all three are "1", so the starting state matches the derived one.
     */
    String q1="1",q2="1",q3="1",q4="2";
    MaterialDialog progress;
    GPSTracker gpsTracker;
    Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        InitView();
    }

    /**
     * Opens Realm, binds every view, attaches the listeners and reads the panchayat name and id
     * from the launching intent. It must run before any click or checked-change callback, because
     * those use the fields set here.
     */
    private void InitView(){
        Realm.init(this);

        // Open the default realm. Creates if it doesn't exist
        try {
            // If opening the default instance throws, the fallback configuration deletes the realm
            // whenever a schema migration is needed, which also discards any offline records
            // stored in it.
            realm = Realm.getDefaultInstance();
        }catch (Exception e){
            realm =
                    Realm.getInstance(
                            new RealmConfiguration.Builder()
                                    .deleteRealmIfMigrationNeeded()
                                    .build()
                    );
        }
        Img1 = findViewById(R.id.Img1);
        Img2 = findViewById(R.id.Img2);
        Img3 = findViewById(R.id.Img3);
        Img4 = findViewById(R.id.Img4);

        Gps1 = findViewById(R.id.Gps1);
        Gps2 = findViewById(R.id.Gps2);
        Gps3 = findViewById(R.id.Gps3);
        Gps4 = findViewById(R.id.Gps4);

        Imgname1 = findViewById(R.id.Imgname1);
        Imgname2 = findViewById(R.id.Imgname2);
        Imgname3 = findViewById(R.id.Imgname3);
        Imgname4 = findViewById(R.id.Imgname4);

        Et1 = findViewById(R.id.Et1);
        Et2 = findViewById(R.id.Et2);

        RG1 = findViewById(R.id.RG1);
        RG2 = findViewById(R.id.RG2);
        RG3 = findViewById(R.id.RG3);
        RG4 = findViewById(R.id.RG4);

        // RG4 gets no listener because its buttons are set in code by setQ4; the user's choice
        // there never updates q4.
        RG1.setOnCheckedChangeListener(this);
        RG2.setOnCheckedChangeListener(this);
        RG3.setOnCheckedChangeListener(this);

        RB11 = findViewById(R.id.RB11);
        RB12 = findViewById(R.id.RB12);

        RB21 = findViewById(R.id.RB21);
        RB22 = findViewById(R.id.RB22);

        RB31 = findViewById(R.id.RB31);
        RB32 = findViewById(R.id.RB32);

        RB41 = findViewById(R.id.RB41);
        RB42 = findViewById(R.id.RB42);
        RB43 = findViewById(R.id.RB43);

        Card1 = findViewById(R.id.Card1);
        Card2 = findViewById(R.id.Card2);
        Card3 = findViewById(R.id.Card3);

        //Setting Panchayat name & ID
        Intent intent = getIntent();
        String panchayat = intent.getStringExtra("Panchayat");
        // Validate refuses to submit while this id is empty.
        panchayat_id = intent.getStringExtra("Panchayat_id");
        TvPanchayatName = findViewById(R.id.TvPanchayatName);
        TvPanchayatName.setText(panchayat);

        Btn_Submit = findViewById(R.id.Btn_Submit);
        Btn_Submit.setOnClickListener(this);

        session = new SessionManager(Form.this);

        Img1.setOnClickListener(this);
        Img2.setOnClickListener(this);
        Img3.setOnClickListener(this);
        Img4.setOnClickListener(this);
        // A single dialog shared by every upload. It cannot be cancelled and shows indeterminate
        // progress; uploadService changes its title before showing it.
        progress = new MaterialDialog.Builder(Form.this)
                .title("Fetching Data")
                .content("...")
                .cancelable(false)
                .progress(true, 0)
                .build();

    }

    @Override
    protected void onDestroy() {
        // The GPS of slots 1 to 3 is still running while its receiver is registered.
        if (mIntentFilter != null) {
            // Stops the updates, unregisters and broadcasts "stop", as the slot-4 branch does, but
            // only when the receiver is still registered. Unregistering a receiver that is not
            // registered would throw.
            new FusionBroadCast().stopLocationUpdates();
            unregisterReceiver(broadcastReceiver);
            sendBroadcast(new Intent("stop"));
        }
        // Closes the instance opened in InitView; Validate's offline path writes through it, so
        // the form must not save after this point.
        realm.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of the back key acts (repeat count 0): it finishes the form and
        // opens SWPC_MainActivity. False is returned for every key, so the event is not marked as
        // consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            startActivity(new Intent(this,SWPC_MainActivity.class));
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
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Sign-out clears the session through logoutUser before LoginIMEI opens. The profile item
        // passes "Form" as the classname extra to Profile.
        if (id == R.id.sign_out){
            session.logoutUser();
            finish();
            startActivity(new Intent(Form.this, LoginIMEI.class));
        }else if (id == R.id.profile){
            finish();
            startActivity(new Intent(Form.this, Profile.class).putExtra("classname", "Form"));

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Each image slot gates on the slots before it. Img2 needs slot 1's image name and GPS
        // text only when q1 is "1", and Img3 also needs slot 2's when q2 is "1". For example, with
        // q1 "0" a tap on Img2 skips slot 1 entirely. Img4 has a listener but no case here, so its
        // taps do nothing.
        switch (view.getId()){
            case R.id.Img1:
                // For Img1 the permissions are checked before the answer; for Img2 and Img3 they
                // are checked only after the ordering checks pass.
                if(methodRequiresPermission(perms, 111)){
                    if (q1.equalsIgnoreCase("") || q1.equalsIgnoreCase(null)){
                        Toast.makeText(Form.this, "Select any option for question one then capture image ", Toast.LENGTH_SHORT).show();
                    }else {
                        CaptureImage(1);
                    }
                }else {
                    Toast.makeText(Form.this, "Please Grant required app permissions!!", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.Img2:
                // Removing all whitespace means a field holding only spaces counts as empty.
                String image1a = Imgname1.getText().toString().trim().replaceAll("\\s","");
                String gps1a = Gps1.getText().toString().trim().replaceAll("\\s","");
                if (q2.equalsIgnoreCase("") || q2.equalsIgnoreCase(null)){
                    Toast.makeText(Form.this, "Select any option for question two then capture image ", Toast.LENGTH_SHORT).show();
                }else {
                    if(q1.equalsIgnoreCase("1") && (image1a.equalsIgnoreCase("") || image1a.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture Image one first", Toast.LENGTH_SHORT).show();
                    }else if(q1.equalsIgnoreCase("1") && (gps1a.equalsIgnoreCase("") || gps1a.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture gps one first", Toast.LENGTH_SHORT).show();
                    }else {
                        if(methodRequiresPermission(perms, 111)){
                            CaptureImage(2);
                        }else {
                            Toast.makeText(Form.this, "Please Grant required app permissions!!", Toast.LENGTH_SHORT).show();
                        }

                    }

                }


                break;
            case R.id.Img3:
                String image1 = Imgname1.getText().toString().trim().replaceAll("\\s","");
                String image2 = Imgname2.getText().toString().trim().replaceAll("\\s","");

                String gps1 = Gps1.getText().toString().trim().replaceAll("\\s","");
                String gps2 = Gps2.getText().toString().trim().replaceAll("\\s","");

                if (q3.equalsIgnoreCase("") || q3.equalsIgnoreCase(null)){
                    Toast.makeText(Form.this, "Select any option for question three then capture image ", Toast.LENGTH_SHORT).show();
                }else {
                    if(q1.equalsIgnoreCase("1") && (image1.equalsIgnoreCase("") || image1.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture Image one first", Toast.LENGTH_SHORT).show();
                    }else if(q1.equalsIgnoreCase("1") && (gps1.equalsIgnoreCase("") || gps1.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture gps one first", Toast.LENGTH_SHORT).show();
                    }else if(q2.equalsIgnoreCase("1") && (image2.equalsIgnoreCase("") || image2.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture Image two first", Toast.LENGTH_SHORT).show();
                    }else if(q2.equalsIgnoreCase("1") && (gps2.equalsIgnoreCase("") || gps2.equalsIgnoreCase(null))){
                        Toast.makeText(Form.this, "Capture gps two first", Toast.LENGTH_SHORT).show();
                    }else {
                        if(methodRequiresPermission(perms, 111)){
                            CaptureImage(3);
                        }else {
                            Toast.makeText(Form.this, "Please Grant required app permissions!!", Toast.LENGTH_SHORT).show();
                        }

                    }

                }

                break;
            case R.id.Btn_Submit:
              Validate();
                break;
        }
    }

    /**
     * Returns true only when every permission in the array is already held. Otherwise it starts
     * the EasyPermissions request and returns false at once, so the caller does not proceed and
     * the user has to tap again after granting.
     */
    public boolean methodRequiresPermission(String[] prems,int request_code) {

        if (EasyPermissions.hasPermissions(Form.this, prems)) {
            return true;
        } else {
            EasyPermissions.requestPermissions(Form.this, "Need these permissions", request_code, prems);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, Form.this);
    }

    /**
     * Builds the string one character at a time with a new unseeded Random, each character drawn
     * uniformly from the 36. Length 5 gives 36^5 = 60,466,176 possible suffixes and length 6 gives
     * 2,176,782,336 identifiers, so repeats are unlikely but possible.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }
    /**
     * Computes free external storage as available blocks times block size, divided by 1,048,576
     * with truncation. For example, 5,000 blocks of 4,096 bytes is 20,480,000 bytes, which gives
     * 19 MB.
     */
    public static long getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying. Otherwise 600,000 blocks times 4,096
        // bytes, which is 2,457,600,000, would overflow int.
        long availableSpace = (long) stat.getAvailableBlocks() *(long) stat.getBlockSize();
        return availableSpace/SIZE_MB;
    }

    /**
     * Launches the camera for a slot only when at least 10 MB are free. Before launching it stores
     * the tag, the file name and the slot index in the session, because onActivityResult reads
     * them back from there. When space is short it clears those keys and shows a toast instead.
     */
    private void CaptureImage(int index){
        try {
            if(getAvailableSpaceInMB() >= 10){

                if(Build.VERSION.SDK_INT>=24){
                    try{
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //Creating the folder for captured images
                File imageDirectory = new File(Environment.getExternalStorageDirectory() + "/wginspectionnew");
                if (!imageDirectory.exists()) {
                    // A failed mkdirs is only logged, and the camera launch still proceeds.
                    if (!imageDirectory.mkdirs()) {
                        Log.d("Report", "Dirs not made");
                    }
                }

                // For example, a division value "D3" plus the random part "x8k2p" produces the
                // file D3x8k2p.jpg in /wginspectionnew.
                instag = session.getStrVal("division")+getRandomString(5);
                File photo = new File(Environment.getExternalStorageDirectory() + "/wginspectionnew", instag+".jpg");
                file_name = instag+".jpg";
                session.storeVal("instag", instag);
                session.storeVal("insfile_name", file_name);
                session.storeVal("img_index", String.valueOf(index));

                Log.d("StartCapture","File: "+Environment.getExternalStorageDirectory() + "/wginspectionnew"+ instag+".jpg");
                // EXTRA_OUTPUT makes the camera write the full-size image into this file, which is
                // why onActivityResult reads the file and ignores the returned intent's data.
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(photo));
                mUri = Uri.fromFile(photo);
                startActivityForResult(captureImageIntent, TAKE_PICTURE);
            }else {
                mUri = null;
                file_name = "";
                session.storeVal("instag", "");
                session.storeVal("insfile_name", "");
                session.storeVal("img_index", "");
                Toast.makeText(Form.this, "Memory full kindly empty some space", Toast.LENGTH_LONG).show();

            }


        }catch (Exception e){
            Toast.makeText(Form.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request code is handled; any other code falls through with no effect.
        switch(requestCode) {
            case TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The file name and tag come back from the session because the activity
                        // may have been recreated while the camera app was in front.
                        file_name = session.getStrVal("insfile_name");
                        //uploading the image
                        File folder = new File(Environment.getExternalStorageDirectory() + "/wginspection/");
                        // /wginspection receives the compressed copies; the camera's original
                        // stays in /wginspectionnew.
                        if (!folder.exists()) {
                            if (folder.mkdirs()) {
                                Log.d("TAG", "Successfully created the parent dir:" + folder.getName());
                            } else {
                                Log.d("TAG", "Failed to create the parent dir:" + folder.getName());
                            }
                        }
                        instag = session.getStrVal("instag");
                        File file = new File(Environment.getExternalStorageDirectory() + "/wginspectionnew/", instag + ".jpg");
                        // Compressor scales the original to fit within 640 by 480 as a JPEG at
                        // quality 75, writing into /wginspection under the same file name. For
                        // example, a 4000 by 3000 photo comes out at 640 by 480.
                        File compressedImageFile = new Compressor(Form.this)
                                               .setMaxWidth(640)
                                               .setMaxHeight(480)
                                               .setQuality(75)
                                               .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                               .setDestinationDirectoryPath(Environment.getExternalStorageDirectory() + "/wginspection/")
                                               .compressToFile(file, file_name);
                        // The name is read back from the file Compressor returned, so the later
                        // paths and the displayed name match what was actually written.
                        file_name = compressedImageFile.getName();
                        String file_path = Environment.getExternalStorageDirectory() + "/wginspection/" + file_name;
                        String index = session.getStrVal("img_index");
                        // Passed to the upload task, which builds its multipart request from its
                        // own fields and the session rather than from this map.
                        Map fname = new LinkedHashMap();
                        fname.put("uploadFile",  "true");
                        fname.put("filepath", file_path);
                        fname.put("filename", file_name);
                        fname.put("username", session.getStrVal("username"));

                        Log.d(TAG, file_name);
                        Log.d(TAG, file_path);

                        //Calling the GPS service here
                        CaptureGPS(index);

                        // On the upload path, the slot's name field is filled later from the
                        // server's response. In the other branch it gets the local compressed file
                        // name at once.
                        if ((Helper.isNetworkAvailable(Form.this)) && (!index.equalsIgnoreCase("") || !index.equalsIgnoreCase(null))) {

                            //This method is to start post back to Server
                            uploadService up = new uploadService(file_name, file_path,index);

                            up.execute(fname);

                        } else {
                            Toast.makeText(Form.this, "No Internet connection is avaialble", Toast.LENGTH_SHORT).show();
                            if(index.equalsIgnoreCase("1")){
                                Imgname1.setText(file_name);
                                Img1.setImageURI(Uri.fromFile(compressedImageFile));
                                Img1.setVisibility(View.VISIBLE);

                            }else if (index.equalsIgnoreCase("2")){
                                Imgname2.setText(file_name);
                                Img2.setImageURI(Uri.fromFile(compressedImageFile));
                                Img2.setVisibility(View.VISIBLE);
                            }else if (index.equalsIgnoreCase("3")){
                                Imgname3.setText(file_name);
                                Img3.setImageURI(Uri.fromFile(compressedImageFile));
                                Img3.setVisibility(View.VISIBLE);
                            }else {
                                Imgname4.setText(file_name);
                                Img4.setImageURI(Uri.fromFile(compressedImageFile));
                                Img4.setVisibility(View.VISIBLE);
                            }
                            // Cleared after the slot has been filled so that the next capture
                            // starts fresh.
                            file_name = "";

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure the session keys are cleared, so a later result cannot be
                        // matched to a stale slot.
                        file_name = "";
                        session.storeVal("instag", "");
                        session.storeVal("insfile_name", "");
                        session.storeVal("img_index", "");
                        Toast.makeText(Form.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                    Log.d("ActivityResult", "Result data: " + file_name + ", Image saved to:" + mUri);
                } else {
                    // Covers a cancelled capture or any other non-OK result, clearing the same
                    // state as the failure path.
                    mUri = null;
                    file_name = "";
                    session.storeVal("instag", "");
                    session.storeVal("insfile_name", "");
                    session.storeVal("img_index", "");
                    Toast.makeText(Form.this, "Image Capture Cancelled ", Toast.LENGTH_SHORT).show();

                }
                break;

        }
    }

    /**
     * Reports whether a service of the given class appears in the ActivityManager's list of
     * running services, by comparing class names.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the slot index as gpsindex for the receiver, registers the receiver and starts
     * FusionBroadCast. A new GPSTracker is made on each call and kept in the field because the
     * receiver calls it too. When location is unavailable, gpsindex is cleared and the settings
     * alert is shown.
     */
    private void CaptureGPS(String index){
        gpsTracker = new GPSTracker(Form.this);
        if (gpsTracker.canGetLocation()){
            session.storeVal("gpsindex",index);
            Log.d(TAG,"Start GPS");
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(FusionBroadCast.BROADCAST_ACTION);
            registerReceiver(broadcastReceiver, mIntentFilter);

            startService(new Intent(Form.this, FusionBroadCast.class));
            Log.d(TAG,"start service");

        }else {
            session.storeVal("gpsindex","");
            gpsTracker.showSettingsAlert();
        }

    }
    /**
     * Returns a new bitmap rotated by angle degrees, with filtering enabled. For example, 90
     * degrees turns a 640 by 480 source into 480 by 640.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Uploads one compressed image off the UI thread. It remembers its slot index and the local
     * preview path so that onPostExecute can fill the right slot after the request returns.
     */
    private class uploadService extends AsyncTask<Map, Integer, String> {
        String local_image_name = "";
        /**
         * new_path is the compressed file in /wginspection, which is used as the preview image
         * after a successful upload.
         */
        String index , new_path= "";
        public uploadService(String image_name , String new_path, String index){
            this.local_image_name = image_name;
            this.index = index;
            this.new_path = new_path;
        }
        @Override
        protected String doInBackground(Map... map) {
            // Only the first map argument is passed on, and postData builds the request without
            // reading it.
            return postData(map[0]);
        }

        protected void onPreExecute() {

            // Runs on the UI thread before the request starts, reusing the shared dialog with an
            // upload title.
            progress.setTitle("Uploading Image to Server");
            progress.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {

            // Dismisses the shared dialog first, so it closes whatever the server returns.
            if (progress.isShowing()){
                progress.dismiss();
            }
            Log.d(TAG, "HTTP Request Result: " + s);
            try {

                // A body that is not JSON, or one missing "result", throws here and ends in the
                // exception toast, leaving the slot unchanged.
                JSONObject job = new JSONObject(s);
                String result = job.getString("result");

                if (result.trim().equals("success")) {
                    Toast.makeText(Form.this, "Image Uploaded!", Toast.LENGTH_SHORT).show();

                    if (result.trim().equals("success")) {
                        // The server's filepath becomes the slot's name field, and that is the
                        // value Validate later submits as the image reference.
                        String filepath = job.getString("filepath");

                        if(index.equalsIgnoreCase("1")){
                            Imgname1.setText(filepath);
                            Img1.setImageURI(Uri.fromFile(new File(new_path)));
                            Img1.setVisibility(View.VISIBLE);

                        }else if (index.equalsIgnoreCase("2")){
                            Imgname2.setText(filepath);
                            Img2.setImageURI(Uri.fromFile(new File(new_path)));
                            Img2.setVisibility(View.VISIBLE);

                        }else if (index.equalsIgnoreCase("3")){
                            Imgname3.setText(filepath);
                            Img3.setImageURI(Uri.fromFile(new File(new_path)));
                            Img3.setVisibility(View.VISIBLE);
                        }else {
                            Imgname4.setText(filepath);
                            Img4.setImageURI(Uri.fromFile(new File(new_path)));
                            Img4.setVisibility(View.VISIBLE);
                        }
                        //deleting image after upload
                        String finalpath = Environment.getExternalStorageDirectory() + "/wginspectionnew/" + job.getString("filepath");
                        File fdelete = new File(finalpath);
                        if (fdelete.exists()) {
                            fdelete.delete();
                            Log.d("ImageDeleted_2", "image deleted.");
                        } else {
                            Log.d("ImageDeleted_2", "failed.");
                        }
                    } else {
                        Toast.makeText(Form.this, "Image Upload cancelled", Toast.LENGTH_SHORT).show();
                        if(index.equalsIgnoreCase("1")){
                            Imgname1.setText("");
                            Img1.setImageURI(Uri.fromFile(new File(new_path)));
                            Img1.setVisibility(View.VISIBLE);

                        }else if (index.equalsIgnoreCase("2")){
                            Imgname2.setText("");
                            Img2.setImageURI(Uri.fromFile(new File(new_path)));
                            Img2.setVisibility(View.VISIBLE);

                        }else if (index.equalsIgnoreCase("3")){
                            Imgname3.setText("");
                            Img3.setImageURI(Uri.fromFile(new File(new_path)));
                            Img3.setVisibility(View.VISIBLE);
                        }else {
                            Imgname4.setText("");
                            Img4.setImageURI(Uri.fromFile(new File(new_path)));
                            Img4.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Any result other than "success" leaves the slot's name field as it was, so
                    // the ordering checks and Validate still see an empty slot unless it was
                    // filled earlier.
                    Toast.makeText(Form.this, "Image Upload failed", Toast.LENGTH_SHORT).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(Form.this, "Exception for image upload :"+e.toString(), Toast.LENGTH_SHORT).show();
            }


        }

        /**
         * Posts a multipart request to the image_url resource with the filename, username,
         * uploadFile flag and the image file read from /wginspection. request.ok() only affects
         * logging, so the body is returned for any status. If anything throws, the preset "failed"
         * JSON is returned instead.
         */
        public String postData(Map map) {

            String result = "{\"result\":\"failed\"}";
            try {
                String imgPath = Environment.getExternalStorageDirectory() + "/wginspection/" + local_image_name;

                HttpRequest request = HttpRequest.post(getResources().getString(R.string.image_url));
                request.part("filename",local_image_name);
                request.part("username",session.getStrVal("username"));
                request.part("uploadFile", "true");
                request.part("image", local_image_name, new File(imgPath));
                if (request.ok())
                    System.out.println("Status was updated");
                result = request.body();

            }catch (Exception e){
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);


        }

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Each answer stores "1" or "0", shows or hides the card for that question's photo and
        // GPS, then recomputes q4. The RB4x ids have no case here.
        switch (id){
            case R.id.RB11:
                q1= "1";
                Card1.setVisibility(View.VISIBLE);
                setQ4(q1,q2,q3);
                break;
            case R.id.RB12:
                q1= "0";
                Card1.setVisibility(View.GONE);
                setQ4(q1,q2,q3);
                break;
            case R.id.RB21:
                q2= "1";
                Card2.setVisibility(View.VISIBLE);
                setQ4(q1,q2,q3);
                break;
            case R.id.RB22:
                q2= "0";
                Card2.setVisibility(View.GONE);
                setQ4(q1,q2,q3);
                break;
            case R.id.RB31:
                q3= "1";
                Card3.setVisibility(View.VISIBLE);
                setQ4(q1,q2,q3);
                break;
            case R.id.RB32:
                q3= "0";
                Card3.setVisibility(View.GONE);
                setQ4(q1,q2,q3);
                break;

        }
    }

    /**
     * The parameters shadow the fields of the same names, but q4 is the field. All "1" gives q4
     * "2" and checks RB43; all "0" gives "0" and checks RB41; any mix gives "1" and checks RB42.
     * For example, q1 "1", q2 "0", q3 "1" gives "1".
     */
    private void setQ4(String q1,String q2, String q3){
        if (q1.equalsIgnoreCase("1") && q2.equalsIgnoreCase("1") && q3.equalsIgnoreCase("1")){
            q4 = "2";
            RB41.setChecked(false);
            RB42.setChecked(false);
            RB43.setChecked(true);
        }else if(q1.equalsIgnoreCase("0") && q2.equalsIgnoreCase("0") && q3.equalsIgnoreCase("0")){
            q4 = "0";
            RB41.setChecked(true);
            RB42.setChecked(false);
            RB43.setChecked(false);
        }else {
            q4 = "1";
            RB41.setChecked(false);
            RB42.setChecked(true);
            RB43.setChecked(false);
        }
    }

    /**
     * Requires READ_PHONE_STATE for the device id and returns silently without it. The checks run
     * in order and the first failure sets the message, so only one problem is reported per tap. An
     * image or GPS field is required only when its question's answer is "1".
     */
    private void Validate(){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // The IMEI cannot be read without the phone state permission
            return;
        }
        String IMEINum = telephonyManager.getDeviceId();

        String Image1 = Imgname1.getText().toString().trim().replaceAll("\\s","");
        String Image2 = Imgname2.getText().toString().trim().replaceAll("\\s","");
        String Image3 = Imgname3.getText().toString().trim().replaceAll("\\s","");

        String gps1 = Gps1.getText().toString().trim().replaceAll("\\s","");
        String gps2 = Gps2.getText().toString().trim().replaceAll("\\s","");
        String gps3 = Gps3.getText().toString().trim().replaceAll("\\s","");
        String ImageCount1 = Et1.getText().toString().trim().replaceAll("\\s","");
        String ImageCount2 = Et2.getText().toString().trim().replaceAll("\\s","");
        String message ="";
        // Starts at 1 and becomes 0 only when every check passes; the branch below uses it to
        // choose between the error toast and submitting.
        int error = 1;
        if (panchayat_id.equalsIgnoreCase("") || (panchayat_id.equalsIgnoreCase(null))){
            message = "Request to select panchayat";
        }else if(q1.equalsIgnoreCase("1") && (Image1.equalsIgnoreCase("") || Image1.equalsIgnoreCase(null))){
            message = "Request to select image 1";
        }else if (q2.equalsIgnoreCase("1") && (Image2.equalsIgnoreCase("") || Image2.equalsIgnoreCase(null))){
            message = "Request to select image 2";
        }else if (q3.equalsIgnoreCase("1") && (Image3.equalsIgnoreCase("") || Image3.equalsIgnoreCase(null))){
            message = "Request to select image 3";
        }else if (q1.equalsIgnoreCase("1") && (gps1.equalsIgnoreCase("") || gps1.equalsIgnoreCase(null))){
            message = "Request to select gps 1";
        }else if (q2.equalsIgnoreCase("1") && (gps2.equalsIgnoreCase("") || gps2.equalsIgnoreCase(null))){
            message = "Request to select gps 2";
        }else if (q3.equalsIgnoreCase("1") && (gps3.equalsIgnoreCase("") || gps3.equalsIgnoreCase(null))){
            message = "Request to select gps 3";
        }else if (q1.equalsIgnoreCase("") || (q1.equalsIgnoreCase(null))){
            message = "Request to select question 1";
        }else if (q2.equalsIgnoreCase("") || (q2.equalsIgnoreCase(null))){
            message = "Request to select question 2";
        }else if (q3.equalsIgnoreCase("") || (q3.equalsIgnoreCase(null))){
            message = "Request to select question 3";
        }else if (q4.equalsIgnoreCase("") || (q4.equalsIgnoreCase(null))){
            message = "Request to select question 4";
        }else if (ImageCount1.equalsIgnoreCase("") || (q3.equalsIgnoreCase(null))){
            message = "Request to Enter Image count";
        }else if (ImageCount2.equalsIgnoreCase("") || (q4.equalsIgnoreCase(null))){
            message = "Request to Enter Image count";
        }else {
            error = 0;
        }

        if (error>0){
            Toast.makeText(Form.this,message+" : Error occured",Toast.LENGTH_SHORT).show();
        }else if(Helper.isNetworkAvailable(this)){
            // The identifier is six random characters. The timestamp is in whole seconds: for
            // example, 1,234,567 ms becomes "1234".
            String UIN = getRandomString(6);
            long tsLong = System.currentTimeMillis()/1000;
            String ts = Long.toString(tsLong);
            // Every value goes into one GET query under the base_url resource, with the fourth
            // image and GPS sent empty and onile_offline_flag set to "1".
            String finalUrl = getResources().getString(R.string.base_url) + "?saveData=1&panchayat_id="+panchayat_id+"&uid="+UIN+"&img1="+Image1+"&gps1="+gps1+"&img2="+Image2+"&gps2="+gps2+
                    "&img3="+Image3+"&gps3="+gps3+"&img4="+""+"&gps4="+""+"&q1="+q1+"&q2="+q2+"&q3="+q3+"&q4="+q4+
                    "&timestamp="+ts+"&onile_offline_flag=1"+"&imgcountswmpc="+ImageCount1+"&imgcountvillage="+ImageCount2+"&imei="+IMEINum;

            SubmitVolley(finalUrl);

        } else { // store offline

            // Offline path. The same values are saved as one record.
            // onile_offline_flag is "0" here and "1" in the online URL.
            long tsLong = System.currentTimeMillis()/1000;
            final String UIN = getRandomString(6);
            final String ts = Long.toString(tsLong);
            // The record is created inside a Realm transaction, which the library requires for
            // writes on this instance; the lambda captures the local strings, so they are
            // effectively final.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    submit submit = realm.createObject(submit.class);

                    submit.setKey("panchayat_id",panchayat_id);
                    submit.setKey("img1",Image1);
                    submit.setKey("img2",Image2);
                    submit.setKey("img3",Image3);
                    submit.setKey("img4","");
                    submit.setKey("gps1",gps1);
                    submit.setKey("gps2",gps2);
                    submit.setKey("gps3",gps3);
                    submit.setKey("gps4","");
                    submit.setKey("q1",q1);
                    submit.setKey("q2",q2);
                    submit.setKey("q3",q3);
                    submit.setKey("q4",q4);
                    submit.setKey("uid",UIN);
                    submit.setKey("timestamp",ts);
                    submit.setKey("onile_offline_flag","0");
                    submit.setKey("imgcountswmpc",ImageCount1);
                    submit.setKey("imgcountvillage",ImageCount2);
                    submit.setKey("imei",String.valueOf(IMEINum));

                }
            });

            // Shows the identifier to the user. The form is left only through the Ok button, which
            // opens SWPC_MainActivity.
            new MaterialDialog.Builder(Form.this)
                    .title("Record Saved Offline Successsful")
                    .titleColor(getResources().getColor(R.color.appcolor))
                    .content("Your Unique Identification Number is "+UIN)
                    .contentColor(getResources().getColor(R.color.appcolor))
                    .positiveText("Ok")
                    .positiveColor(getResources().getColor(R.color.appcolor))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                            startActivity(new Intent(Form.this,SWPC_MainActivity.class));
                        }
                    })
                    .show();

        }





    }

    /**
     * Shows a blocking progress dialog, then sends the query as a GET. A "success" result closes
     * the form and opens SWPC_MainActivity; any other result shows the server's "error" text and
     * keeps the form open for another try.
     */
    private void SubmitVolley(String finalUrl) {

        final ProgressDialog loading = ProgressDialog.show(Form.this, "Please wait...", "Submitting DATA..", false, false);

        Log.e("TAG", finalUrl);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, finalUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("TAG", "Response : " + response.toString());
                        try {
                            String result = response.getString("result");
                            if (loading.isShowing())
                                loading.dismiss();

                           if (result.equalsIgnoreCase("success")){
                               Toast.makeText(Form.this, "Record submitted online successfully", Toast.LENGTH_SHORT).show();
                               finish();
                               startActivity(new Intent(Form.this,SWPC_MainActivity.class));
                            }else {
                               // Assumes an "error" key whenever the result is not "success"; if
                               // it is absent, the catch below dismisses the dialog and shows the
                               // exception.
                               String message = response.getString("error");
                               Toast.makeText(Form.this, message, Toast.LENGTH_SHORT).show();
                           }

                        } catch (Exception e) {
                            if (loading.isShowing())
                                loading.dismiss();
                            e.printStackTrace();
                            Toast.makeText(Form.this, "Exception" + e.toString(), Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed before the toast, so a network failure leaves the form
                // usable and the user can press submit again.
                if (loading.isShowing())
                    loading.dismiss();
                Log.e("TAG", " error" + error.getMessage());
                Toast.makeText(Form.this, error.getMessage(), Toast.LENGTH_SHORT).show();

            }

        });


        // A 100,000 ms socket timeout is used, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 100000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjReq.setRetryPolicy(policy);
        jsonObjReq.setShouldCache(false);
        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(Form.this);
        // A new queue is made for each submission and stopped once its single request finishes, so
        // its worker threads end with it.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Clearing the cache together with setShouldCache(false) keeps a stored response from
        // being returned for a repeated URL.
        requestQueue.getCache().clear();
        requestQueue.add(jsonObjReq);

    }
}
