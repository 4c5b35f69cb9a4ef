/*
 * Host: the app's start under Robolectric, run by the README's start command
 * (mvn -q test -Dtest=StartApp). The app object starts the stand-in server on 127.0.0.1
 * (TestMyApplication); the phone (host.android.Phone) taps the app's icon, lets the user allow
 * what the app asks, and prints each screen it reaches until the sign-in screen waits for input.
 */
package host;

import android.view.View;

import com.garrilin.yt.activity.LoginActivity;
import com.garrilin.ytsmartopen.R;

import host.android.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.print = true;
        phone.launch();
        phone.waitFor(() -> phone.top() instanceof LoginActivity
                && phone.top().findViewById(R.id.bt_login).isShown(), 30000);
        View login = phone.top().findViewById(R.id.bt_login);
        System.out.println("[waiting] " + phone.top().getClass().getName() + ": sign in with account T0001,"
                + " password yt123456, then " + ((android.widget.TextView) login).getText());
        phone.closeAll();
    }
}
