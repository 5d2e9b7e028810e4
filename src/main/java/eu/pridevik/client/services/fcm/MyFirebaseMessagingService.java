/*
 * Receives Firebase Cloud Messaging messages. For a data payload it reads view, subview and id
 * from the JSON in the "custom" entry, then posts a notification with the "message" text unless
 * view is 2. A notification payload is only logged. sendNotification opens MainActivity with the
 * three values as extras and sets priority and sound from AppDelegate.isActivity().
 */
package eu.pridevik.client.services.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.tools.AppDelegate;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

	private static final String TAG = "MyFirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(TAG, "Remote data: " + remoteMessage.getData().toString());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0)
		{
			// -1 stays only when "custom" cannot be parsed; a parsed object sets all three.
			int view = -1;
			int subview = -1;
			int id = -1;
			Log.d(TAG, "Message data payload: " + remoteMessage.getData());

			// Any exception leaves the defaults, so a bad "custom" value never stops the "message"
			// text from being shown.
			try
			{

				JSONObject json = new JSONObject(remoteMessage.getData().get("custom"));
				// optInt returns 0 for an absent or non-numeric key, so a parsed object without
				// "view" gives 0, not -1.
				view = json.optInt("view");
				subview = json.optInt("subview");
				id = json.optInt("id");
			}
			catch (Exception e)
			{
				//do nothing
			}


			// Both conditions must hold: view 2 suppresses the notification, and so does a missing
			// "message" entry.
			if (view != 2 && remoteMessage.getData().get("message") != null)
				sendNotification(remoteMessage.getData().get("message"), view, subview, id);
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null)
		{
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			Log.d(TAG, "Message Notification Body Localized: " + remoteMessage.getNotification().getBodyLocalizationKey());
			Log.d(TAG, "Message Notification Click Action: " + remoteMessage.getNotification().getClickAction());
			Log.d(TAG, "Message Notification Title: " + remoteMessage.getNotification().getTitle());
			Log.d(TAG, "Message Notification Tag: " + remoteMessage.getNotification().getTag());
			Log.d(TAG, "Message Notification Link: " + remoteMessage.getNotification().getLink());
		}


	}

	private void sendNotification(String fcmMessage, int view, int subview, int id)
	{
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP reuses a MainActivity already in the task and closes the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("view", view);
		intent.putExtra("subview", subview);
		intent.putExtra("id", id);
		// With a fixed request code, FLAG_UPDATE_CURRENT puts the newest extras into the shared
		// PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.logo_tf)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(fcmMessage)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(fcmMessage))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		// Below Jelly Bean no priority is set, and the notification keeps the default notification
		// sound set at the start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// State 0 uses all defaults at high priority, 1 plays sound only at low priority, and
			// 2 uses the alarm tone at minimum priority. Any other value keeps the builder's
			// defaults.
			if (AppDelegate.getInstance().isActivity() == 0)
			{

				notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
			}
			else if (AppDelegate.getInstance().isActivity() == 1)
			{
				defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				notificationBuilder.setPriority(Notification.PRIORITY_LOW);
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}
			else if (AppDelegate.getInstance().isActivity() == 2)
			{
				defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				notificationBuilder.setPriority(Notification.PRIORITY_MIN);
			}
		}

		notificationBuilder.setSound(defaultSoundUri);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Fixed id 0, so each message replaces the one before it instead of stacking.
		notificationManager.notify(0, notificationBuilder.build());
	}
}
