/*
 * Exercises the chat screen after login: loading earlier operator messages, sending text,
 * receiving new messages through delayed polls, attaching a gallery image while the server is
 * down, and the expired-session and error paths. Two kinds of waiting are mixed. wait advances the
 * main looper's clock so delayed polls and image batches run. waitFor from the base class sleeps
 * real time until the server's answers reach the looper. Rows are read from the recycler's view
 * holders.
 */
package eu.pridevik.client;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stfalcon.chatkit.messages.MessageInput;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.SignInActivity;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.tools.AppDelegate;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    private static RecyclerView messages(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.messagesList);
    }

    /**
     * The content of a row; row 0 is the newest message.
     */
    private static View row(MainActivity main, int position) {
        // Each item view wraps the message view as its first child: a TextView for text and an
        // ImageView for the picked image.
        return ((ViewGroup) messages(main).findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    private static String text(MainActivity main, int position) {
        return ((TextView) row(main, position)).getText().toString();
    }

    /**
     * Runs the main-looper tasks due within the given time, without sleeping.
     */
    private static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void chatShowsSendsAndReceivesMessages() throws Exception {
        RefundServer.User user = newUser();
        server.postOperatorMessage(user, "Hello, how can I help?");
        MainActivity main = login(user);
        tap(main, R.id.main_chat);
        // The message posted before login is the only one loaded.
        waitFor(() -> messages(main).getAdapter().getItemCount() == 1);
        assertEquals("Hello, how can I help?", text(main, 0));

        MessageInput input = (MessageInput) main.findViewById(R.id.input);
        input.getInputEditText().setText("Where is my refund?");
        ((ViewGroup) input).getChildAt(2).performClick();
        // Clicking child 2 of the input sends the text, so the server then holds two epistles: the
        // operator's and this one.
        waitFor(() -> user.epistles.size() == 2);
        JsonObject sent = user.epistles.get(1).getAsJsonObject();
        // The server keeps the text Base64 encoded, and the MIME decoder turns it back into the
        // typed string. is_owner is true for the user's own message.
        assertEquals("Where is my refund?", new String(Base64.getMimeDecoder().decode(sent.get("epistle").getAsString())));
        assertTrue(sent.getAsJsonObject("client").get("is_owner").getAsBoolean());

        server.postOperatorMessage(user, "On its way");
        // Moves the looper clock 2.5 s forward so a pending poll can fetch the new operator
        // message.
        wait(Duration.ofMillis(2500));
        waitFor(() -> messages(main).getAdapter().getItemCount() == 3);
        assertEquals("On its way", text(main, 0));
        assertEquals("Where is my refund?", text(main, 1));
        // Operator messages sit at the start of the row and the user's own at the end.
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) row(main, 0).getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) row(main, 1).getLayoutParams()).gravity);

        // the image picked in the gallery shows here only; polls that fail meanwhile keep the list
        server.setDown(true);
        ((ViewGroup) input).getChildAt(0).performClick();
        // Clicking child 0 of the input opened a dialog, and its first item starts the pick
        // activity for a result, captured next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // Makes a real gallery entry holding the logo PNG bytes, so the returned Uri can be read
        // and decoded.
        Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream image = main.getContentResolver().openOutputStream(picked)) {
            image.write(Files.readAllBytes(Paths.get("src/main/res/drawable/logo_tf.png")));
        }
        // Answers the pick as the gallery would, with the new entry's Uri as the data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        wait(Duration.ofSeconds(5));
        // Five seconds of polls all failed, yet the list holds the three earlier messages plus the
        // image.
        assertEquals(4, messages(main).getAdapter().getItemCount());
        // Picasso hands on its decoded images in batches, 200 ms apart
        waitFor(() -> {
            // Each try advances the clock by one batch interval before checking the newest row.
            wait(Duration.ofMillis(200));
            return ((ImageView) row(main, 0)).getDrawable() instanceof BitmapDrawable;
        });

        // the answer to a message sent just before leaving the chat starts no polls
        server.setDown(false);
        input.getInputEditText().setText("Thanks");
        // Holding the server back makes the tap on the trip item leave the chat before the answer
        // to the send arrives.
        beforeTheAnswer(() -> {
            ((ViewGroup) input).getChildAt(2).performClick();
            tap(main, R.id.main_trip);
        });
        // Both sent texts are now stored. The short real sleep lets the answer reach the main
        // looper, and the 2.5 s of looper time would run any poll it had started. Nothing is
        // asserted after this: the test fails only if those tasks throw.
        waitFor(() -> user.epistles.size() == 4);
        Thread.sleep(200);
        wait(Duration.ofMillis(2500));
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        MainActivity main = login(newUser());
        // Logging the token out on the server makes the next chat request fail as a stale session.
        ApiClient.getClient().logout(AppDelegate.getInstance().getToken(main)).execute();
        tap(main, R.id.main_chat);
        assertEquals(SignInActivity.class.getName(), startedBy(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        // The stored token is cleared to the empty string.
        assertEquals("", AppDelegate.getInstance().getToken(main));
    }

    @Test
    public void failedFirstLoadShowsTheError() throws Exception {
        MainActivity main = login(newUser());
        // The server is down before the chat's first load, so the error view appears. The server
        // is brought up again afterwards.
        server.setDown(true);
        tap(main, R.id.main_chat);
        waitFor(() -> main.findViewById(R.id.tvError).getVisibility() == View.VISIBLE);
        server.setDown(false);
    }
}
