/*
 * Checks the panchayat list in SWPC_MainActivity for the logged-in mandal. Online, it splits the
 * server's panchayats into pending and completed by flag and mirrors them into Realm's mandaldata.
 * Offline, it reads from Realm, and a record kept offline moves its panchayat to completed.
 * Tapping a row opens Form for a pending panchayat or CompleteStatus for a completed one, and is
 * refused while the panchayat's record is still offline. The rows helpers lay out the RecyclerView
 * so that its children exist.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldetia.DB.mandaldata;
import com.beldetia.common.SessionManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PanchayatListTest extends AppTestBase {

    private Activity openList() throws Exception {
        Activity home = loginByImei();
        home.findViewById(R.id.Card_SWPC).performClick();
        return next(home);
    }

    /** The panchayat rows the list shows, once laid out as a frame would. */
    static List<TextView> rows(Activity list) throws Exception {
        RecyclerView recycler = list.findViewById(R.id.Recyclerview_swpc);
        // The adapter is set only once the data has arrived.
        waitFor(() -> recycler.getAdapter() != null);
        // A RecyclerView has no children until it is measured and laid out; 480x800 leaves room
        // for these few rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i).findViewById(R.id.Tvpanchayat));
        }
        return rows;
    }

    static String names(Activity list) throws Exception {
        StringBuilder names = new StringBuilder();
        for (TextView row : rows(list)) {
            names.append(names.length() > 0 ? ", " : "").append(row.getText());
        }
        return names.toString();
    }

    private static void showCompleted(Activity list) throws Exception {
        RecyclerView recycler = list.findViewById(R.id.Recyclerview_swpc);
        // The completed button installs a new adapter; a different adapter shows that the switch
        // is done.
        RecyclerView.Adapter<?> before = recycler.getAdapter();
        list.findViewById(R.id.BtnCompleted).performClick();
        waitFor(() -> recycler.getAdapter() != before);
    }

    @Test
    public void onlineListSplitsByFlagAndMirrorsIntoTheStore() throws Exception {
        // Saving an inspection for 1202 makes Damera completed, leaving Atmakur and Shayampet
        // pending.
        serverCall("saveData=1&panchayat_id=1202&uid=abc123&q1=1&q2=1&q3=1&q4=2");
        long threads = volleyThreads();
        Activity list = openList();
        assertEquals("Atmakur, Shayampet", names(list));
        showCompleted(list);
        assertEquals("Damera", names(list));
        // The list's Volley queue must stop, bringing the thread count back to where it was before
        // opening.
        waitFor(() -> volleyThreads() <= threads);
        Realm.init(app);
        // All three panchayats are mirrored, and the completed one keeps flag "1".
        assertEquals(3, Realm.getDefaultInstance().where(mandaldata.class).findAll().size());
        assertEquals("1", Realm.getDefaultInstance().where(mandaldata.class).equalTo("panchayat_id", "1202").findAll().get(0).flag);
    }

    @Test
    public void offlineListComesFromTheStoreAndCountsAPendingRecordAsCompleted() throws Exception {
        serverCall("saveData=1&panchayat_id=1202&uid=abc123&q1=1&q2=1&q3=1&q4=2");
        // Waiting for the online list fills the store that the offline list then reads.
        rows(openList());
        // A record kept offline for 1203 (Shayampet).
        keepOffline("1203", "uid001");
        setOnline(false);
        Activity list = open(SWPC_MainActivity.class);
        assertEquals("Atmakur", names(list));
        showCompleted(list);
        // The pending offline record counts Shayampet as completed.
        assertEquals("Damera, Shayampet", names(list));
    }

    @Test
    public void serverErrorShowsItsText() throws Exception {
        loginByImei();
        // An unknown mandal makes the server answer with an error, shown as its toast text.
        new SessionManager(app).storeVal("mandal", "99");
        open(SWPC_MainActivity.class);
        waitFor(() -> "No panchayats found for mandal 99".equals(toast()));
    }

    @Test
    public void rowTapOpensStatusForCompletedFormOtherwiseAndRefusesAPendingRecord() throws Exception {
        serverCall("saveData=1&panchayat_id=1202&uid=abc123&q1=1&q2=1&q3=1&q4=2");
        keepOffline("1201", "uid002");
        Activity list = openList();
        // Row 0 is 1201, which has a record kept offline, so the tap is refused and nothing
        // starts.
        rows(list).get(0).performClick();
        assertEquals("Record is in offline", toast());
        assertNull(shadowOf(list).peekNextStartedActivity());
        // Row 1 is 1203, still pending, so the tap opens Form for it.
        rows(list).get(1).performClick();
        Intent form = shadowOf(list).getNextStartedActivity();
        assertEquals(Form.class.getName(), form.getComponent().getClassName());
        assertEquals("1203", form.getStringExtra("Panchayat_id"));
        showCompleted(list);
        // In the completed list, row 0 is 1202, which opens CompleteStatus.
        rows(list).get(0).performClick();
        Intent status = shadowOf(list).getNextStartedActivity();
        assertEquals(CompleteStatus.class.getName(), status.getComponent().getClassName());
        assertEquals("1202", status.getStringExtra("Panchayat_id"));
    }
}
