/*
 * Landing screen after login: it opens the Realm database, checks the device's location settings
 * and may prompt the user to turn location on, and schedules a repeating alarm that starts
 * SyncService. Tapping the SWPC card finishes this screen and opens SWPC_MainActivity. The Google
 * API client and the Realm instance are both created during InitViews and released in onDestroy,
 * so InitViews must have run before the activity is destroyed.
 */
package com.beldetia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.beldetia.common.SessionManager;
import com.beldetia.common.SyncService;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class Home extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Realm realm;
    private GoogleApiClient googleApiClient;
    CardView Card_SWPC;

    String TAG = "TAG";

    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        InitViews();

    }

    private void InitViews() {

        session = new SessionManager(this);
        Card_SWPC = findViewById(R.id.Card_SWPC);
        Card_SWPC.setOnClickListener(this);

        // Realm.init must run before any Realm instance is requested below.
        Realm.init(this);

        // If opening the default instance throws, a configuration that deletes the database file
        // whenever a migration is needed is used instead, so data stored under an older schema is
        // discarded.
        try {
            realm = Realm.getDefaultInstance();
        } catch (Exception e) {
            RealmConfiguration realmConfig = new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build();
            realm = Realm.getInstance(realmConfig);
        }

        EnableGPSAutoMatically();
        checkSync();

    }

    private void EnableGPSAutoMatically() {
        // connect() is asynchronous; the connection callbacks in this class only log.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        // High accuracy with a 30 s interval and a 5 s fastest interval; the request is used only
        // to check settings, and no location updates are requested here.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Asks for the resolution dialog to be offered whenever location settings need changing.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result
                        .getLocationSettingsStates();
                // SUCCESS and SETTINGS_CHANGE_UNAVAILABLE do nothing; only RESOLUTION_REQUIRED
                // shows the system dialog, using request code 1000.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:

                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            // Ask the user to turn on location
                            status.startResolutionForResult(Home.this, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }

                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                        break;
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Both resources are released before super.onDestroy runs.
        googleApiClient.disconnect();
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Card_SWPC:
                finish();
                startActivity(new Intent(Home.this, SWPC_MainActivity.class));
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected - isConnected ...............: " );
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnected - isSuspended ...............: " );
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }

    private void checkSync() {
        try {
            final Intent i = new Intent(this, SyncService.class);
            // FLAG_CANCEL_CURRENT with the fixed request code 9191 replaces any earlier
            // PendingIntent, so each new Home reschedules a single alarm instead of adding
            // another.
            final PendingIntent pi = PendingIntent.getService(this, 9191, i, PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC_WAKEUP fires first at the current time and can wake the device; the system may
            // defer repeating alarms, so the 10000 ms period is not exact.
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Start service every 10 seconds
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10000, pi);
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }
}
