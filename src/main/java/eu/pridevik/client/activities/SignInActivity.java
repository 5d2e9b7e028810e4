/*
 * Runs the sign-in screen, which handles email and password login, registration, and Facebook or
 * Google social login against the app's REST API. Taps and keyboard Enter events are wired in
 * clickListener and lead to signIn, registration or socialSignin; each of these shows a single
 * shared progress dialog and enqueues an asynchronous Retrofit call. On a successful login the
 * returned token, current trip id, passport flag and first-login flag are saved through
 * AppDelegate. The trip history download is then started, MainActivity is opened and this activity
 * finishes. The login and register tabs switch one form between two modes, and the selected state
 * of those tabs is what the submit handlers read to choose between logging in and registering.
 */
package eu.pridevik.client.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.CheckBox;

import eu.pridevik.client.BuildConfig;
import eu.pridevik.client.R;
import eu.pridevik.client.api.ApiClient;
import eu.pridevik.client.api.model.answers.GetHistoryTripsWrapper;
import eu.pridevik.client.api.model.answers.LoginWrapper;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.database.UtilDbEdit;
import eu.pridevik.client.fragments.dialogs.SimpleAlertDialog;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.LoggingInterceptor;
import eu.pridevik.client.tools.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also acts as the Google API client's connection-failure listener, which enableAutoManage in
 * onCreate needs.
 */
