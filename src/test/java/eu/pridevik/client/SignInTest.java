/*
 * Drives the sign-in activity against the test server: email log-in, registration with phone and
 * promo code, password reset, the terms link, and Google and Facebook sign-in. Each flow types
 * into the fields and taps, then waits through startedBy for the next activity or through waitFor
 * for a toast carrying the server's refusal. Checks go both ways: what the app stored through
 * AppDelegate and what the server recorded for the user. Toasts from local checks, such as a bad
 * email or unticked terms, are read straight after the tap with no wait.
 */
package eu.pridevik.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.rey.material.widget.CheckBox;

import eu.pridevik.client.activities.FaqActivity;
import eu.pridevik.client.activities.ForgotPassword;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.SignInActivity;
import eu.pridevik.client.tools.AppDelegate;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {
    /**
     * Application context for reading stored values and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void logInStoresTheSessionAndTheTripHistory() throws Exception {
        RefundServer.User user = newUser();
        server.addPastTrip(user, 1000000, 1100000, 1, 2, "Paris", "PS101");
        SignInActivity signIn = signInScreen();
        // In log-in mode the phone field is hidden.
        assertEquals(View.GONE, signIn.findViewById(R.id.sing_in_phone).getVisibility());
        type(signIn, R.id.sing_in_email, user.email);
        type(signIn, R.id.sing_in_password, "secret");
        tap(signIn, R.id.sign_in_button);

        assertEquals(MainActivity.class.getName(), startedBy(signIn).getComponent().getClassName());
        // The stored current trip id is the one the server holds for the user.
        assertEquals(user.trip.get("id").getAsInt(), (int) AppDelegate.getInstance().getCurrentTripId(app));
        assertFalse(AppDelegate.getInstance().getToken(signIn).isEmpty());
        // The history may be stored after MainActivity has started, so it is waited for.
        waitFor(() -> AppDelegate.getInstance().getHistoryTrips(app).size() == 1);
        assertEquals("Paris", AppDelegate.getInstance().getHistoryTrips(app).get(0).city);
    }

    @Test
    public void logInRefusesBadInput() throws Exception {
        RefundServer.User user = newUser();
        SignInActivity signIn = signInScreen();
        type(signIn, R.id.sing_in_email, "not-an-email");
        // The malformed email is caught with a toast and no progress dialog.
        tap(signIn, R.id.sign_in_button);
        assertEquals(signIn.getString(R.string.validate_email), ShadowToast.getTextOfLatestToast());
        assertNull("no request, no progress", ShadowDialog.getLatestDialog());

        type(signIn, R.id.sing_in_email, user.email);
        type(signIn, R.id.sing_in_password, "wrong");
        // Enter on the password field logs in too
        signIn.findViewById(R.id.sing_in_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The wrong password is refused by the server, so its message is waited for.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));

        // With no active network, the tap shows the alert dialog fragment and starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(signIn, R.id.sign_in_button);
        assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog"));
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    /**
     * Switches the screen to register mode before typing, and leaves the terms box unticked for
     * the caller.
     */
    private static SignInActivity registerScreen(String email, String password, String confirm) {
        SignInActivity signIn = signInScreen();
        tap(signIn, R.id.sign_in_register);
        type(signIn, R.id.sing_in_email, email);
        type(signIn, R.id.sing_in_password, password);
        type(signIn, R.id.sing_in_confirm, confirm);
        return signIn;
    }

    @Test
    public void registerCreatesTheAccountAndLogsIn() throws Exception {
        // The timestamp keeps the address new on each run.
        String email = "new" + System.nanoTime() + "@example.com";
        SignInActivity signIn = registerScreen(email, "pass1", "pass1");
        // the Register button has slid down, clear of the Google button
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = signIn.findViewById(R.id.sign_in_button);
        // Adds the translation to the bottom, since a slide moves the drawn button without
        // changing its layout bounds.
        assertTrue(button.getBottom() + button.getTranslationY() <= signIn.findViewById(R.id.sign_in_button_google).getTop());
        // The phone is stored without the plus sign, spaces and brackets: "+994 (50) 123-45"
        // becomes "99450123-45", both on the server and in preferences.
        type(signIn, R.id.sing_in_phone, "+994 (50) 123-45");
        ((CheckBox) signIn.findViewById(R.id.sign_in_terms)).setChecked(true);
        tap(signIn, R.id.sign_in_button);

        assertEquals(MainActivity.class.getName(), startedBy(signIn).getComponent().getClassName());
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast(signIn.getString(R.string._confirm_email)));
        assertEquals("99450123-45", server.findUser(email).phone);
        assertEquals("99450123-45", AppDelegate.getSharedPreferences(app).getString("phone", null));
    }

    @Test
    public void registerRefusesBadInput() throws Exception {
        // The email belongs to an existing user. The local checks below fail first, and the
        // server's refusal comes last.
        SignInActivity signIn = registerScreen(newUser().email, "pass1", "pass1");
        tap(signIn, R.id.sign_in_button);
        // Unticked terms give the first toast.
        assertEquals(signIn.getString(R.string._agree_with_terms), ShadowToast.getTextOfLatestToast());

        ((CheckBox) signIn.findViewById(R.id.sign_in_terms)).setChecked(true);
        // A mismatched confirm gives the mismatch toast, and a matching three-letter password
        // gives the too-short toast.
        type(signIn, R.id.sing_in_confirm, "pass2");
        tap(signIn, R.id.sign_in_button);
        assertEquals(signIn.getString(R.string._password_dont_match), ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.sing_in_password, "abc");
        type(signIn, R.id.sing_in_confirm, "abc");
        tap(signIn, R.id.sign_in_button);
        assertEquals(signIn.getString(R.string.to_short_password), ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.sing_in_password, "pass1");
        type(signIn, R.id.sing_in_confirm, "pass1");
        // Enter on the confirm field registers too
        signIn.findViewById(R.id.sing_in_confirm).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Every local check now passes, so the server's refusal is waited for.
        waitFor(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void promoCodeIsShownAndSentWithRegistration() throws Exception {
        String email = "promo" + System.nanoTime() + "@example.com";
        SignInActivity signIn = registerScreen(email, "pass1", "pass1");
        // The link opens a dialog. Confirming it shows the code on the screen, and registration
        // sends the code.
        tap(signIn, R.id.promocode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promocode_field)).setText("SPRING");
        dialog.findViewById(R.id.account_yes).performClick();
        assertEquals("SPRING", text(signIn, R.id.promocode_text));

        ((CheckBox) signIn.findViewById(R.id.sign_in_terms)).setChecked(true);
        tap(signIn, R.id.sign_in_button);
        // Waits for registration to finish before asking the server.
        startedBy(signIn);
        assertEquals("SPRING", server.findUser(email).promoCode);
    }

    @Test
    public void storedPromoCodeHidesTheLinkAndIsSent() throws Exception {
        // A code already in preferences hides the link and is sent instead.
        AppDelegate.getSharedPreferences(app).edit().putString("promoCode", "INSTALL").apply();
        String email = "install" + System.nanoTime() + "@example.com";
        SignInActivity signIn = registerScreen(email, "pass1", "pass1");
        assertEquals(View.GONE, signIn.findViewById(R.id.promocode).getVisibility());

        ((CheckBox) signIn.findViewById(R.id.sign_in_terms)).setChecked(true);
        tap(signIn, R.id.sign_in_button);
        startedBy(signIn);
        assertEquals("INSTALL", server.findUser(email).promoCode);
    }

    @Test
    public void forgotPasswordSendsTheRequest() throws Exception {
        RefundServer.User user = newUser();
        SignInActivity signIn = signInScreen();
        type(signIn, R.id.sing_in_email, user.email);
        tap(signIn, R.id.sign_in_forgot_password);
        // The typed email travels in the intent and fills the reset screen's field.
        Intent intent = startedBy(signIn);
        assertEquals(ForgotPassword.class.getName(), intent.getComponent().getClassName());

        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, intent).setup().get();
        assertEquals(user.email, text(forgot, R.id.forgot_email));
        tap(forgot, R.id.forgot_send);
        // A known email gives the sent message, and an unknown one gives the server's refusal.
        waitFor(() -> forgot.getString(R.string.forgot_password_sent).equals(ShadowToast.getTextOfLatestToast()));

        type(forgot, R.id.forgot_email, "nobody@example.com");
        tap(forgot, R.id.forgot_send);
        waitFor(() -> "No account has this email".equals(ShadowToast.getTextOfLatestToast()));

        // A five-character email is held back, so the reset screen gets no email extra.
        type(signIn, R.id.sing_in_email, "a@b.c");
        tap(signIn, R.id.sign_in_forgot_password);
        assertFalse("a short email is not passed on", startedBy(signIn).hasExtra("email"));
    }

    @Test
    public void termsOpenTheTermsAndConditions() throws Exception {
        SignInActivity signIn = signInScreen();
        tap(signIn, R.id.sign_in_register);
        // Switches to register mode, then taps the terms link.
        tap(signIn, R.id.sign_in_terms_tv);
        Intent intent = startedBy(signIn);
        assertEquals(FaqActivity.class.getName(), intent.getComponent().getClassName());

        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, intent).setup().get();
        // The FAQ screen opened this way shows the terms text.
        assertEquals(faq.getString(R.string.terms_and_conditions), text(faq, R.id.faq_text));
    }

    /**
     * Taps the button and answers the sign-in screen it asks for, as Google or Facebook would.
     */
    private static void signInWith(Activity signIn, int button, Intent answer) {
        tap(signIn, button);
        // Takes the request from the for-result list, then discards the next plain started
        // activity, so that startedBy afterwards reads what the sign-in itself starts.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).getNextStartedActivity();
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void googleSignInLogsInWithTheServerAuthCode() throws Exception {
        SignInActivity signIn = signInScreen();
        // The answer carries the email, an ID token and a fresh server auth code. An empty answer
        // gives the Google failure toast.
        signInWith(signIn, R.id.sign_in_button_google, new Intent().putExtra("email", "g@example.com")
                .putExtra("idToken", "id-token").putExtra("serverAuthCode", "auth-" + System.nanoTime()));
        assertEquals(MainActivity.class.getName(), startedBy(signIn).getComponent().getClassName());
        assertFalse(AppDelegate.getInstance().getToken(signIn).isEmpty());

        SignInActivity failed = signInScreen();
        signInWith(failed, R.id.sign_in_button_google, new Intent());
        assertEquals(failed.getString(R.string.fail_google_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookSignInLogsInAndAgainAtTheNextStart() throws Exception {
        SignInActivity signIn = signInScreen();
        signInWith(signIn, R.id.sign_in_button_facebook, new Intent().putExtra("token", "fb-" + System.nanoTime()));
        assertEquals(MainActivity.class.getName(), startedBy(signIn).getComponent().getClassName());

        // A new sign-in screen goes straight to MainActivity while Facebook still holds the token.
        SignInActivity next = signInScreen();
        assertEquals(MainActivity.class.getName(), startedBy(next).getComponent().getClassName());

        LoginManager.getInstance().logOut();
        SignInActivity refused = signInScreen();
        // After log-out, an empty token is sent and the server's refusal is shown.
        signInWith(refused, R.id.sign_in_button_facebook, new Intent().putExtra("token", ""));
        waitFor(() -> "Unknown social login".equals(ShadowToast.getTextOfLatestToast()));
    }
}
