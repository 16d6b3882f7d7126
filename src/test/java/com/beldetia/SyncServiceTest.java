package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Environment;

import com.beldetia.POJO.submit;

import io.realm.Realm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SyncServiceTest extends AppTestBase {

    private static int kept() {
        return Realm.getDefaultInstance().where(submit.class).findAll().size();
    }

    /** Home schedules the sync; the host fires its alarm and runs the service it starts. */
    private void fireSyncAlarm() throws Exception {
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        runStartedServices();
    }

    @Test
    public void syncPostsTheFirstRecordDeletesItByTheEchoedUidAndUploadsAPhoto() throws Exception {
        loginByImei();
        keepOffline("1201", "uid001");
        keepOffline("1203", "uid002");
        File photo = new File(Environment.getExternalStorageDirectory(), "wginspection/wgl1a2b3.jpg");
        File original = new File(Environment.getExternalStorageDirectory(), "wginspectionnew/wgl1a2b3.jpg");
        photo.getParentFile().mkdirs();
        original.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(original.toPath(), new byte[]{1, 2, 3});
        fireSyncAlarm();
        waitFor(() -> kept() == 1 && !photo.exists());
        assertFalse(original.exists());
        assertEquals("uid002", Realm.getDefaultInstance().where(submit.class).findAll().get(0).uid);
        assertEquals("uid001", server.records("1201").get(0).get("uid"));
        assertEquals("wgl1a2b3.jpg", server.records("1201").get(0).get("img1"));
        assertTrue(server.records("1203").isEmpty());
    }

    @Test
    public void aFailedReplyGoesToTheErrorLogAndTheRecordStays() throws Exception {
        loginByImei();
        keepOffline("9999", "uid003");
        long threads = volleyThreads();
        fireSyncAlarm();
        waitFor(() -> !server.errorLog().isEmpty());
        waitFor(() -> volleyThreads() <= threads);
        assertEquals("ravi", server.errorLog().get(0).get("username"));
        assertTrue(server.errorLog().get(0).get("error_text").contains("Unknown panchayat 9999"));
        assertEquals(1, kept());
    }

    @Test
    public void offlineSyncSendsNothing() throws Exception {
        loginByImei();
        keepOffline("1201", "uid004");
        setOnline(false);
        fireSyncAlarm();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, kept());
        assertTrue(server.records("1201").isEmpty());
    }
}
