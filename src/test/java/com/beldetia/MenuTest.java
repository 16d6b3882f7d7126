/*
 * Checks the options menu and the back key across screens. Profile is opened with the caller's
 * simple class name in the "classname" extra. Sign out clears the session and returns to
 * LoginIMEI. Each back key finishes the screen; the test names where it leads, and LoginActivity
 * leads nowhere when logged out.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.beldetia.common.SessionManager;

import org.junit.Test;

public class MenuTest extends AppTestBase {

    private static Intent choose(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Every menu choice finishes the current screen before moving on.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signOutEndsTheSessionAndProfileOpensProfile() throws Exception {
        loginByImei();
        Intent profile = choose(open(SWPC_MainActivity.class), R.id.profile);
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("SWPC_MainActivity", profile.getStringExtra("classname"));
        // Form passes its own name as well, so Profile knows where it came from.
        assertEquals("Form", choose(open(Form.class, "Panchayat_id", "1201"), R.id.profile).getStringExtra("classname"));
        Intent login = choose(open(Form.class, "Panchayat_id", "1201"), R.id.sign_out);
        assertEquals(LoginIMEI.class.getName(), login.getComponent().getClassName());
        assertFalse(new SessionManager(app).isLoggedIn());
        loginByImei();
        choose(open(SWPC_MainActivity.class), R.id.sign_out);
        // Signing out clears all session values, not just the logged-in flag.
        assertEquals("", new SessionManager(app).getStrVal("mandal"));
    }

    private static String back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns the short class name, such as ".Home", or null when nothing was started.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void backKeysLeadWhereTheCodeSays() throws Exception {
        loginByImei();
        assertEquals(".Home", back(open(SWPC_MainActivity.class)));
        assertEquals(".SWPC_MainActivity", back(open(Form.class, "Panchayat_id", "1201")));
        assertEquals(".SWPC_MainActivity", back(open(CompleteStatus.class, "Panchayat_id", "1202")));
        // Profile opened from Form goes back to the list, not to Form.
        assertEquals(".SWPC_MainActivity", back(open(Profile.class, "classname", "Form")));
        new SessionManager(app).logoutUser();
        assertEquals(null, back(open(LoginActivity.class)));
        CompleteStatus status = open(CompleteStatus.class, "Panchayat_id", "1202");
        // CompleteStatus's own back button also leads to the list.
        status.findViewById(R.id.BtnBack).performClick();
        assertEquals(SWPC_MainActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
    }
}
