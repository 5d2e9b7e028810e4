/*
 * Shows one WeChat payment-code wallet and lets the user add it, replace its image or make it the
 * default. onCreateView binds the views, builds image options that carry the access token, and
 * calls getWallets, which shows either the add prompt or the first wallet's image and default
 * checkbox. Adding uploads through addImage. Replacing goes through editImage, which calls
 * removeWallet and, on success, addImage(true, ...), whose success reloads via getWallets. Ticking
 * the checkbox only reveals a done button, whose click sends changeDefault. Callbacks skip their
 * work once onDetach has cleared mainActivity, and showProgress swaps the content for a spinner
 * around each request.
 */
package eu.pridevik.client.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.GetWalletsWrapper;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.model.Wallet;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click listener and checkbox listener; the views that use it are wired up
 * in initView.
 */
public class WeChatFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = WeChatFragment.class.getSimpleName();

    /**
     * View fields are null until initView runs, so every method below assumes onCreateView has
     * already happened.
     */
    ImageView ivWallet;
    ImageView ivAddWallet;
    CheckBox chbWalletDefault;
    TextView tvTitleWeChat;
    TextView tvAddWallet;
    LinearLayout llEditWallet;
    RelativeLayout rlEditWallet;
    ImageView weChatEditDone;

    /**
     * Set in onAttach and cleared in onDetach; async callbacks test it for null to tell whether
     * the fragment is still attached.
     */
    MainActivity mainActivity;

    /**
     * Built once in onCreateView and reused for every image load; images are cached in memory and
     * on disk, so a replaced image at the same URL may come from cache.
     */
    DisplayImageOptions options;

    Handler handler = new Handler(Looper.getMainLooper());

    private View mProgressView;
    private View layoutWeChat;

    /**
     * Request code given to the no-network dialog in getWallets; onActivityResult closes the
     * screen when it sees this code.
     */
    private static final Integer REQUEST_CODE_BAD_NETWORK = 1234;

    public WeChatFragment() {
    }

    public static WeChatFragment newInstance() {
        return new WeChatFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, otherwise this cast throws ClassCastException; the rest
        // of the class calls MainActivity-only methods on it.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks arriving after detach skip their work, as the null checks below do.
        mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_we_chat, container, false);

        initView(view);

        Map<String, String> headers = new HashMap<>();
        // Reading the token through mainActivity relies on onAttach having run before
        // onCreateView, which the fragment lifecycle ensures.
        headers.put("access-token", AppDelegate.getInstance().getToken(mainActivity));
        // The header map is handed to the image loader's downloader as extra data, so whichever
        // downloader is configured can read the access token for image requests.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true).extraForDownloader(headers)
                .showImageForEmptyUri(R.drawable.receipt_placeholder)
                .build();

        // Started after initView because showProgress and the response handling use the bound
        // views.
        getWallets();

        return view;
    }

    /**
     * Must run before any other method that touches views; it binds three views to onClick and the
     * checkbox to onCheckedChanged.
     */
    public void initView(View view) {
        ivAddWallet = view.findViewById(R.id.ivAddWallet);
        ivAddWallet.setOnClickListener(this);
        ivWallet = view.findViewById(R.id.ivWallet);
        tvTitleWeChat = view.findViewById(R.id.tvTitleWeChat);
        tvAddWallet = view.findViewById(R.id.tvAddWallet);
        llEditWallet = view.findViewById(R.id.llEditWallet);
        llEditWallet.setOnClickListener(this);
        chbWalletDefault = view.findViewById(R.id.chbWalletDefault);
        chbWalletDefault.setOnCheckedChangeListener(this);
        rlEditWallet = view.findViewById(R.id.rlEditWallet);
        weChatEditDone = view.findViewById(R.id.weChatEditDone);
        weChatEditDone.setOnClickListener(this);
        layoutWeChat = view.findViewById(R.id.layoutWeChat);
        mProgressView = view.findViewById(R.id.we_chat_progress);
    }

    /**
     * Switches to the empty state; showWalletViews sets the same five views to the opposite
     * visibility, so one of the two is always the one in effect.
     */
    public void showAddWalletViews() {
        ivAddWallet.setVisibility(View.VISIBLE);
        tvAddWallet.setVisibility(View.VISIBLE);
        ivWallet.setVisibility(View.GONE);
        tvTitleWeChat.setVisibility(View.GONE);
        llEditWallet.setVisibility(View.GONE);
    }

    public void showWalletViews() {
        ivAddWallet.setVisibility(View.GONE);
        tvAddWallet.setVisibility(View.GONE);
        ivWallet.setVisibility(View.VISIBLE);
        tvTitleWeChat.setVisibility(View.VISIBLE);
        llEditWallet.setVisibility(View.VISIBLE);
    }

    /**
     * The server sends a relative path, which is appended to the image host taken from the system
     * property "pridevik.imageHost" or, if that is unset, from the built-in default host.
     */
    public void displayData(String url, boolean isDefault) {
        String fUrl = System.getProperty("pridevik.imageHost", "https://backend.example") + url;
        ImageLoader.getInstance().displayImage(fUrl, ivWallet, options);

        changeDefaultCheckbox(isDefault);
    }

    /**
     * Runs whenever the checkbox is synced to server state. A default wallet's checkbox is also
     * disabled so it cannot be unticked, and a false value leaves the enabled state as it is.
     */
    public void changeDefaultCheckbox(boolean isDefault) {
        // detach the listener so setting the state here doesn't show the done button
        chbWalletDefault.setOnCheckedChangeListener(null);
        chbWalletDefault.setChecked(isDefault);
        if (isDefault) {
            chbWalletDefault.setEnabled(false);
        }
        chbWalletDefault.setOnCheckedChangeListener(this);
        weChatEditDone.setVisibility(View.GONE);
    }

    /**
     * Fetches the user's wallets and uses only the first one. It stores that wallet's id and
     * default flag in AppDelegate and shows its first file.
     */
    public void getWallets() {
        showProgress(true);
        ApiClient.getClient().getWallets(AppDelegate.getInstance().getToken(mainActivity))
                .enqueue(new Callback<GetWalletsWrapper>() {
                    @Override
                    public void onResponse(Call<GetWalletsWrapper> call, Response<GetWalletsWrapper> response) {
                        if (mainActivity == null) {
                            return;
                        }
                        GetWalletsWrapper responseFromAPI = response.body();
                        // A null body, which Retrofit returns for an unsuccessful HTTP response,
                        // is treated the same as having no wallet.
                        if (responseFromAPI == null) {
                            showAddWalletViews();
                            showProgress(false);
                            return;
                        }

                        final ArrayList<Wallet> wallets = responseFromAPI.getWallets();
                        if (wallets == null || wallets.isEmpty()) {
                            showAddWalletViews();
                        } else {
                            showWalletViews();
                            Wallet wallet = wallets.get(0);
                            AppDelegate.getInstance().setWeChatId(mainActivity, wallet.getId());
                            AppDelegate.getInstance().setWeChatDefault(mainActivity, wallet.isDefault());
                            ArrayList<String> files = wallet.getFiles();
                            // Wallet views stay visible even without a file; only a toast reports
                            // that the image could not be loaded.
                            if (!files.isEmpty()) {
                                displayData(files.get(0), wallet.isDefault());
                            } else {
                                Toast.makeText(mainActivity, R.string.cannot_load_image, Toast.LENGTH_LONG).show();
                            }
                        }
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Call<GetWalletsWrapper> call, Throwable t) {
                        // Canceled calls are ignored on purpose, so cancelling a request shows no
                        // error dialog.
                        if (!call.isCanceled()) {
                            // These two exception types mean the response reached the app but
                            // could not be parsed, so the URL and the last JSON body captured by
                            // LoggingInterceptor are logged.
                            if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }
                            try {
                                SimpleAlertDialog alert = SimpleAlertDialog.newInstance(null, getString(R.string.no_network));
                                alert.setCancelable(false);
                                // Targeting this fragment with REQUEST_CODE_BAD_NETWORK lets
                                // onActivityResult back out of the screen when the dialog sends a
                                // result.
                                alert.setTargetFragment(WeChatFragment.this, REQUEST_CODE_BAD_NETWORK);
                                if (mainActivity != null) {
                                    alert.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the checkbox state as is_default, 1 when ticked and 0 when not, for the wallet picked
     * out by the encoded service name "wechat".
     */
    public void changeDefault() {
        showProgress(true);
        int isDefault = chbWalletDefault.isChecked() ? 1 : 0;
        ApiClient.getClient().updateWallet(AppDelegate.getInstance().getToken(mainActivity),
                Utils.encodeBase64UrlSafe("wechat"), isDefault)
                .enqueue(new Callback<StatusWrapper>() {
                    @Override
                    public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                        if (mainActivity == null) {
                            return;
                        }
                        StatusWrapper responseFromAPI = response.body();
                        if (responseFromAPI != null && responseFromAPI.isSuccess()) {
                            Toast.makeText(mainActivity, R.string.update_success, Toast.LENGTH_LONG).show();
                            // After a successful change to default, the checkbox is locked like in
                            // changeDefaultCheckbox, because a default wallet cannot be unset from
                            // here.
                            if (chbWalletDefault.isChecked()) {
                                chbWalletDefault.setEnabled(false);
                            }
                            AppDelegate.getInstance().setWeChatDefault(mainActivity, chbWalletDefault.isChecked());
                            // Asks the activity to reload its cards so other screens pick up the
                            // new default.
                            mainActivity.loadCards();
                        } else {
                            // A rejected update flips the checkbox back, because the server state
                            // did not change.
                            cancelChangeDefault();

                            if (responseFromAPI != null && responseFromAPI.getError() != null
                                    && responseFromAPI.getError().getMessage() != null) {
                                Toast.makeText(mainActivity, responseFromAPI.getError().getMessage(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mainActivity, R.string.error_action, Toast.LENGTH_LONG).show();
                            }
                        }
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Call<StatusWrapper> call, Throwable t) {
                        if (!call.isCanceled() && mainActivity != null) {
                            // On a network failure the checkbox is reverted before the progress is
                            // hidden, so the user never sees the unconfirmed state alone.
                            cancelChangeDefault();
                            showProgress(false);
                            if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }
                            try {
                                SimpleAlertDialog alert = SimpleAlertDialog.newInstance(null, getString(R.string.no_network));
                                if (mainActivity != null) {
                                    alert.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Works by inverting the current state, which is correct only if the checkbox was toggled once
     * since the last server sync. For example, ticked after being unticked becomes unticked again.
     * The listener is detached so the revert does not show the done button again.
     */
    public void cancelChangeDefault() {
        chbWalletDefault.setOnCheckedChangeListener(null);
        chbWalletDefault.setChecked(!chbWalletDefault.isChecked());
        weChatEditDone.setVisibility(View.GONE);
        chbWalletDefault.setOnCheckedChangeListener(this);
    }

    /**
     * First step of replacing the image; url is the newly picked file, which is uploaded only
     * after the old wallet is deleted.
     */
    public void removeWallet(final String url) {
        showProgress(true);
        ApiClient.getClient().removeWallet(AppDelegate.getInstance().getToken(mainActivity),
                Utils.encodeBase64UrlSafe("wechat"))
                .enqueue(new Callback<StatusWrapper>() {
                    @Override
                    public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                        if (mainActivity == null) {
                            return;
                        }
                        StatusWrapper responseFromAPI = response.body();
                        if (responseFromAPI != null && responseFromAPI.isSuccess()) {
                            Log.d(TAG, "removed successfully");
                            // Progress is left on here because addImage continues the same
                            // operation and its callbacks hide the spinner.
                            addImage(true, url);
                        } else {
                            if (responseFromAPI != null && responseFromAPI.getError() != null
                                    && responseFromAPI.getError().getMessage() != null) {
                                Toast.makeText(mainActivity, responseFromAPI.getError().getMessage(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mainActivity, R.string.error_action, Toast.LENGTH_LONG).show();
                            }
                            // On a rejected removal the old wallet is still in place, so only the
                            // progress is hidden and the views stay as they were.
                            showProgress(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<StatusWrapper> call, Throwable t) {
                        if (!call.isCanceled() && mainActivity != null) {
                            if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }
                            try {
                                SimpleAlertDialog alert = SimpleAlertDialog.newInstance(null, getString(R.string.no_network));
                                if (mainActivity != null) {
                                    alert.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                                }
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            showProgress(false);
                        }
                    }
                });
    }

    /**
     * Replacing is done as delete followed by a fresh upload, not as one update request.
     */
    public void editImage(String path) {
        removeWallet(path);
    }

    /**
     * Uploads the image at path as a new wallet. isEdit tells it whether it is finishing a
     * replacement, which changes how errors are shown.
     */
    public void addImage(final boolean isEdit, String path) {
        Log.d(TAG, "add image " + path);
        showProgress(true);
        // Wallet views are shown before the upload finishes, so a failure path has to reset them,
        // as editError does for edits.
        showWalletViews();
        File file = new File(path);
        RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("payment_code", "payment_code", reqFile);
        // The file goes in the "payment_code" part with a fixed file name, so the device's
        // original file name is never sent.
        MultipartBody.Part body = MultipartBody.Part.createFormData("payment_code", "payment_code", reqFile);
        MultipartBody.Part serviceType = MultipartBody.Part.createFormData("service_type", Utils.encodeBase64UrlSafe("wechat"));
        // The default flag is taken from the checkbox at upload time, so it is 0 for a first
        // upload unless the user ticked it earlier.
        MultipartBody.Part isDefault = MultipartBody.Part.createFormData("is_default", String.valueOf(chbWalletDefault.isChecked() ? 1 : 0));
        ApiClient.getClient().addWallet(AppDelegate.getInstance().getToken(mainActivity), serviceType, isDefault, body)
                .enqueue(new Callback<StatusWrapper>() {
                    @Override
                    public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                        if (mainActivity == null) {
                            return;
                        }
                        StatusWrapper body = response.body();
                        if (body != null && body.isSuccess()) {
                            showWalletViews();
                            mainActivity.loadCards();
                            // getWallets reloads the stored id, flag and image from the server and
                            // hides the progress when it finishes, so this path does not hide it
                            // itself.
                            getWallets();
                        } else {
                            showProgress(false);
                            // During a replacement the old wallet has already been deleted, so a
                            // failed upload needs the edit-specific error, not the plain add
                            // error.
                            if (isEdit) {
                                editError();
                            } else {
                                Toast.makeText(mainActivity, R.string.error_add_wallet, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<StatusWrapper> call, Throwable t) {
                        if (!call.isCanceled() && mainActivity != null) {
                            showProgress(false);
                            if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }
                            if (isEdit) {
                                editError();
                            } else {
                                try {
                                    SimpleAlertDialog alert = SimpleAlertDialog.newInstance(null, getString(R.string.no_network));
                                    if (mainActivity != null) {
                                        alert.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                                    }
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Shows the add prompt because after a failed replacement no wallet is left on the server,
     * then tells the user the edit failed.
     */
    public void editError() {
        showAddWalletViews();
        try {
            SimpleAlertDialog alert = SimpleAlertDialog.newInstance(null, getString(R.string.edit_wallet_error));
            if (mainActivity != null) {
                alert.show(mainActivity.getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the content out and the spinner in, or the other way round. Visibility is set both at
     * the start and when each animation ends, so the final state holds even if the animation is
     * interrupted. getResources requires an attached fragment, which is why the callbacks check
     * mainActivity first.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        layoutWeChat.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutWeChat.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutWeChat.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result under this code closes the screen, whatever resultCode says, because the
        // no-network dialog is not cancelable and offers no retry.
        if (requestCode == REQUEST_CODE_BAD_NETWORK) {
            mainActivity.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Picking an image for a new wallet and for a replacement is started by MainActivity,
            // so the gallery result is handled there.
            case R.id.ivAddWallet:
                mainActivity.startGalleryIntentAddWeChat();
                break;
            case R.id.llEditWallet:
                mainActivity.startGalleryIntentEditWeChat();
                break;
            case R.id.weChatEditDone:
                changeDefault();
                // The button is hidden right away so it cannot be tapped again while the request
                // is running.
                weChatEditDone.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "onCheckedChanged " + isChecked);
        if (isChecked) {
            weChatEditDone.setVisibility(View.VISIBLE);
        } else {
            weChatEditDone.setVisibility(View.GONE);
        }
    }

}
