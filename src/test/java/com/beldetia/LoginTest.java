/*
 * Checks both logins. The IMEI login from LoginIMEI opens Home and stores the reply's fields in
 * the session. When offline, or when the server refuses the identifier, it shows "Login Failed"
 * with a try-again button that retries. The password login in LoginActivity refuses blank fields,
 * a missing network and a wrong password through dialogs, and opens Home on success. It skips
 * straight to Home when a session already exists.
 */
package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.beldetia.common.SessionManager;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void imeiLoginOpensHomeWithTheSession() throws Exception {
        Activity home = loginByImei();
        assertTrue(home instanceof Home);
        SessionManager session = new SessionManager(app);
        // The reply's fields come back as strings, as createLoginSession stores them.
        assertEquals("12", session.getStrVal("mandal"));
        assertEquals("Ravi Kumar", session.getStrVal("name"));
    }

    @Test
    public void imeiLoginOfflineShowsFailureAndTryAgainRetries() throws Exception {
        setOnline(false);
        LoginIMEI login = open(LoginIMEI.class);
        // Offline, the failure is already shown when the activity opens, without waiting.
        assertEquals("Login \nFailed", text(login, R.id.tvProcessingTitle));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnTryAgainMain).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.tverror).getVisibility());
        setOnline(true);
        login.findViewById(R.id.btnTryAgainMain).performClick();
        assertTrue(next(login) instanceof Home);
    }

    @Test
    public void imeiLoginRefusedByTheServerShowsFailure() throws Exception {
        // A different device identifier makes the server refuse the login.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("000000000000000");
        LoginIMEI login = open(LoginIMEI.class);
        waitFor(() -> text(login, R.id.tvProcessingTitle).equals("Login \nFailed"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnTryAgainMain).getVisibility());
    }

    private LoginActivity submit(String username, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.EtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.EtPassword)).setText(password);
        login.findViewById(R.id.Btn_Login).performClick();
        return login;
    }

    @Test
    public void passwordLoginOpensHomeWithTheSession() throws Exception {
        assertTrue(next(submit("sita", "sita@123")) instanceof Home);
        assertEquals("hnk", new SessionManager(app).getStrVal("division"));
    }

    @Test
    public void passwordLoginRefusesEmptyFieldsNoNetworkAndWrongPassword() throws Exception {
        // A username of a single space counts as empty.
        submit(" ", "x");
        assertEquals("Username Cannot be empty", dialogContent());
        submit("sita", "");
        assertEquals("Password Cannot be empty", dialogContent());
        setOnline(false);
        submit("sita", "sita@123");
        assertTrue(dialogContent().startsWith("Please make sure that you are connected"));
        setOnline(true);
        LoginActivity login = submit("sita", "wrong");
        waitFor(() -> dialogContent().equals("login failed please try again"));
        // A refused login starts no activity.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void loggedInSessionGoesStraightToHome() throws Exception {
        loginByImei();
        LoginActivity login = open(LoginActivity.class);
        // With a session already present, LoginActivity finishes itself and starts Home.
        assertTrue(login.isFinishing());
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
