/*
 * Hosts the signed-in screens in one container and switches them from a bar of buttons through
 * navigateToFragment. onCreate starts and binds ChatService, whose listener refreshes the unread
 * badge. It also fires four API loads whose results go into the AppDelegate singleton; the trip
 * screen appears only after the countries and then the current trip arrive. Every request uses the
 * inner Answer callback, which dismisses the progress dialog and reports errors, and each callback
 * refreshes the shown fragment only when it is the matching type. Fragments call back in through
 * AppInterface and the public load, dialog and gallery methods.
 */
package eu.pridevik.client.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import eu.pridevik.client.R;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.GetCardsWrapper;
import eu.pridevik.client.api.model.answers.GetCountriesWrapper;
import eu.pridevik.client.api.model.answers.GetCurrentTripWrapper;
import eu.pridevik.client.api.model.answers.GetDeclarationsWrapper;
import eu.pridevik.client.api.model.answers.GetTripReceiptsWrapper;
import eu.pridevik.client.api.model.answers.GetUserWrapper;
import eu.pridevik.client.api.model.answers.GetVatFormsWrapper;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.fragments.CardsFragment;
import eu.pridevik.client.fragments.ChatFragment;
import eu.pridevik.client.fragments.CountryFragment;
import eu.pridevik.client.fragments.DetailsFragment;
import eu.pridevik.client.fragments.HistoryFragment;
import eu.pridevik.client.fragments.WalletFragment;
import eu.pridevik.client.fragments.WeChatFragment;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.interfaces.AppInterface;
import eu.pridevik.client.interfaces.ChatMessageListener;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.services.ChatService;
import eu.pridevik.client.tools.AppDelegate;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screens of a signed-in user under one navigation bar. It loads what they read, runs
 * ChatService for the unread badge and signs out.
 */
public class MainActivity extends AppCompatActivity implements AppInterface, View.OnClickListener {
    public static final String TAG = "MainActivity";
    /**
     * These request codes tell onActivityResult whether a gallery pick adds a WeChat image or
     * replaces one.
     */
    private static final int REQUEST_ADD_WECHAT = 11;
    private static final int REQUEST_EDIT_WECHAT = 12;

    private TextView chatBadge;
    private ProgressDialog progressDialog;
    private ChatService chatService;

    /**
     * The count argument is ignored; the badge rereads the count from AppDelegate.
     */
    private final ChatMessageListener chatMessageListener = new ChatMessageListener() {
        @Override
        public void messageReceived(int notificationCount) {
            updateNotificationCounter();
        }
    };

    /**
     * chatService is held only while bound; setting it to null on disconnect makes onDestroy skip
     * unregistering.
     */
    private final ServiceConnection chatConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ((ChatService.LocalBinder) service).getService();
            chatService.registerChatListener(chatMessageListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chatBadge = findViewById(R.id.main_chat_badge);
        for (int id : new int[]{R.id.main_trip, R.id.main_history, R.id.main_wallet, R.id.main_cards,
                R.id.main_chat, R.id.main_wechat, R.id.main_logout}) {
            findViewById(id).setOnClickListener(this);
        }
        // The service is started before binding, so it keeps running after this screen unbinds;
        // logoutClearData stops it.
        Intent chatIntent = new Intent(this, ChatService.class);
        startService(chatIntent);
        bindService(chatIntent, chatConnection, BIND_AUTO_CREATE);
        // Shows the stored count at once, before the service connects.
        updateNotificationCounter();
        // The four loads run in parallel and may finish in any order; only loadTrip changes the
        // screen.
        loadTrip();
        loadCards();
        loadDeclarations(false);
        loadUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with 0 in onPause, so AppDelegate holds 1 only while this screen is resumed.
        AppDelegate.getInstance().setActivity(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDelegate.getInstance().setActivity(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatService != null) {
            chatService.unRegisterChatListener(chatMessageListener);
        }
        // Unbinds unconditionally, matching the bind in onCreate.
        unbindService(chatConnection);
    }

    @Override
    public void onClick(View v) {
        // Each tab passes false, so choosing one drops any pushed screens, and back then leaves
        // the activity.
        switch (v.getId()) {
            case R.id.main_trip:
                navigateToFragment(DetailsFragment.newInstance(), false);
                break;
            case R.id.main_history:
                navigateToFragment(HistoryFragment.newInstance(), false);
                break;
            case R.id.main_wallet:
                navigateToFragment(WalletFragment.newInstance(), false);
                break;
            case R.id.main_cards:
                navigateToFragment(CardsFragment.newInstance(), false);
                break;
            case R.id.main_chat:
                navigateToFragment(ChatFragment.newInstance(), false);
                break;
            case R.id.main_wechat:
                navigateToFragment(WeChatFragment.newInstance(), false);
                break;
            case R.id.main_logout:
                logoutClearData();
                break;
        }
    }

    /**
     * Shows the fragment; one not added to the back stack starts the navigation anew.
     */
    public void navigateToFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!addToBackStack) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and doing it immediately
            // means the replace below starts from an empty stack. For example, after the trip
            // screen, a pushed country screen and then a tap on History, the country entry is
            // popped and History replaces the container.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.main_container, fragment);
        // Only pushed screens are undone by back, which restores what they replaced.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Callbacks use this to refresh a screen only if it is the one in the container.
     */
    private Fragment getShownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * The token is read on every request, so a cleared session takes effect on the next call.
     */
    private String getToken() {
        return AppDelegate.getInstance().getToken(this);
    }

