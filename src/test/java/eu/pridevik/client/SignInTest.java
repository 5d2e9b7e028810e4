package eu.pridevik.client;

import android.content.Intent;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.SignInActivity;
import eu.pridevik.client.tools.AppDelegate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;

public class SignInTest extends AppTest {

    @Test
    public void logInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        RefundServer.User user = newUser();
        SignInActivity signIn = signInScreen();
        type(signIn, R.id.sing_in_email, user.email);
        type(signIn, R.id.sing_in_password, "secret");
        tap(signIn, R.id.sign_in_button);

        Intent started = startedBy(signIn);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(user.trip.get("id").getAsInt(), (int) AppDelegate.getInstance().getCurrentTripId(RuntimeEnvironment.getApplication()));
    }
}
