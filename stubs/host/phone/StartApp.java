// Host stand-in, the start: runs the app under Robolectric from its launcher activity against the
// server stand-in, doing only the host's part, and prints the screen it reaches.
// Run: mvn test -Dtest=StartApp
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.MobileServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MobileServer server = Phone.startServer();
        Phone.grantPermissionsAndImei();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Phone.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity launcher = screen;
        if (Phone.waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null)) {
            screen = Phone.follow(launcher);
        }
        System.out.println("Screen reached: " + Phone.screen(screen));
        server.stop();
    }
}
