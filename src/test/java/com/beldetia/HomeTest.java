/*
 * Checks Home after an IMEI login. Home schedules a repeating alarm every 10000 ms that starts
 * SyncService. It logs a connection failure under the tag "TAG" when Play services cannot connect.
 * Its SWPC card finishes Home and opens the panchayat list.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;

import com.beldetia.common.SyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

public class HomeTest extends AppTestBase {

    @Test
    public void homeSchedulesSyncSurvivesMissingPlayServicesAndOpensTheList() throws Exception {
        Activity home = loginByImei();
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(10000, alarm.getIntervalMs());
        // The alarm's pending intent targets SyncService by class name.
        assertEquals(SyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Without Play services the connection fails, and the screen keeps working after logging
        // it.
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.startsWith("Connection failed")));
        home.findViewById(R.id.Card_SWPC).performClick();
        assertTrue(home.isFinishing());
        assertTrue(next(home) instanceof SWPC_MainActivity);
    }
}
