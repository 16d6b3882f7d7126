/*
 * Gives each Robolectric test a running server, granted permissions and a device identifier, all
 * through Phone. It also provides helpers to open activities, wait for results from other threads,
 * read toasts, dialogs and text views, toggle the network, call the server directly, keep an
 * offline Realm record and run services the app started. startHost runs before each test and
 * stopServer after it, so every test gets its own server. The network info captured at start is
 * what setOnline restores when going back online.
 */
package com.beldetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beldetia.POJO.submit;

import io.realm.Realm;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import server.MobileServer;

/** Each test: the server stand-in running, the permissions granted, the device's IMEI, a network. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MobileServer server;
    protected Application app;
    private NetworkInfo network;

    @Before
    public void startHost() throws Exception {
        server = Phone.startServer();
        Phone.grantPermissionsAndImei();
        app = RuntimeEnvironment.getApplication();
        // Saved so that setOnline(true) can put back the same info after setOnline(false) replaced
        // it with null.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ConnectivityManager connectivity() {
        return app.getSystemService(ConnectivityManager.class);
    }

    protected void setOnline(boolean online) {
        // Null is the active network that Helper.isNetworkAvailable reads as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Phone.waitUntil tells whether the condition came true; the latest toast is added to the
        // failure because the app reports errors through toasts.
        if (!Phone.waitUntil(condition)) {
            throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits until the activity starts another one, and opens it. */
    protected static Activity next(Activity from) throws Exception {
        // Peeking leaves the started intent in place for Phone.follow.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Phone.follow(from);
    }

    /** Logs in by IMEI through the launcher and returns Home. */
    protected Activity loginByImei() throws Exception {
        // LoginIMEI logs in by itself when opened, and whatever it starts next is returned (Home
        // in these tests).
        return next(Phone.open(new Intent(app, LoginIMEI.class)));
    }

    protected <T extends Activity> T open(Class<T> type, String... extras) throws Exception {
        Intent intent = new Intent(app, type);
        // Extras are read as name-value pairs: open(Form.class, "Panchayat_id", "1201") adds one
        // extra, and an odd count throws on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return type.cast(Phone.open(intent));
    }

    /** Volley's dispatcher threads alive now: a request queue that is never stopped keeps its own. */
    protected static long volleyThreads() {
        // Counts the threads whose class lies in Volley's package, whatever they are doing.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith("com.android.volley.")).count();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a MaterialDialog; any other kind throws ClassCastException
        // here.
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A request to the endpoint from elsewhere (another device, the office). */
    protected String serverCall(String query) throws Exception {
        // base_url plus a query, for example "saveData=1&panchayat_id=1202&…", reaches the same
        // endpoint as the app, synchronously on this thread.
        URL url = new URL(app.getString(R.string.base_url) + "?" + query);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An inspection kept on the device, as Form keeps one offline. */
    protected void keepOffline(String panchayatId, String uid) {
        // Realm.init must come before getDefaultInstance; the record gets only a panchayat id, a
        // uid and a first image name.
        Realm.init(app);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            submit record = realm.createObject(submit.class);
            record.setKey("panchayat_id", panchayatId);
            record.setKey("uid", uid);
            record.setKey("img1", "wgl1a2b3.jpg");
        });
    }

    /** The host creates and starts each service the app started, as the system would. */
    protected void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue of started services; each one is built from its intent's class name,
        // created and given one start command with startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