    /**
     * The countries, then the current trip, then the trip screen, which reads both.
     */
    private void loadTrip() {
        // The current trip is requested only after the countries succeed, so the trip screen can
        // name them; if the countries fail, neither the trip nor its screen loads.
        ApiClient.getClient().getCountries(Locale.getDefault().getLanguage(), getToken(), 0).enqueue(new Answer<GetCountriesWrapper>() {
            @Override
            void onSuccess(GetCountriesWrapper answer) {
                AppDelegate.getInstance().setCountries(answer.getData());
                ApiClient.getClient().getCurrentTrip(getToken()).enqueue(new Answer<GetCurrentTripWrapper>() {
                    @Override
                    void onSuccess(GetCurrentTripWrapper answer) {
                        AppDelegate.getInstance().setCurrentTrip(answer.getData());
                        // Clears the stack and shows the trip, even if the user opened another tab
                        // while it loaded.
                        navigateToFragment(DetailsFragment.newInstance(), false);
                    }
                });
            }
        });
    }

    private void loadUser() {
        ApiClient.getClient().getUser(Locale.getDefault().getLanguage(), getToken()).enqueue(new Answer<GetUserWrapper>() {
            @Override
            void onSuccess(GetUserWrapper answer) {
                AppDelegate.getInstance().setUser(MainActivity.this, answer.getData());
            }
        });
    }

    /**
     * Public so fragments can reload the cards; only a shown CardsFragment is refreshed.
     */
    public void loadCards() {
        ApiClient.getClient().getCards(getToken()).enqueue(new Answer<GetCardsWrapper>() {
            @Override
            void onSuccess(GetCardsWrapper answer) {
                AppDelegate.getInstance().setCards(answer.getData());
                if (getShownFragment() instanceof CardsFragment) {
                    ((CardsFragment) getShownFragment()).showCards();
                }
            }
        });
    }

    /**
     * Loads the declarations of the current trip, with the progress dialog when asked.
     */
    public void loadDeclarations(boolean showProgress) {
        // Answer dismisses the dialog on any outcome. Even when showProgress is false, that
        // dismissal closes a dialog that another request opened.
        if (showProgress) {
            showMyProgressDialog(getString(R.string._loading));
        }
        // The trip id is read when the call is made.
        ApiClient.getClient().getDeclarations(getToken(), AppDelegate.getInstance().getCurrentTripId(this)).enqueue(new Answer<GetDeclarationsWrapper>() {
            @Override
            void onSuccess(GetDeclarationsWrapper answer) {
                AppDelegate.getInstance().setDeclarations(answer.getData());
                if (getShownFragment() instanceof WalletFragment) {
                    ((WalletFragment) getShownFragment()).showDeclarations();
                }
            }
        });
    }

    @Override
    public void callReceipts() {
        // Receipts and VAT forms share showList, which pushes the list so back returns to the
        // caller's screen.
        ApiClient.getClient().getTripReceipts(getToken(), AppDelegate.getInstance().getCurrentTripId(this)).enqueue(new Answer<GetTripReceiptsWrapper>() {
            @Override
            void onSuccess(GetTripReceiptsWrapper answer) {
                showList(answer.getData());
            }
        });
    }

    @Override
    public void callVatForm() {
        ApiClient.getClient().getTripVatForms(getToken(), AppDelegate.getInstance().getCurrentTripId(this)).enqueue(new Answer<GetVatFormsWrapper>() {
            @Override
            void onSuccess(GetVatFormsWrapper answer) {
                showList(answer.getData());
            }
        });
    }