public class SignInActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String DB_NAME = "PRIDEVIK.sqlite";

    /**
     * Request code for the Google sign-in intent; pickUserAccount starts the intent with it and
     * onActivityResult checks it to tell that result apart from Facebook results.
     */
    private static final int RC_SIGN_IN = 23;

    /**
     * Sign-in type code sent to social_login for Facebook tokens; the Google path passes "2" as a
     * literal instead.
     */
    private static final String FACEBOOK_CODE = "1";

    private static final String TAG = "SignInActivity";
    /**
     * Preferences read in onCreate to pick up a promo code saved under "promoCode".
     */
    SharedPreferences sp;
    private EditText email;
    private EditText password;
    private EditText confirm;
    private EditText phone;
    private Button signIn;
    private ImageView image_logo;
    private TextView login;
    private TextView register;
    private TextView forgotPass;
    private TextView termsAndCond;
    private TextView googleButton;
    private LoginButton facebookButton;
    private CallbackManager callbackManager;
    private TextView promocode;
    private TextView promocodeTV;
    private ImageView mainImage1;
    private ImageView mainImage2;
    private CheckBox terms;
    private ProgressDialog progressDialog;
    private int googleIndificator = 2;
    private int facebookIndificator = 1;
    /**
     * Promo code sent with the registration request; it comes from the stored campaign code or
     * from promocodeDialog, and stays empty when neither sets it.
     */
    private String promocodeText = "";

    private String mEmail = "";
    private String mFullName = "";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Campaign code read from preferences; when it is non-empty the promo code controls stay
     * hidden in register mode.
     */
    private String installCampaignText;
    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * Sets up Google sign-in, looks up the views, applies per-flavor tweaks, loads any campaign
     * promo code and finally wires the listeners, which need the views to exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initialize, because findViewById returns null until the layout is
        // inflated.
        setContentView(R.layout.activity_signin);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id), false)
                .requestEmail()
                .build();

        // Build GoogleAPIClient with the Google Sign-In API and the above options.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AppIndex.API).build();
        // Order matters here: initialize fills the view fields, and initFields and the flavor code
        // below dereference them.
        initialize();
        initFields();
        // Two flavors prefill the phone field with a fixed dial prefix and show their own logo
        // drawable.
        if (BuildConfig.FLAVOR.equals("nar") || BuildConfig.FLAVOR.equals("bakcell")) {
            phone.setText("+994");
            if (BuildConfig.FLAVOR.equals("nar"))  image_logo.setImageResource(R.drawable.logo_nar);
            else if (BuildConfig.FLAVOR.equals("bakcell"))  image_logo.setImageResource(R.drawable.logo_bakcell);
        }
        if (BuildConfig.FLAVOR.equals("prideVik") || BuildConfig.FLAVOR.equals("taxFree4uChina") || BuildConfig.FLAVOR.equals("nar") || BuildConfig.FLAVOR.equals("bakcell")){
            image_logo.setVisibility(View.VISIBLE);
        }
        sp = getSharedPreferences("tax_free_app_key", MODE_PRIVATE);
        installCampaignText = sp.getString("promoCode","");
        Log.d(TAG, "installCampaignText " + installCampaignText);
        // A stored campaign code takes the place of manual entry, so the promo controls are hidden
        // and the code is used directly for registration.
        if (!TextUtils.isEmpty(installCampaignText)){
            promocode.setVisibility(View.GONE);
            promocodeTV.setVisibility(View.GONE);
            promocodeText = installCampaignText;
        }
        // The screen always opens in login mode; the submit and key handlers decide the mode from
        // these selected flags.
        login.setSelected(true);
        register.setSelected(false);
        Log.d(TAG, "lang: " + Locale.getDefault().getLanguage());
        clickListener();
    }

    /**
     * Registers every listener on the form and also starts Facebook login right away if an access
     * token already exists.
     */
    private void clickListener(){
        signIn.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // In register mode the checks run in order: terms
                                          // accepted, then password equals confirmation, then
                                          // minimum length; registration runs only when all three
                                          // pass, and each failure shows one toast.
                                          if (register.isSelected()){
                                              if (!terms.isChecked()){
                                                  myToast(getString(R.string._agree_with_terms));
                                              }else if (!password.getText().toString().equals(confirm.getText().toString())){
                                                  myToast(getString(R.string._password_dont_match));
                                              } else if (passValidator(password.getText().toString())){
                                                  registration(email.getText().toString(), password.getText().toString());
                                              }
                                          } else {
                                              signIn(email.getText().toString(), password.getText().toString());
                                          }
                                      }
                                  }
        );

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogin();
            }
        });

        // Switches the form to register mode; the confirmation field is made visible on every tap,
        // and the rest runs only on the first switch so repeated taps do not replay the animation.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    confirm.setVisibility(View.VISIBLE);
                    if (!register.isSelected()) {
                        register.setSelected(true);
                        login.setSelected(false);
                        // Moves the submit button down by its own height to make room for the
                        // extra fields; showLogin animates it back to 0.
                        signIn.animate().translationY(signIn.getHeight()).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
                        signIn.setText(getResources().getString(R.string._reg));
                        Animation anim1 = AnimationUtils.loadAnimation(SignInActivity.this, R.anim.fade_in);
                        mainImage2.startAnimation(anim1);
                        terms.setVisibility(View.VISIBLE);
                        termsAndCond.setVisibility(View.VISIBLE);
                        forgotPass.setVisibility(View.INVISIBLE);
                        register.setBackgroundResource(R.drawable.underline);
                        login.setBackgroundColor(getResources().getColor(R.color.white));
                        // The promo code controls appear only for two flavors, and only when no
                        // campaign code was stored.
                        if (BuildConfig.FLAVOR.equals("sber") || BuildConfig.FLAVOR.equals("prideVik")){
                            if (TextUtils.isEmpty(installCampaignText)) {
                                promocode.setVisibility(View.VISIBLE);
                                promocodeTV.setVisibility(View.VISIBLE);
                            }
                        }
                        phone.setVisibility(View.VISIBLE);
                    }
            }
        });

        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter in the password field submits only in login mode; in register mode the
                // method returns false so the key is handled normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!register.isSelected()){
                        signIn(email.getText().toString(), password.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        confirm.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter in the confirmation field always tries to register and consumes the key.
                // When the password is too short, passValidator shows its own toast before the
                // mismatch toast is shown.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!terms.isChecked()){
                        myToast(getString(R.string._agree_with_terms));
                    }
                    else if (!passValidator(password.getText().toString())
                            || !confirm.getText().toString().equals(password.getText().toString())){
                        myToast(getString(R.string._password_dont_match));
                    }
                    else {
                        registration(email.getText().toString(), password.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgotPassIntent = new Intent(SignInActivity.this, ForgotPassword.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (email.getText().toString().length()>5) {
                    forgotPassIntent.putExtra("email", email.getText().toString());
                }
                startActivity(forgotPassIntent);
            }
        });
        termsAndCond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, FaqActivity.class).putExtra("faq", 1));
            }
        });
        promocode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promocodeDialog();
            }
        });
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickUserAccount();
            }
        });
        ////////////////FACEBOOK
        callbackManager = CallbackManager.Factory.create();
        // An access token that already exists from an earlier Facebook session triggers social
        // sign-in straight away, before any button is pressed.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
                socialSignin(FACEBOOK_CODE, accessToken.getToken());
        }

        // The Facebook SDK delivers results through callbackManager, which onActivityResult feeds;
        // the callback runs only because of that forwarding.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                LoginManager.getInstance().logInWithReadPermissions(SignInActivity.this, Arrays.asList("email"));
                facebookButton.setReadPermissions(Arrays.asList("public_profile"));
                facebookButton.setReadPermissions(Arrays.asList("email"));

                // Sends the Facebook type code with the token from this login result.
                socialSignin(FACEBOOK_CODE, loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }
        });
    }


    /**
     * Needs at least 4 characters: "abc" shows the too-short toast and returns false, while "abcd"
     * passes; this is the only strength rule applied.
     */
    private boolean passValidator(String string){
        if (string.length()<4){
            myToast(getString(R.string.to_short_password));
            return false;
        }
        return true;
    }

    /**
     * Reverses register mode: hides the confirmation field on every call, and when not already in
     * login mode restores the button position and text and hides the terms, promo and phone
     * controls.
     */
    private void showLogin(){

        confirm.setVisibility(View.GONE);
        if (!login.isSelected()) {
            login.setSelected(true);
            register.setSelected(false);
            signIn.animate().translationY(0).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            signIn.setText(getResources().getString(R.string._login));
            Animation anim1 = AnimationUtils.loadAnimation(SignInActivity.this, R.anim.fade_out);
            mainImage2.startAnimation(anim1);
            terms.setVisibility(View.GONE);
            termsAndCond.setVisibility(View.GONE);
            forgotPass.setVisibility(View.VISIBLE);
            login.setBackgroundResource(R.drawable.underline);
            register.setBackgroundColor(getResources().getColor(R.color.white));
            promocode.setVisibility(View.GONE);
            promocodeTV.setVisibility(View.GONE);
            phone.setVisibility(View.GONE);
        }
    }
    /**
     * Check user's input email
     */
    private boolean checkEmail(String email) {
        // Uses matches(), so the whole string must fit the pattern; text around a valid address
        // makes it fail.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    /**
     * Sign in request to API
     */
    private void signIn(String email, String password) {


        // Checks run in this order: email format, then network; only after both pass is the
        // progress dialog shown and the request sent, so a rejected input never leaves a dialog
        // open.
        if (checkEmail(email)) {
            if (!Utils.isNetworkAvailable(this)) {
                SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                        .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                return;
            }
            showMyProgressDialog(getString(R.string._login));
            hideKeyboard();
            // The device's ANDROID_ID is sent together with the device JSON from prepareDeviceData
            // to identify the installation.
            String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                ApiClient.getClient().login(getString(R.string.app_alias), Locale.getDefault().getLanguage(), email, password,
                        deviceID, prepareDeviceData()).enqueue(new Callback<LoginWrapper>() {
                    @Override
                    public void onResponse(Call<LoginWrapper> call, Response<LoginWrapper> response) {
                        LoginWrapper loginUser = response.body();
                        if (loginUser != null) {
                            LoginWrapper.Data data = loginUser.getData();
                            // Status 0 means success; the values are stored before MainActivity
                            // starts because the rest of the app reads them through AppDelegate.
                            if (loginUser.getStatus() == 0) {
                                AppDelegate.getInstance().setToken(SignInActivity.this, data.getAccessToken());
                                AppDelegate.getInstance().setCurrentTripId(SignInActivity.this, data.getCurrentTripId());
                                AppDelegate.getInstance().setHasPassport(SignInActivity.this, data.getIsHasPassport());
                                AppDelegate.getInstance().setFirstLogin(data.getIsFirstLogin());
                                // Only enqueues the history request; its callback may run after
                                // finish(), which is why it writes with the application context.
                                getHistoryOfTrips();
                                startActivity(new Intent(SignInActivity.this, MainActivity.class));
                                finish();
                            } else {
                                myToast(loginUser.getError().getMessage());
                            }
                        } else Utils.showErrorToast(SignInActivity.this, response);
                        dismissDialog();
                    }

                    @Override
                    public void onFailure(Call<LoginWrapper> call, Throwable t) {
                        t.printStackTrace();
                        Log.d(TAG, "request error: " + call.request().toString() + " " + call.request().body());
                        Log.d(TAG, "response error: " + t.getMessage());
                        // The dialog is closed before the cancel check so a cancelled call does
                        // not leave it on screen.
                        dismissDialog();
                        if (call.isCanceled()) {
                            return;
                        }
                        try {
                            // Parse failures are reported with the last JSON captured by
                            // LoggingInterceptor, so the log holds the payload that failed to
                            // parse.
                            if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                                Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                            }
                            SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                                    .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
        } else  myToast(getString(R.string.validate_email));
    }
    /**
     * login via Facebook or Google
     */
    private void socialSignin(String typeOfSignin, String token){
        // Unlike signIn there is no network check; failures only dismiss the dialog. The stored
        // AppDelegate token, the provider type code and the provider token are sent together.
        showMyProgressDialog(getString(R.string._login));
        hideKeyboard();
        final String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ApiClient.getClient().social_login(AppDelegate.getInstance().getToken(this), typeOfSignin, token, deviceID, prepareDeviceData()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() != null) {
                    Log.d(TAG, "response code:" + response.code());
                    try {
                        // The Gson JsonObject is turned back into text and reparsed with org.json
                        // so the opt* getters can be used; missing keys yield defaults, for
                        // example optInt returns 0 and optBoolean returns false.
                        JSONObject obj = new JSONObject(response.body().toString());
                        if (obj.optInt("status") == 0) {
                            // The data and error objects are read as strings and parsed again as
                            // their own JSON objects; if that content is not valid JSON, a
                            // JSONException is thrown and only its stack trace is printed.
                            JSONObject jsonData = new JSONObject(obj.optString("data"));
                            AppDelegate.getInstance().setToken(SignInActivity.this, jsonData.optString("access-token"));
                            AppDelegate.getInstance().setCurrentTripId(SignInActivity.this, jsonData.optInt("current_trip_id"));
                            AppDelegate.getInstance().setHasPassport(SignInActivity.this, jsonData.optBoolean("has_passport"));
                            AppDelegate.getInstance().setFirstLogin(jsonData.optInt("first_login"));
                            Log.d(TAG, "jsonData.optInt:" + jsonData.optInt("current_trip_id"));
                            getHistoryOfTrips();
                            startActivity(new Intent(SignInActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            finish();
                        } else {
                            JSONObject error = new JSONObject(obj.optString("error"));
                            myToast(error.optString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // For a non-2xx response the raw error body is read through errorConverter and
                    // its error.message is shown as a toast.
                    try {
                        JSONObject obj = new JSONObject(errorConverter(response));
                        JSONObject error = new JSONObject(obj.optString("error"));
                        myToast(error.optString("message"));

                        Log.d(TAG, "response error code:" + response.code());
                        Log.d(TAG, "response error:" + error.optString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "response error:" + errorConverter(response));
                    }
                }
                dismissDialog();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d(TAG, "response error: " + t.getMessage());
                dismissDialog();
            }
        });
    }

    /**
     * Builds the device description as a JSON string. Because the package lookup runs first, a
     * NameNotFoundException skips every put and the result is "{}".
     */
    private String prepareDeviceData() {
        JSONObject device_data = new JSONObject();
        String registrationToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "device_data: " + "push token " + "  " + registrationToken);
        PackageInfo pInfo = null;
        String version = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            // Android's org.json drops a key whose value is null, so a missing push token leaves
            // push_token out of the JSON instead of sending null.
            device_data.put("push_token", registrationToken);
            device_data.put("build_number", version);
            device_data.put("description", "android phone");
            device_data.put("model", getDeviceName());
            device_data.put("platform_name", "android");
            device_data.put("platform_version", Build.VERSION.RELEASE);
            device_data.put("app_language", Locale.getDefault().getLanguage());
            // Unlike app_language, which holds only the language code such as "en", this puts the
            // whole Locale object, which is written out through its string form such as "en_US".
            device_data.put("os_language", Locale.getDefault());
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "device_data:   " + device_data.toString());
        return device_data.toString();

    }
    /**
     * Get device model
     */
    public String getDeviceName() {
        // If the model already starts with the manufacturer, only the model is used, so no name
        // appears twice: manufacturer "acme" with model "acme x1" gives "Acme x1", while model
        // "X1" gives "Acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and after each whitespace. A non-letter does not
     * use up the pending capital, so "1st phone" becomes "1St Phone"; null or empty input is
     * returned unchanged.
     */
    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }


    /**
     * Follows the same validation order as signIn, then sends email, password, device data, promo
     * code and normalized phone number; on success it logs in with the same credentials.
     */
    private void registration(final String email, final String password) {

        if (checkEmail(email)){
            if (!Utils.isNetworkAvailable(this)) {
                SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                        .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                return;
            }
            showMyProgressDialog(getString(R.string._registration));
            hideKeyboard();
            String deviceID = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // Removes spaces, plus signs and parentheses, so "+1 (555) 123" becomes "1555123";
            // dashes and other characters are kept.
            String phoneNumber = phone.getText().toString().replace(" ", "").replace("+", "").replace("(", "").replace(")", "");
            // The normalized phone is saved locally before the request is sent, so it stays stored
            // even if registration fails.
            AppDelegate.getSharedPreferences(this).edit().putString("phone", phoneNumber).apply();
            Log.d(TAG, "user.phone " + phone.getText().toString());
            ApiClient.getClient().registration(getString(R.string.app_alias), Locale.getDefault().getLanguage(), email, password, deviceID, prepareDeviceData(), promocodeText, phoneNumber).enqueue(new Callback<StatusWrapper>() {
                @Override
                public void onResponse(Call<StatusWrapper> call, Response<StatusWrapper> response) {
                    StatusWrapper status = response.body();
                    if (status != null) {
                        if (status.getStatus() == 0) {
                            myToast(getString(R.string._confirm_email));
                            // The progress dialog is still showing here, so signIn's show call
                            // returns early, and the dismissDialog below closes it while the login
                            // request is still running.
                            signIn(email, password);
                        } else {
                            myToast(status.getError().getMessage());
                        }
                    }
                    dismissDialog();
                }

                @Override
                public void onFailure(Call<StatusWrapper> call, Throwable t) {
                    Log.d(TAG, "response error registration: " + t.getMessage());
                    dismissDialog();
                    if (call.isCanceled()) {
                        return;
                    }
                    if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                        Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                    }
                    try {
                        SimpleAlertDialog.newInstance(null, getString(R.string.no_network))
                                .show(getSupportFragmentManager(), SimpleAlertDialog.class.getSimpleName());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else  myToast(getString(R.string.validate_email));
    }

    private void initFields() {
        // Prefills the email of a stored user and puts the cursor at its end; the terms box always
        // starts unchecked.
        if (AppDelegate.getInstance().getUser(this) != null) {
            email.setText(AppDelegate.getInstance().getUser(this).email);
            email.setSelection(AppDelegate.getInstance().getUser(this).email.length());
        }
        terms.setChecked(false);
    }

    /**
     * Only looks up views; it must run after setContentView, and every other method expects these
     * fields to be set.
     */
    private void initialize() {
        email = findViewById(R.id.sing_in_email);
        password = findViewById(R.id.sing_in_password);
        confirm = findViewById(R.id.sing_in_confirm);
        phone = findViewById(R.id.sing_in_phone);
        signIn = findViewById(R.id.sign_in_button);
        login = findViewById(R.id.sign_in_login);
        register = findViewById(R.id.sign_in_register);
        forgotPass = findViewById(R.id.sign_in_forgot_password);
        termsAndCond = findViewById(R.id.sign_in_terms_tv);
        promocode = findViewById(R.id.promocode);
        promocodeTV = findViewById(R.id.promocode_text);
        mainImage1 = findViewById(R.id.sign_in_image1);
        mainImage2 = findViewById(R.id.sign_in_image2);
        terms = findViewById(R.id.sign_in_terms);
        googleButton = findViewById(R.id.sign_in_button_google);
        facebookButton = findViewById(R.id.sign_in_button_facebook);
        image_logo = findViewById(R.id.image_logo);
    }


    private void myToast(String string){
        Toast.makeText(this,string, Toast.LENGTH_LONG).show();
    }

    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus; the resulting
            // NullPointerException is caught so the call is a no-op.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    /**
     * Keeps at most one progress dialog: while one is showing, further calls return without
     * changing its message.
     */
    protected void showMyProgressDialog(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        try {
            progressDialog.show();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Safe to call when no dialog exists or it is already closed, which the callbacks rely on
     * because they dismiss in every branch.
     */
    protected void dismissDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

    /**
     * Joins the lines of the error body without separators, which leaves JSON content valid; a
     * read error returns whatever was read so far.
     */
    private String errorConverter(Response<JsonObject> response) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
        String line;

        try {
            while ((line = br.readLine()) != null) {

                sb.append(line);

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the current promo code again each time the screen resumes, including a campaign
        // code loaded in onCreate.
        promocodeTV.setText(promocodeText);
    }

    /**
     * Opens a dialog prefilled with the current promo code; confirming stores the typed text in
     * promocodeText, which the next registration sends, and mirrors it in promocodeTV.
     */
    public void promocodeDialog(){

        final Dialog dialog = new Dialog(this, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_promocode);

        TextView dialog_yes = dialog.getWindow().findViewById(R.id.account_yes);
        final MaterialEditText editText = dialog.getWindow().findViewById(R.id.promocode_field);
        editText.setText(promocodeText);

        dialog_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                try {
                    inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }catch (NullPointerException e){}
                promocodeText = editText.getText().toString();
                promocodeTV.setText(promocodeText);
                hideKeyboard();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Get history trips and write data to the DB
     */
    private void getHistoryOfTrips() {
        // Uses the token saved just before this call; each trip from a successful response is
        // written to the local database with writeCurrentTrip.
        ApiClient.getClient().getHistoryTrip(AppDelegate.getInstance().getToken(this)).enqueue(new Callback<GetHistoryTripsWrapper>() {

            @Override
            public void onResponse(Call<GetHistoryTripsWrapper> call, Response<GetHistoryTripsWrapper> response) {
                final GetHistoryTripsWrapper resultObj = response.body();
                if (resultObj != null) {
                    // Uses the application context because the activity has usually finished by
                    // the time this callback runs.
                    UtilDbEdit utilDbEdit = new UtilDbEdit(getApplicationContext());
                    try {
                        if (resultObj.isSuccess()) {
                            ArrayList<TripObj> trips = resultObj.getData();
                            if (trips != null) {
                                for (TripObj trip : trips) {
                                    utilDbEdit.writeCurrentTrip(trip);
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }

            @Override
            public void onFailure(Call<GetHistoryTripsWrapper> call, Throwable t) {
                t.printStackTrace();
                if (t instanceof IllegalStateException || t instanceof JsonSyntaxException) {
                    Utils.logParseError(call.request().url().toString(), LoggingInterceptor.lastJson, t);
                }
             }
        });
    }

    /**
     * Every result goes to the Facebook callbackManager first, so its login callbacks fire; only
     * RC_SIGN_IN is then treated as a Google result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                mFullName = acct.getDisplayName();
                mEmail = acct.getEmail();
                // A non-null ID token is the condition for continuing, but the server auth code is
                // what is sent, with type code "2".
                if (acct.getIdToken() != null) {
                    socialSignin("2", acct.getServerAuthCode());
                }
            } else {
                myToast(getString(R.string.fail_google_login));
            }
        }
    }

    private void pickUserAccount() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The result arrives in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Builds the App Indexing view action for this screen.
     */
    public Action getIndexApiAction() {
        // Builds an App Indexing view action with completed status for this screen.
        Thing object = new Thing.Builder()
                .setName("SignIn Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects the Google client while the activity is visible; onStop disconnects it.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }
}
