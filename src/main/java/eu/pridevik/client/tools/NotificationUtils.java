/*
 * Posts the chat notification under one fixed id, so the system keeps at most one notification for
 * this id.
 */
package eu.pridevik.client.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;

public final class NotificationUtils {
    public static final int CHAT_NOTIFICATION_ID = 1;

    /**
     * Shows an operator's chat message; a tap opens MainActivity. A newer message replaces it.
     */
    public static void showChatNotification(Context context, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call and
        // only updates its intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id is the package name directly followed by "chat_channel"; on Android 8 and
        // later the notification is posted to the channel with that id. Auto-cancel removes the
        // notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName() + "chat_channel")
                .setSmallIcon(R.drawable.logo_tf)
                .setContentTitle(context.getString(R.string.chat))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing CHAT_NOTIFICATION_ID is what makes a newer message replace the one already
        // shown.
        manager.notify(CHAT_NOTIFICATION_ID, builder.build());
    }
}
