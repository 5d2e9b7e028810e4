/*
 * A bound and started foreground service that polls the chat API for one thread and announces new
 * operator messages. onStartCommand drops any pending poll and any in-flight call, then sends a
 * request; each reply, and each failure not caused by cancellation, schedules the next request
 * CHAT_DELAY later, so a single chain of polls runs. The active thread id, the last operator
 * message count and a first-fetch flag live in SharedPreferences and survive restarts. When the
 * count grows after the first fetch, the service updates AppDelegate, calls the listeners
 * registered through LocalBinder and shows a notification.
 */
package eu.pridevik.client.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.ChatList;
import eu.pridevik.client.interfaces.ChatMessageListener;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.NotificationUtils;
import eu.pridevik.client.tools.Utils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Service that periodically polls the server for chat messages
 * from the operator and notifies registered listeners.
 */
public class ChatService extends Service
{
	public static final String TAG = ChatService.class.getSimpleName();
	/**
	 * Milliseconds passed to Handler.postDelayed, so polls start 30 seconds after the previous one
	 * finishes, not on a fixed clock.
	 */
	public static final Long CHAT_DELAY = 30000L;

	/**
	 * One binder serves every client; getService() hands back this instance directly, which is how
	 * clients reach registerChatListener.
	 */
	private final IBinder mBinder = new LocalBinder();
	SharedPreferences sp;
	Handler handler;
	Runnable runnable;
	/**
	 * Empty until a response supplies a thread id; getChatList treats an empty argument as a
	 * request to find the thread first.
	 */
	String mActiveThread;
	/**
	 * Holds the latest request so onStartCommand and onDestroy can cancel it.
	 */
	Call<ChatList> chatListCall;
	ArrayList<ChatMessageListener> chatMessageListeners = new ArrayList<>();

	public class LocalBinder extends Binder
	{
		public ChatService getService()
		{
			return ChatService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.d(TAG, "onCreate");
		// The foreground notification lasts only until the first reply or failure, because both
		// callbacks call stopForeground(true).
		showForegroundNotification();
		sp = getSharedPreferences("tax_free_app_key", MODE_PRIVATE);
		mActiveThread = sp.getString("pref_active_thread", "");
		handler = new Handler();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		Log.d(TAG, "onStartCommand");
		// Without this cleanup, each repeated start would add another parallel polling loop.
		handler.removeCallbacks(runnable);
		if (chatListCall != null)
		{
			chatListCall.cancel();
		}
		getChatList(mActiveThread);
		// START_STICKY lets the system recreate the service; onCreate then reloads the thread id
		// from preferences.
		return START_STICKY;
	}

	private void showForegroundNotification()
	{
		String channelId = getPackageName() + "foreground_channel";

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
				channelId);

		builder.setSmallIcon(android.R.drawable.ic_menu_send)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getText(R.string.chat))
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
						new Intent(getApplicationContext(), MainActivity.class), 0));

		Log.d(TAG, "show foreground notify");
		startForeground(112226, builder.build());
	}

	/**
	 * mActiveThread is read when the runnable fires, not when it is scheduled, so a thread id
	 * found meanwhile is used.
	 */
	public void getChatList()
	{
		handler.postDelayed(runnable = new Runnable()
		{
			@Override
			public void run()
			{
				getChatList(mActiveThread);
			}
		}, CHAT_DELAY);
	}

	public void getChatList(final String activeThread)
	{
		// The token is fetched anew on each request rather than cached in the service.
		chatListCall = ApiClient.getClient().getChatList(AppDelegate.getInstance().getToken(this), activeThread);

		chatListCall.enqueue(new Callback<ChatList>()
		{
			@Override
			public void onResponse(Call<ChatList> call, Response<ChatList> response)
			{
				stopForeground(true);
				ChatList chatList = response.body();
				if (chatList != null && chatList.getData() != null)
				{
					ArrayList<ChatList.Data.Thread> threads = chatList.getData().getThreads();
					if (threads != null && threads.size() > 0)
					{
						// Only the first thread returned is followed.
						mActiveThread = threads.get(0).getId();
						sp.edit().putString("pref_active_thread", mActiveThread).apply();
						// When the request was sent without a thread id, the id just stored is
						// requested again at once and no messages are counted, so the baseline
						// comes from the real thread.
						if (activeThread.isEmpty())
						{
							getChatList(mActiveThread);
							return;
						}
						// Defaults to 0 when no count has been stored yet.
						int oldMessageCount = sp.getInt("pref_chat_message_count", 0);
						ArrayList<ChatList.Data.Thread.Epistle> operatorMessages = new ArrayList<>();

						for (ChatList.Data.Thread.Epistle epistle : threads.get(0).getEpistles())
						{
							// Any message whose client is not the owner counts as an operator
							// message.
							if (!epistle.getClient().isOwner())
							{
								operatorMessages.add(epistle);
							}
						}

						boolean isGetMessagesFirstTime = sp.getBoolean("is_get_messages_first_time", true);
						// The flag is cleared on the first pass that reaches here, so that pass
						// only records a baseline and never notifies.
						sp.edit().putBoolean("is_get_messages_first_time", false).apply();

						int operatorsMessagesCount = operatorMessages.size();
						Log.d(TAG, "operatorsMessagesCount " + operatorsMessagesCount + " oldMessageCount " + oldMessageCount + " isGetMessagesFirstTime " + isGetMessagesFirstTime);
						// Stored even when the count falls, so a later rise is measured from the
						// lower value.
						sp.edit().putInt("pref_chat_message_count", operatorsMessagesCount).apply();

						//show notification only if we got messages after refresh
						//and that's not when we refresh the app
						if (operatorsMessagesCount > oldMessageCount &&
								!isGetMessagesFirstTime)
						{
							// Example: stored 3, now 5, not the first fetch, so 2 goes to
							// AppDelegate and the listeners, and the notification shows the last
							// operator message after Utils.decodeBase64.
							AppDelegate.getInstance().setNotificationCount(operatorsMessagesCount - oldMessageCount);
							//notify all listeners
							notifyListeners(operatorsMessagesCount - oldMessageCount);

							NotificationUtils.showChatNotification(
									ChatService.this,
									Utils.decodeBase64(operatorMessages.get(operatorsMessagesCount - 1).getEpistle()));
						}
					}
				}
				// Also reached for an empty body or an empty thread list, so polling continues
				// after those.
				getChatList();
			}

			@Override
			public void onFailure(final Call<ChatList> call, Throwable t)
			{
				stopForeground(true);
				// A cancelled call is not rescheduled, because the code that cancels it either
				// starts its own request or is shutting down.
				if (!call.isCanceled())
				{
					getChatList();
				}

				//log json parsing problems
				if (t instanceof IllegalStateException
						|| t instanceof JsonSyntaxException)
				{
					Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
				}
			}
		});
	}

	public void notifyListeners(int notificationCount)
	{
		for (ChatMessageListener listener : chatMessageListeners)
		{
			listener.messageReceived(notificationCount);
		}
	}

	public void registerChatListener(ChatMessageListener chatMessageListener)
	{
		chatMessageListeners.add(chatMessageListener);
	}

	public void unRegisterChatListener(ChatMessageListener chatMessageListener)
	{
		chatMessageListeners.remove(chatMessageListener);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the poll chain so that no callback reschedules after destruction.
		handler.removeCallbacks(runnable);
		if (chatListCall != null)
		{
			chatListCall.cancel();
		}
	}
}
