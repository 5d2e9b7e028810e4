package eu.pridevik.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.SignInActivity;
import eu.pridevik.client.fragments.DetailsFragment;
import eu.pridevik.client.services.ChatService;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import refund.RefundServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in refund server, a user who types and taps, and waiting for
 * the server's answers to reach the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected RefundServer server;
    protected ChatService chatService;

    @Before
    public void setUpApp() throws Exception {
        server = RefundServer.get();
        server.setDown(false);
        // the Facebook stand-in keeps the last token for the whole run
        LoginManager.getInstance().logOut();
        // Robolectric creates no service on bindService: hand MainActivity a real ChatService
        chatService = Robolectric.buildService(ChatService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ChatService.class), chatService.onBind(null));
    }

    protected RefundServer.User newUser() {
        return server.addUser(UUID.randomUUID() + "@example.com", "secret");
    }

    /**
     * Runs the main looper until the condition holds, while the answers of the server come in.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Takes the user's steps while the server holds its answers back, as on a slow network.
     */
    protected void beforeTheAnswer(Runnable steps) {
        synchronized (server) {
            steps.run();
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SignInActivity signInScreen() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /**
     * The activity the screen started, once it has.
     */
    protected static Intent startedBy(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logs the user in on the sign-in screen and opens the main screen at the trip.
     */
    protected MainActivity login(RefundServer.User user) throws InterruptedException {
        SignInActivity signIn = signInScreen();
        type(signIn, R.id.sing_in_email, user.email);
        type(signIn, R.id.sing_in_password, user.password);
        tap(signIn, R.id.sign_in_button);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startedBy(signIn)).setup().get();
        waitFor(() -> shown(main) instanceof DetailsFragment);
        return main;
    }

    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
