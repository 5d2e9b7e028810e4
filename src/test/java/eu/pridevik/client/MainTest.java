/*
 * Covers the main screen's bottom bar, log-out, and the chat badge and notifications driven by
 * ChatService polls. The badge test calls the service's onStartCommand directly and then moves the
 * main looper's clock by ChatService.CHAT_DELAY at each step, so one scheduled poll can run per
 * step. The stored token is swapped out and back to make a single answer fail.
 */
package eu.pridevik.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.SignInActivity;
import eu.pridevik.client.fragments.CardsFragment;
import eu.pridevik.client.fragments.ChatFragment;
import eu.pridevik.client.fragments.DetailsFragment;
import eu.pridevik.client.fragments.HistoryFragment;
import eu.pridevik.client.fragments.WalletFragment;
import eu.pridevik.client.fragments.WeChatFragment;
import eu.pridevik.client.services.ChatService;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.NotificationUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    @Test
    public void barShowsEveryScreenAndLogOutEndsTheSession() throws Exception {
        MainActivity main = login(newUser());
        // The two arrays pair up by index: tapping items[i] must show screens[i], ending back on
        // the trip details.
        int[] items = {R.id.main_history, R.id.main_wallet, R.id.main_cards, R.id.main_chat, R.id.main_wechat, R.id.main_trip};
        Class<?>[] screens = {HistoryFragment.class, WalletFragment.class, CardsFragment.class, ChatFragment.class,
                WeChatFragment.class, DetailsFragment.class};
        for (int i = 0; i < items.length; i++) {
            tap(main, items[i]);
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
        }

        // Read before log-out, since log-out empties the stored token and the server check at the
        // end needs the old value.
        String token = AppDelegate.getInstance().getToken(main);
        tap(main, R.id.main_logout);
        assertEquals(SignInActivity.class.getName(), startedBy(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", AppDelegate.getInstance().getToken(main));
        // Waits for the server to drop the session, which may come after the switch to sign-in.
        waitFor(() -> !server.hasSession(token));
    }

    @Test
    public void operatorMessagesRaiseTheBadgeAndTheNotification() throws Exception {
        RefundServer.User user = newUser();
        server.postOperatorMessage(user, "Welcome");
        MainActivity main = login(user);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        TextView badge = (TextView) main.findViewById(R.id.main_chat_badge);
        // ChatService is in the foreground until its first answer
        assertEquals(main.getText(R.string.chat), shadowOf(notifications.getNotification(112226)).getContentText());

        // an answer with an error (here a stale session) still leaves the next poll due
        String token = AppDelegate.getInstance().getToken(main);
        // A token the server does not know makes the next answer an error. Notification 112226
        // going away shows that this answer was handled.
        AppDelegate.getInstance().setToken(main, "stale");
        chatService.onStartCommand(null, 0, 1);
        waitFor(() -> notifications.getNotification(112226) == null);
        // The real token is put back so the following poll succeeds.
        AppDelegate.getInstance().setToken(main, token);
        // no thread known: the first answer gives it, the second is counted but raises nothing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatService.CHAT_DELAY));
        // After one more poll interval, the thread id and a message count of 1 are both in
        // preferences.
        waitFor(() -> user.threadId.equals(AppDelegate.getSharedPreferences(main).getString("pref_active_thread", ""))
                && AppDelegate.getSharedPreferences(main).getInt("pref_chat_message_count", 0) == 1);
        // Messages counted on that first answer raise neither the notification nor the badge.
        assertNull(notifications.getNotification(NotificationUtils.CHAT_NOTIFICATION_ID));
        assertEquals(View.GONE, badge.getVisibility());

        server.postOperatorMessage(user, "Your refund is ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatService.CHAT_DELAY));
        // A message arriving once the thread is known shows the badge with "1", and a notification
        // with its text that opens MainActivity.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        Notification notification = notifications.getNotification(NotificationUtils.CHAT_NOTIFICATION_ID);
        assertEquals("Your refund is ready", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        tap(main, R.id.main_chat);
        // Opening the chat hides the badge at once, without a further poll.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