    /**
     * ArrayAdapter shows each item's toString; in an English locale, a receipt for shop "A" with
     * amount 3.5 appears as "A 3.50".
     */
    private void showList(ArrayList<?> items) {
        ListFragment listFragment = new ListFragment();
        listFragment.setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        navigateToFragment(listFragment, true);
    }

    @Override
    public void callCountryFragment(String tag) {
        // Pushed, so back returns to the screen that asked; the tag is forwarded untouched.
        navigateToFragment(CountryFragment.newInstance(tag), true);
    }

    @Override
    public void editTrip() {
        // Sends the fields of the trip held in AppDelegate as they stand; Answer closes the dialog
        // shown next.
        TripObj trip = AppDelegate.getInstance().getCurrentTrip(this);
        showMyProgressDialog(getString(R.string._loading));
        ApiClient.getClient().editTrip(Locale.getDefault().getLanguage(), getToken(), trip.dateStart, trip.dateEnd,
                trip.departureCountry, trip.destinationCountry, trip.flightNumber, trip.city).enqueue(new Answer<StatusWrapper>() {
            @Override
            void onSuccess(StatusWrapper answer) {
                myToast(getString(R.string.trip_saved));
            }
        });
    }

    /**
     * Signs out on the server and here, and returns to the sign-in screen.
     */
    public void logoutClearData() {
        // The server reply is not awaited and its empty onSuccess ignores it; once this screen is
        // finishing, a failure shows no dialog.
        ApiClient.getClient().logout(getToken()).enqueue(new Answer<StatusWrapper>() {
            @Override
            void onSuccess(StatusWrapper answer) {
            }
        });
        // Local sign-out happens at once, before the server answers.
        AppDelegate.getInstance().clearSession(this);
        LoginManager.getInstance().logOut();
        // Stops the started service; the binding itself is released in onDestroy.
        stopService(new Intent(this, ChatService.class));
        // NEW_TASK with CLEAR_TASK empties the task, so back cannot return to the signed-in
        // screens.
        startActivity(new Intent(this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Shows the unread operator messages on the Chat item; none hides the badge.
     */
    public void updateNotificationCounter() {
        int count = AppDelegate.getInstance().getNotificationCount();
        // The text is set even at 0, but is then hidden with GONE and takes no space.
        chatBadge.setText(String.valueOf(count));
        chatBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void startGalleryIntentAddWeChat() {
        // Both pickers ask for any image; only the request code differs.
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_ADD_WECHAT);
    }

    public void startGalleryIntentEditWeChat() {
        startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_EDIT_WECHAT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data or a different shown screen end here, so a pick that
        // finishes after leaving the WeChat tab is dropped.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || !(getShownFragment() instanceof WeChatFragment)) {
            return;
        }
        WeChatFragment weChatFragment = (WeChatFragment) getShownFragment();
        if (requestCode == REQUEST_ADD_WECHAT) {
            // The path of the picked Uri is passed as it is.
            weChatFragment.addImage(false, data.getData().getPath());
        } else if (requestCode == REQUEST_EDIT_WECHAT) {
            weChatFragment.editImage(data.getData().getPath());
        }
    }

    public void myToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMyProgressDialog(String message) {
        // Only one dialog shows at a time: a call while one is showing keeps it and its message.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Outside touches don't close the dialog; the back key still can.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing when no dialog is showing, so every callback may call it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An answer of the API: a success goes to onSuccess, an error's message is shown, a failed
     * request shows the no-network dialog. Either way the progress dialog goes.
     */
    private abstract class Answer<T extends StatusWrapper> implements Callback<T> {
        abstract void onSuccess(T answer);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Dismissed first, so success, error and empty replies all close the dialog.
            dismissProgressDialog();
            T answer = response.body();
            // A null body, as for a non-2xx reply, shows nothing, and so does a failure status
            // without an error object.
            if (answer != null && answer.isSuccess()) {
                onSuccess(answer);
            } else if (answer != null && answer.getError() != null) {
                myToast(answer.getError().getMessage());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            dismissProgressDialog();
            // Cancelled calls and a finishing activity show no dialog, so nothing appears over a
            // closing screen, as after logout.
            if (!call.isCanceled() && !isFinishing()) {
                SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                        .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
            }
        }
    }
}
