/*
 * Shows one chat thread and keeps it current by polling the server every CHAT_RATE milliseconds
 * through a main-thread Handler. onStart requests the thread list with the stored thread id. A
 * reply to an empty id saves the first thread's id and asks again at once with it. Each later
 * successful reply rebuilds the whole message list and schedules the next poll. The count of
 * messages from non-owners is compared across polls to raise the activity's unread badge while the
 * user is scrolled away from position 0. Sending stops polling, posts Base64-encoded text and
 * resumes polling from its callbacks, while onStop removes pending runnables and cancels the list
 * request.
 */
package eu.pridevik.client.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.ChatList;
import eu.pridevik.client.api.model.request.Epistle;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.model.Message;
import eu.pridevik.client.model.UserChat;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.MessagesFixtures;
import eu.pridevik.client.tools.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the ChatKit input listener for send and attach, and as the adapter's load-more listener.
 */
public class ChatFragment extends Fragment implements MessageInput.InputListener, MessageInput.AttachmentsListener,
        MessagesListAdapter.OnLoadMoreListener {

    public static final String TAG = "ChatFragment";
    /**
     * Tags the gallery pick so onActivityResult can recognise its result.
     */
    public static final int GET_IMAGE_REQUEST_CODE = 234;
    /**
     * onLoadMore asks for more only while the adapter holds fewer than this many items.
     */
    private static final int TOTAL_MESSAGES_COUNT = 100;
    /**
     * Delay in milliseconds used both between polls and before the delayed badge reset.
     */
    private static final int CHAT_RATE = 2500;

    /**
     * The adapter treats messages whose user id equals this as outgoing; owner messages and
     * onSubmit messages both use "0".
     */
    protected final String senderId;
    protected ImageLoader imageLoader;
    /**
     * Created on the main thread in onCreateView, so every posted runnable runs on the UI thread.
     */
    Handler handler;
    /**
     * Replaced on each scheduling, so removeCallbacks only removes the most recently posted poll.
     */
    Runnable runnable;
    Runnable runnableRemoveBadge;
    /**
     * The latest list request; sendMessage and onStop cancel it.
     */
    Call<ChatList> chatListCall;
    MainActivity mainActivity;
    SharedPreferences sp;
    String mActiveThread;
    /**
     * True until the first successful load after each onStart; it decides whether the progress bar
     * and error view are used and stops the first load from raising the badge.
     */
    boolean isFirstTime;
    /**
     * Non-owner message count from the previous poll; the scroll listener instead sets it to the
     * adapter's total item count.
     */
    int lastMessageCount;
    /**
     * Running unread total pushed to the badge.
     */
    int newMessageCount;
    LinearLayoutManager linearLayoutManager;
    TextView tvError;
    ProgressBar progressBar;
    private MessagesList messagesList;
    protected MessagesListAdapter<Message> messagesAdapter;
    private Date lastLoadedDate;

    /**
     * Fragments are recreated through the public no-argument constructor, so initial state is set
     * here, not in newInstance.
     */
    public ChatFragment() {
        this.senderId = "0";
        isFirstTime = true;
        lastMessageCount = 0;
        newMessageCount = 0;
    }

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                Log.d(TAG, "loadImage " + url);

                Log.d(TAG, "imageview " + " " + imageView.getVisibility() + " imageview  height " + imageView.getMeasuredHeight() + " imageview  height " + imageView.getMeasuredHeight());

                Uri imageUri;

                imageUri = Uri.parse(url);
                File file = new File(url);
                if (file.exists()) {
                    // The authority string must match a provider declared for the app, or
                    // getUriForFile throws IllegalArgumentException.
                    imageUri = FileProvider.getUriForFile(getActivity(),
                            getString(R.string.file_provider_authority),
                            file);
                }

                Picasso picasso = Picasso.with(mainActivity);
                picasso.setLoggingEnabled(true);
                picasso.load(imageUri).into(imageView);
            }
        };

        // Must run after imageLoader is set, because initAdapter passes it to the adapter.
        initView(view);

        handler = new Handler();
        // The thread id stored here lets onStart skip the thread-lookup request.
        sp = mainActivity.getSharedPreferences("tax_free_app_key", Context.MODE_PRIVATE);
        // An empty default means no thread is known yet; getChatList then resolves one from the
        // server.
        mActiveThread = sp.getString("pref_active_thread", "");

        // Opening the chat clears the unread badge.
        AppDelegate.getInstance().setNotificationCount(0);
        mainActivity.updateNotificationCounter();

        return view;
    }

    /**
     * Fetches the thread list for the given id, renders the first thread, and on success or
     * network failure chains the next poll.
     */
    public void getChatList(final String activeThread) {
        if (isFirstTime) {
            // Only the first load hides the list behind the progress bar, so later polls do not
            // flash.
            toggleProgressBar(true);
        }

        chatListCall = ApiClient.getClient().getChatList(AppDelegate.getInstance().getToken(mainActivity), activeThread);
        chatListCall.enqueue(new Callback<ChatList>() {
            @Override
            public void onResponse(Call<ChatList> call, Response<ChatList> response) {
                // Retrofit gives a null body for non-2xx responses, which falls through to the
                // generic toast.
                ChatList chatListAnswer = response.body();

                if (chatListAnswer != null && chatListAnswer.getData() != null && chatListAnswer.isSuccess()) {
                    ArrayList<ChatList.Data.Thread> threads = chatListAnswer.getData().getThreads();
                    // Returning here schedules no further poll, so polling stays stopped until the
                    // next onStart or send.
                    if (threads == null || threads.size() <= 0) {
                        return;
                    }

                    // The first thread is always the one shown, and its id is saved for the next
                    // start.
                    mActiveThread = threads.get(0).getId();
                    sp.edit().putString("pref_active_thread", mActiveThread).apply();

                    // With no id given, the call repeats at once with the resolved id rather than
                    // waiting CHAT_RATE.
                    if (activeThread.isEmpty()) {
                        getChatList(mActiveThread);
                        return;
                    }

                    showError(false);
                    toggleProgressBar(false);

                    ArrayList<ChatList.Data.Thread.Epistle> epistles = threads.get(0).getEpistles();

                    ArrayList<Message> messageArrayList = new ArrayList<>();
                    // Digits are literals in SimpleDateFormat, so the text must carry ".000000"
                    // after the seconds; other text throws ParseException and the message takes
                    // the current time.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000");
                    int currentMessageCount = 0;

                    for (ChatList.Data.Thread.Epistle epistle : epistles) {
                        // Messages written by the owner are shown as the local user ("0")
                        String id = "0";
                        // Only non-owner messages keep the sender's id and add to the count used
                        // for the badge.
                        if (!epistle.getClient().isOwner()) {
                            id = epistle.getClient().getId();
                            currentMessageCount++;
                        }

                        Date date = null;
                        try {
                            date = simpleDateFormat.parse(epistle.getCreated().getDate());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        if (date == null) {
                            date = new Date();
                        }

                        UserChat userChat = new UserChat(id, epistle.getClient().getClientName(), null, true);
                        // The body is Base64-decoded, matching the encodeBase64 in sendMessage.
                        Message message = new Message(epistle.getId(), userChat, Utils.decodeBase64(epistle.getEpistle()), date);
                        messageArrayList.add(message);
                    }

                    // Every poll replaces the whole list instead of merging, so optimistic
                    // messages from onSubmit or addImage are removed by the server's copy.
                    messagesAdapter.clear();
                    messagesAdapter.notifyDataSetChanged();

                    messagesAdapter.addToEnd(messageArrayList, true);
                    // Position 0 is where addToStart places the newest message, so any other value
                    // means the user has scrolled away from it.
                    int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                    if (!isFirstTime) {
                        // Example: lastMessageCount 5, a poll returns 8 non-owner messages and the
                        // user is scrolled up, so newMessageCount grows by 3 and the badge shows
                        // it; at position 0 no badge is raised, but the count still becomes 8.
                        if (currentMessageCount > lastMessageCount && firstPos != 0) {
                            newMessageCount += (currentMessageCount - lastMessageCount);
                            AppDelegate.getInstance().setNotificationCount(newMessageCount);
                            mainActivity.updateNotificationCounter();
                        }
                    }
                    lastMessageCount = currentMessageCount;
                    isFirstTime = false;

                    // The next poll is scheduled only after this reply is handled, CHAT_RATE ms
                    // later.
                    getChatList();
                } else if (chatListAnswer != null && chatListAnswer.getStatus() == 1) {
                    // Error code 2 is handled as an expired session and logs the user out; neither
                    // error branch schedules another poll.
                    if (chatListAnswer.getError().getCode() == 2) {
                        mainActivity.myToast(getString(R.string.session_expired));
                        mainActivity.logoutClearData();
                    } else {
                        Toast.makeText(mainActivity, R.string.something_going_wrong, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (chatListAnswer != null) {
                        Toast.makeText(mainActivity, R.string.something_going_wrong, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mainActivity, R.string.something_going_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ChatList> call, Throwable t) {
                // Calls cancelled by sendMessage or onStop are ignored, because those paths
                // restart or stop polling themselves.
                if (!call.isCanceled()) {
                    if (t instanceof IllegalStateException ||
                            t instanceof JsonSyntaxException) {
                        // Parse errors are logged with the last JSON that LoggingInterceptor
                        // captured.
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    }

                    toggleProgressBar(false);
                    // Network failures retry after CHAT_RATE; the error view appears only if
                    // nothing has loaded since onStart.
                    getChatList();
                    Log.d(TAG, "isFirstTime " + isFirstTime);
                    if (isFirstTime) {
                        showError(true);
                    }
                }
            }
        });
    }

    /**
     * Builds an alert from the HTTP code and reason plus the body serialized back to JSON by Gson.
     */
    public void showErrorFromServer(Response response, ChatList chatList) {
        Gson gson = new Gson();
        String chatListStr = gson.toJson(chatList);
        String errorMessage = response.code() + " " + response.message() + chatListStr;

        SimpleAlertDialog simpleAlertDialog = SimpleAlertDialog.newInstance("Error from server: ", errorMessage);
        simpleAlertDialog.show(getFragmentManager(), SimpleAlertDialog.class.getSimpleName());
    }

    /**
     * Posts a delayed badge reset; the field is overwritten on each call, so onStop removes only
     * the latest.
     */
    public void removeNotificationCountHandler() {
        Log.d(TAG, "removeNotificationCountHandler ");
        runnableRemoveBadge = new Runnable() {
            @Override
            public void run() {
                AppDelegate.getInstance().setNotificationCount(0);
                mainActivity.updateNotificationCounter();
            }
        };

        handler.postDelayed(runnableRemoveBadge, CHAT_RATE);
    }

    /**
     * Schedules one poll for whatever thread id is current when it runs, not when it was posted.
     */
    public void getChatList() {
        runnable = new Runnable() {
            @Override
            public void run() {
                getChatList(mActiveThread);
            }
        };

        handler.postDelayed(runnable, CHAT_RATE);
    }

    public void sendMessage(String message) {
        // Stops the pending poll and the in-flight request so a poll response cannot be handled at
        // the same time as the send; both send callbacks restart polling, even on cancel, unless the
        // screen has stopped meanwhile.
        handler.removeCallbacks(runnable);
        if (chatListCall != null) {
            chatListCall.cancel();
        }
        // The text is Base64-encoded; mActiveThread is whatever the last list reply stored.
        final Epistle epistleObj = new Epistle(Utils.encodeBase64(message), mActiveThread);

        ApiClient.getClient().sendMessage(AppDelegate.getInstance().getToken(mainActivity), epistleObj).enqueue(
                new Callback<ChatList>() {
                    @Override
                    public void onResponse(Call<ChatList> call, Response<ChatList> response) {
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            getChatList();
                        }
                        ChatList chatList = response.body();
                        // A failed send only shows a toast; the optimistic message stays until the
                        // next poll rebuilds the list.
                        if (chatList == null || chatList.getData() == null || !chatList.isSuccess()) {
                            Toast.makeText(mainActivity, "Can't send message. Something going wrong.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ChatList> call, Throwable t) {
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            getChatList();
                        }
                        // A cancelled send skips the dialog, but the lines above have already
                        // resumed polling.
                        if (!call.isCanceled()) {
                            if (t instanceof IllegalStateException ||
                                    t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }

                            // show can throw IllegalStateException once the activity has saved its
                            // state, so the dialog is dropped in that case.
                            try {
                                SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                                        .show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Resetting this brings back the progress bar and first-load error handling on each return
        // to the screen.
        isFirstTime = true;

        getChatList(mActiveThread);
    }

    /**
     * The list shares its space with the progress bar, so one is hidden whenever the other shows.
     */
    public void toggleProgressBar(boolean flag) {
        if (flag) {
            messagesList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            messagesList.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Works the same way as toggleProgressBar, but swaps the list with the error text instead of
     * the progress bar.
     */
    public void showError(boolean flag) {
        if (flag) {
            messagesList.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
        } else {
            messagesList.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the views, then creates the adapter, which also sets linearLayoutManager used by the
     * scroll listener and by each poll.
     */
    public void initView(View view) {
        messagesList = view.findViewById(R.id.messagesList);
        progressBar = view.findViewById(R.id.progressBar);
        tvError = view.findViewById(R.id.tvError);

        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstPos = linearLayoutManager.findFirstVisibleItemPosition();
                // Reaching the newest message after a load clears unread state; lastMessageCount
                // then counts owner messages too.
                if (lastMessageCount > 0 && firstPos == 0) {
                    newMessageCount = 0;
                    lastMessageCount = messagesAdapter.getItemCount();
                    AppDelegate.getInstance().setNotificationCount(0);
                    mainActivity.updateNotificationCounter();
                }
            }
        });

        this.initAdapter();

        MessageInput input = view.findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);

        // Tapping the input or typing counts as reading, so both clear the badge.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDelegate.getInstance().setNotificationCount(0);
                mainActivity.updateNotificationCounter();
            }
        });

        input.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                AppDelegate.getInstance().setNotificationCount(0);
                mainActivity.updateNotificationCounter();
            }
        });

    }

    @Override
    public void onAddAttachments() {
        Log.d(TAG, "onAddAttachments");

        // Only index 0 exists, so the click handler acts on that item alone.
        final String[] items = {"Add image"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, GET_IMAGE_REQUEST_CODE);
                }
            }

        }).show();
    }

    /**
     * Shows a picked image as a local message after 5000 ms; it is not sent to the server, so the
     * next successful poll's clear removes it.
     */
    public void addImage(String imagePath) {
        Log.d(TAG, "addImage " + imagePath);
        final Message message = new Message(MessagesFixtures.getRandomId(), MessagesFixtures.getUser(), null);
        message.setImage(new Message.Image(imagePath));

        // A new Handler rather than the field, so onStop does not cancel this post.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                messagesAdapter.addToStart(message, true);
            }
        }, 5000);
    }

    @Override
    public void onActivityResult(final int requestCode, int result, Intent imageIntent) {
        super.onActivityResult(requestCode, result, imageIntent);
        Log.d(TAG, "onActivityResult " + requestCode);

        switch (requestCode) {
            case GET_IMAGE_REQUEST_CODE:
                if (result == Activity.RESULT_OK) {
                    // The picker returns a content URI; its string is not an existing file path,
                    // so the image loader parses it as a URI.
                    Uri data = imageIntent.getData();
                    if (data != null) {
                        addImage(data.toString());
                    }
                }
                break;
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        Log.d(TAG, "onSubmit");
        UserChat userChat = new UserChat("0", "", null, true);
        final Message message = new Message(String.valueOf(System.currentTimeMillis()), userChat, input.toString());
        messagesAdapter.addToStart(message, true);

        sendMessage(input.toString());

        return true;
    }

    private void initAdapter() {
        messagesAdapter = new MessagesListAdapter<>(senderId, imageLoader);

        messagesAdapter.setLoadMoreListener(this);
        // Avatar clicks are registered but do nothing.
        messagesAdapter.registerViewClickListener(R.id.messageUserAvatar, new MessagesListAdapter.OnMessageViewClickListener<Message>() {
            @Override
            public void onMessageViewClick(View view, Message data) {
            }
        });

        messagesList.setAdapter(messagesAdapter);
        // MessagesList supplies its own layout manager; a null result is only logged.
        linearLayoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        if (linearLayoutManager == null) {
            Log.d(TAG, "linearLayoutManager null");
        } else {
            Log.d(TAG, "linearLayoutManager not  null");
        }

    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Log.d(TAG, "onLoadMore");
        if (totalItemsCount < TOTAL_MESSAGES_COUNT) {
            loadMessages();
        }
    }

    protected void loadMessages() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, otherwise the cast throws ClassCastException.
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mainActivity = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(runnableRemoveBadge);

        if (chatListCall != null) {
            chatListCall.cancel();
        }
    }

}
