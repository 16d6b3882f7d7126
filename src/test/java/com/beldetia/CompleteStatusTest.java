/*
 * Checks CompleteStatus for a panchayat with two inspections on the server. The screen shows the
 * latest answers beside the earlier ones, with yes/no answers in Telugu, and fills in both
 * records' image counts. It refuses empty counts, checking them in order, and saves new counts to
 * the latest record. The last test checks the server's error text for a panchayat without an
 * inspection and the message shown offline.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class CompleteStatusTest extends AppTestBase {

    private CompleteStatus openStatus(String panchayatId) throws Exception {
        CompleteStatus status = open(CompleteStatus.class, "Panchayat_id", panchayatId, "Panchayat", "Damera");
        // Counts the screen as loaded once the fourth answer has text or any toast has appeared,
        // which covers both success and error.
        waitFor(() -> text(status, R.id.Tv4C).length() > 0 || toast() != null);
        return status;
    }

    @Test
    public void showsTheLatestAndLastAnswersAndUpdatesTheImageCounts() throws Exception {
        serverCall("saveData=1&panchayat_id=1202&uid=first1&q1=1&q2=0&q3=1&q4=1&imgcountswmpc=3&imgcountvillage=5");
        serverCall("saveData=1&panchayat_id=1202&uid=second&q1=0&q2=1&q3=1&q4=2&imgcountswmpc=7&imgcountvillage=9");
        CompleteStatus status = openStatus("1202");
        // The C column shows the second (latest) record and the L column the first: q1 = 0 then 1
        // gives "కాదు" beside "అవును".
        assertEquals("కాదు అవును", text(status, R.id.Tv1C) + " " + text(status, R.id.Tv1L));
        assertEquals("బాగుంది పర్వాలేధు", text(status, R.id.Tv4C) + " " + text(status, R.id.Tv4L));
        // Et1 and Et2 hold the latest counts 7 and 9; Et11 and Et21 hold the earlier 3 and 5.
        assertEquals("7 9 3 5", String.join(" ", text(status, R.id.Et1), text(status, R.id.Et2),
                text(status, R.id.Et11), text(status, R.id.Et21)));
        ((EditText) status.findViewById(R.id.Et1)).setText("");
        status.findViewById(R.id.BtnUpdate).performClick();
        // Et1 is checked before Et2, so with Et1 empty only its message shows.
        assertEquals("Request to fill present image count of nadaps at swmpc sheds", toast());
        ((EditText) status.findViewById(R.id.Et1)).setText("8");
        ((EditText) status.findViewById(R.id.Et2)).setText("");
        status.findViewById(R.id.BtnUpdate).performClick();
        assertEquals("Request to fill present image count of nadaps in village", toast());
        ((EditText) status.findViewById(R.id.Et2)).setText("10");
        status.findViewById(R.id.BtnUpdate).performClick();
        waitFor(() -> "Records updated successfully".equals(toast()));
        // Index 1 is the second record saved for 1202, so the update went to the latest
        // inspection.
        assertEquals("8", server.records("1202").get(1).get("imgcountswmpc"));
        assertEquals("10", server.records("1202").get(1).get("imgcountvillage"));
        assertTrue(next(status) instanceof SWPC_MainActivity);
    }

    @Test
    public void answersMapToTeluguYesNoAndAnythingElseToNull() throws Exception {
        serverCall("saveData=1&panchayat_id=1202&uid=only01&q1=0&q2=1&q3=2&q4=0");
        CompleteStatus status = openStatus("1202");
        // q3 = 2 is not a yes/no value and shows "null"; q4 has its own word for each of 0, 1 and
        // 2.
        assertEquals("కాదు అవును null బాగోలేధు", String.join(" ", text(status, R.id.Tv1C),
                text(status, R.id.Tv2C), text(status, R.id.Tv3C), text(status, R.id.Tv4C)));
        // With a single record, every earlier-answer field shows "null".
        assertEquals("null null", text(status, R.id.Tv1L) + " " + text(status, R.id.Tv4L));
    }

    @Test
    public void aPanchayatWithNoInspectionShowsTheServerErrorAndOfflineNeedsANetwork() throws Exception {
        openStatus("1203");
        // 1203 has no saved inspection, and the server's message is shown as the toast.
        assertEquals("No inspection saved for panchayat 1203", toast());
        setOnline(false);
        openStatus("1202");
        // Offline, the screen shows its own message instead of asking the server.
        assertEquals("Internet connection is needed", toast());
    }
}
