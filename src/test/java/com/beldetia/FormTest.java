/*
 * Drives Form end to end for panchayat 1201 after an IMEI login, with storage space and the GPS
 * provider set. Photos are taken by answering the camera intent with a real JPEG. Fixes are fed
 * through the GPS service the form started. Online, submit must upload the photo and save on the
 * server; offline, it must keep a Realm record and show that record's unique number. The other
 * tests cover how answers hide cards and set question four, the order of submit checks and slots,
 * the accuracy limit on fixes and the cleanup when the form is left.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beldetia.POJO.submit;
import com.beldetia.common.FusionBroadCast;

import io.realm.Realm;
import io.realm.RealmResults;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import phone.Phone;

public class FormTest extends AppTestBase {

    /**
     * Kept so a test can drive the lifecycle past setup, down to destroy.
     */
    private ActivityController<Form> controller;

    private LocationManager locations() {
        return app.getSystemService(LocationManager.class);
    }

    private Form openForm() throws Exception {
        loginByImei();
        // Gives external storage 100000 free blocks, so a free-space query sees room for photos.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Enabled before the form starts so that a GPS request finds a provider.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildActivity(Form.class, new Intent(app, Form.class)
                .putExtra("Panchayat_id", "1201").putExtra("Panchayat", "Atmakur")).setup();
        return controller.get();
    }

    /** Taps the slot's image; the camera app saves an 800x600 photo where it is asked to. */
    private static void takePhoto(Form form, int imageId) throws Exception {
        form.findViewById(imageId).performClick();
        // The form must have asked for a result; the intent carries the location where the photo
        // is to be written.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(camera.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
        // A blank 800x600 image written as a JPEG at that path plays the camera's part.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // RESULT_OK with no data, so the form must read the photo from the path it chose.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The host runs the GPS service the form started and the device reports a fix. */
    private void fix(double lat, double lon, float accuracy) throws Exception {
        // The GPS service registers its listener only on its start command, so it must run first;
        // otherwise the simulated location reaches no listener.
        runStartedServices();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(location);
        // Idling the main looper delivers the listener call and the resulting broadcast to the
        // form.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void counts(Form form) {
        ((EditText) form.findViewById(R.id.Et1)).setText("4");
        ((EditText) form.findViewById(R.id.Et2)).setText("6");
    }

    @Test
    public void onlineFormUploadsThePhotoTakesAFixAndSavesOnTheServer() throws Exception {
        Form form = openForm();
        click(form, R.id.RB22);
        click(form, R.id.RB32);
        takePhoto(form, R.id.Img1);
        waitFor(() -> text(form, R.id.Imgname1).length() > 0);
        String image = text(form, R.id.Imgname1);
        // The photo is named "wgl" plus five lowercase letters or digits plus ".jpg".
        assertTrue(image, image.matches("wgl[0-9a-z]{5}\\.jpg"));
        fix(17.97, 79.59, 5f);
        // The field shows "lat, lon" with a space, while the server receives them joined by a bare
        // comma.
        waitFor(() -> text(form, R.id.Gps1).equals("17.97, 79.59"));
        counts(form);
        click(form, R.id.Btn_Submit);
        waitFor(() -> "Record submitted online successfully".equals(toast()));
        // The form's record is the first saved for 1201, hence index 0.
        Map<String, String> saved = server.records("1201").get(0);
        assertEquals(image, saved.get("img1"));
        assertEquals("17.97,79.59", saved.get("gps1"));
        // Only q2 and q3 were answered (both no); q1 keeps its default, and q4 is derived, giving
        // "1 0 0 1".
        assertEquals("1 0 0 1 4 6 " + Phone.IMEI, String.join(" ", saved.get("q1"), saved.get("q2"), saved.get("q3"),
                saved.get("q4"), saved.get("imgcountswmpc"), saved.get("imgcountvillage"), saved.get("imei")));
        // A successful submit leads on to the panchayat list.
        assertTrue(next(form) instanceof SWPC_MainActivity);
    }

    @Test
    public void offlineFormKeepsTheRecordWithItsUniqueIdentificationNumber() throws Exception {
        Form form = openForm();
        // Going offline before answering makes submit take the offline path.
        setOnline(false);
        click(form, R.id.RB22);
        click(form, R.id.RB32);
        takePhoto(form, R.id.Img1);
        String image = text(form, R.id.Imgname1);
        // The photo is kept under its shown name in wginspection on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "wginspection/" + image).exists());
        fix(17.97, 79.59, 5f);
        waitFor(() -> text(form, R.id.Gps1).length() > 0);
        counts(form);
        click(form, R.id.Btn_Submit);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The uid is the dialog text after its fixed prefix and must match the kept record.
        String uid = dialogContent().replace("Your Unique Identification Number is ", "");
        RealmResults<submit> kept = Realm.getDefaultInstance().where(submit.class).findAll();
        assertEquals(1, kept.size());
        assertEquals(uid, kept.get(0).uid);
        // The kept record holds the panchayat, the image name, the flag "0" and the derived q4
        // "1".
        assertEquals("1201 " + image + " 0 1", String.join(" ", kept.get(0).panchayat_id, kept.get(0).img1,
                kept.get(0).onile_offline_flag, kept.get(0).q4));
        // The dialog's positive button continues to the list.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(next(form) instanceof SWPC_MainActivity);
    }

    private static boolean checked(Form form, int id) {
        return ((RadioButton) form.findViewById(id)).isChecked();
    }

    @Test
    public void answersShowOrHideTheirCardsAndDeriveQuestionFour() throws Exception {
        Form form = openForm();
        // With nothing answered, question four starts at RB43.
        assertTrue(checked(form, R.id.RB43));
        click(form, R.id.RB12);
        // A no on question one (RB12) hides card 1 and moves question four to RB42; adding no on
        // two and three moves it to RB41 and hides card 3.
        assertEquals(View.GONE, form.findViewById(R.id.Card1).getVisibility());
        assertTrue(checked(form, R.id.RB42));
        click(form, R.id.RB22);
        click(form, R.id.RB32);
        assertTrue(checked(form, R.id.RB41));
        assertEquals(View.GONE, form.findViewById(R.id.Card3).getVisibility());
        // Answering yes again restores card 1 and RB42; yes on all three returns to RB43.
        click(form, R.id.RB11);
        assertEquals(View.VISIBLE, form.findViewById(R.id.Card1).getVisibility());
        assertTrue(checked(form, R.id.RB42));
        click(form, R.id.RB21);
        click(form, R.id.RB31);
        assertTrue(checked(form, R.id.RB43));
    }

    @Test
    public void submitShowsTheFirstFailingCheckAndSlotsGoInOrder() throws Exception {
        Form form = openForm();
        setOnline(false);
        click(form, R.id.Btn_Submit);
        // Checks run in order, and only the first failing one shows its toast; here it is the
        // missing image 1.
        assertEquals("Request to select image 1 : Error occured", toast());
        click(form, R.id.Img3);
        // Slots are filled in order, so tapping slot 3 with slot 1 empty is refused.
        assertEquals("Capture Image one first", toast());
        click(form, R.id.RB12);
        click(form, R.id.Btn_Submit);
        // Once RB12 hides card 1, image 2 becomes the first one required.
        assertEquals("Request to select image 2 : Error occured", toast());
        click(form, R.id.Img3);
        assertEquals("Capture Image two first", toast());
        click(form, R.id.RB11);
        click(form, R.id.RB22);
        click(form, R.id.RB32);
        takePhoto(form, R.id.Img1);
        click(form, R.id.Img2);
        // A photo alone does not open slot 2; slot 1 also needs its fix.
        assertEquals("Capture gps one first", toast());
        click(form, R.id.Btn_Submit);
        assertEquals("Request to select gps 1 : Error occured", toast());
        fix(17.97, 79.59, 5f);
        click(form, R.id.Btn_Submit);
        // With image and fix in place, the next check is the image counts.
        assertEquals("Request to Enter Image count : Error occured", toast());
        click(form, R.id.Img2);
        // Slot 2 now opens the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void gpsNeedsAProviderAndAFixWithinAThousandMetres() throws Exception {
        Form form = openForm();
        setOnline(false);
        // Provider off before the photo, so the form cannot start a fix.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        takePhoto(form, R.id.Img1);
        // The GPS settings dialog appears, and its positive button starts the location-settings
        // screen.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(settings.isShowing());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(form).getNextStartedActivity().getAction());
        // No fix was taken, so the field stays empty.
        assertEquals("", text(form, R.id.Gps1));
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        takePhoto(form, R.id.Img1);
        // A fix with 1500 m accuracy is refused with "high accuracy"; the next fix, at 12 m, is
        // accepted and shown.
        fix(17.97, 79.59, 1500f);
        waitFor(() -> text(form, R.id.Gps1).equals("high accuracy"));
        fix(17.98, 79.6, 12f);
        waitFor(() -> text(form, R.id.Gps1).equals("17.98, 79.6"));
    }

    @Test
    public void leavingTheFormEndsTheGpsOfItsSlots() throws Exception {
        Form form = openForm();
        setOnline(false);
        takePhoto(form, R.id.Img1);
        fix(17.97, 79.59, 5f);
        waitFor(() -> text(form, R.id.Gps1).length() > 0);
        // The back key first, then the rest of the lifecycle down to destroy.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        // No location listener and no receiver for the update action may remain, so both the
        // service's subscription and the form's receiver were released.
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(FusionBroadCast.BROADCAST_ACTION)));
    }
}
