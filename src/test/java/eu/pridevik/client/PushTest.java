/*
 * Feeds data messages straight to the Firebase messaging service and checks the notification it
 * posts under id 0. That notification has the message as its text, high priority, and a content
 * intent opening MainActivity with the view, subview and id from the custom JSON.
 */
package eu.pridevik.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.services.fcm.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own service and notification
     * shadow.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * A null message leaves the key out of the data, while custom is always sent.
     */
    private void push(String message, String custom) {
        Map<String, String> data = new HashMap<>();
        if (message != null) {
            data.put("message", message);
        }
        data.put("custom", custom);
        service.onMessageReceived(new RemoteMessage(data, null));
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheView() {
        // the notification replaces the one before, and opens the view of the newer push
        push("Your receipt is checked", "{\"view\":3,\"subview\":1,\"id\":5}");
        push("Your refund is paid", "{\"view\":1,\"subview\":3,\"id\":7}");
        // Only the second push's values are expected: view 1, subview 3 and id 7, not 3, 1 and 5.
        Notification notification = notifications.getNotification(0);
        assertEquals("Your refund is paid", shadowOf(notification).getContentText());
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("view", 0));
        assertEquals(3, intent.getIntExtra("subview", 0));
        assertEquals(7, intent.getIntExtra("id", 0));
    }

    @Test
    public void viewTwoOrNoMessageShowsNone() {
        // A push for view 2 and a push without a message both leave id 0 empty.
        push("Silent", "{\"view\":2}");
        push(null, "{\"view\":1}");
        assertNull(notifications.getNotification(0));
    }
}
