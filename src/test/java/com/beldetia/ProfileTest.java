package com.beldetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;

import phone.Phone;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileIsPrefilledAndUpdatesTheServer() throws Exception {
        loginByImei();
        Profile profile = open(Profile.class, "classname", "SWPC_MainActivity");
        assertEquals("Ravi Kumar", text(profile, R.id.EtProfileName));
        assertEquals("9848012345", text(profile, R.id.EtProfileMobile));
        ((EditText) profile.findViewById(R.id.EtProfileMobile)).setText(" ");
        profile.findViewById(R.id.BtnUpdate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(toast());
        ((EditText) profile.findViewById(R.id.EtProfileName)).setText("Ravi Teja");
        ((EditText) profile.findViewById(R.id.EtProfileMobile)).setText("9000000001");
        profile.findViewById(R.id.BtnUpdate).performClick();
        waitFor(() -> "Record submitted online successfully".equals(toast()));
        String login = serverCall("userLogin=true&imei=" + Phone.IMEI);
        assertTrue(login, login.contains("\"name\":\"Ravi Teja\"") && login.contains("\"mobile\":\"9000000001\""));
        assertTrue(next(profile) instanceof SWPC_MainActivity);
    }
}
