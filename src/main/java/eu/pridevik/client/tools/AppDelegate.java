/*
 * Works as a process-wide singleton: onCreate stores the instance, and screens reach it through
 * getInstance. It holds two kinds of state. Values in SharedPreferences, stored under the PREF_
 * keys, survive restarts. The card, country and declaration lists, the current trip and the
 * counters and flags live in memory and are lost when the process ends. onCreate also sets up the
 * image loader, and clearSession resets most of both kinds.
 */
package eu.pridevik.client.tools;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import eu.pridevik.client.api.model.answers.GetUserWrapper;
import eu.pridevik.client.database.UtilDbEdit;
import eu.pridevik.client.model.Card;
import eu.pridevik.client.model.Country;
import eu.pridevik.client.model.Declaration;
import eu.pridevik.client.model.TripObj;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

/**
 * The application: the session kept in the preferences "tax_free_app_key", and what the screens
 * loaded from the server while the app runs.
 */
public class AppDelegate extends Application {
    private static final String PREFERENCES = "tax_free_app_key";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_CURRENT_TRIP_ID = "current_trip_id";
    private static final String PREF_HAS_PASSPORT = "has_passport";
    private static final String PREF_USER = "user";
    private static final String PREF_WE_CHAT_ID = "we_chat_id";
    private static final String PREF_WE_CHAT_DEFAULT = "we_chat_default";

    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static AppDelegate instance;

    /**
     * The lists start empty, so screens can iterate over them before the first server load.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private ArrayList<Country> countries = new ArrayList<>();
    private ArrayList<Declaration> declarations = new ArrayList<>();
    private TripObj currentTrip;
    /**
     * Read and cleared by CardsFragment.onResume, which then reloads the cards.
     */
    private boolean needUpdate;
    /**
     * Memory only, so it goes back to 0 when the process is restarted.
     */
    private int notificationCount;
    private int firstLogin;
    // 1 while MainActivity is in the foreground, else 0
    private int activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the image loader is initialised, so getInstance works from the first screen
        // on.
        instance = this;
        // Images are fetched with the headers a screen hands over in extraForDownloader.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
                        HttpURLConnection connection = super.createConnection(url, extra);
                        // Each entry of a Map passed as extra becomes a request header, with key
                        // and value turned into strings by String.valueOf; a map {"X": 1} adds the
                        // header "X: 1". Any other extra, including null, adds no headers.
                        if (extra instanceof Map) {
                            for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
                                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                            }
                        }
                        return connection;
                    }
                })
                .build());
    }

    public static AppDelegate getInstance() {
        return instance;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Every caller shares the same private preferences file, whatever context it passes.
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Takes a ContextWrapper (any activity or service): Context itself has a hidden static
     * getToken(Context), which an instance method can't override.
     */
    public String getToken(ContextWrapper context) {
        // Returns "" when no token has been stored yet or after clearSession.
        return getSharedPreferences(context).getString(PREF_TOKEN, "");
    }

    public void setToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(PREF_TOKEN, token).apply();
    }

    public Integer getCurrentTripId(Context context) {
        // Returns 0 when no trip id is stored; the int is boxed, so the result is never null.
        return getSharedPreferences(context).getInt(PREF_CURRENT_TRIP_ID, 0);
    }

    public void setCurrentTripId(Context context, int tripId) {
        getSharedPreferences(context).edit().putInt(PREF_CURRENT_TRIP_ID, tripId).apply();
    }

    public void setHasPassport(Context context, boolean hasPassport) {
        getSharedPreferences(context).edit().putBoolean(PREF_HAS_PASSPORT, hasPassport).apply();
    }

    public void setFirstLogin(int firstLogin) {
        // Kept in memory only.
        this.firstLogin = firstLogin;
    }

    /**
     * The user of the last profile/view, or null before the first one.
     */
    public GetUserWrapper.User getUser(Context context) {
        return new Gson().fromJson(getSharedPreferences(context).getString(PREF_USER, null), GetUserWrapper.User.class);
    }

    public void setUser(Context context, GetUserWrapper.User user) {
        // Stores the whole user as one JSON string, which getUser parses back.
        getSharedPreferences(context).edit().putString(PREF_USER, new Gson().toJson(user)).apply();
    }

    public String getWeChatId(Context context) {
        // Null until a WeChat id is stored, and again after clearSession.
        return getSharedPreferences(context).getString(PREF_WE_CHAT_ID, null);
    }

    public void setWeChatId(Context context, String weChatId) {
        getSharedPreferences(context).edit().putString(PREF_WE_CHAT_ID, weChatId).apply();
    }

    public boolean isWeChatDefault(Context context) {
        // False when nothing is stored.
        return getSharedPreferences(context).getBoolean(PREF_WE_CHAT_DEFAULT, false);
    }

    public void setWeChatDefault(Context context, boolean isDefault) {
        getSharedPreferences(context).edit().putBoolean(PREF_WE_CHAT_DEFAULT, isDefault).apply();
    }

    public ArrayList<Card> getCards() {
        // Returns the held list itself, not a copy, so callers that change it change what every
        // screen sees.
        return cards;
    }

    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public ArrayList<Country> getCountries(Context context) {
        // The context is not used; the list stays empty until setCountries runs.
        return countries;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public String getCountryName(int id) {
        // Linear scan that returns the first matching name, or "" when no country has the id, for
        // example when the countries are not loaded yet.
        for (Country country : countries) {
            if (country.id == id) {
                return country.name;
            }
        }
        return "";
    }

    public ArrayList<Declaration> getDeclarations() {
        return declarations;
    }

    public void setDeclarations(ArrayList<Declaration> declarations) {
        this.declarations = declarations;
    }

    public TripObj getCurrentTrip(Context context) {
        // Null until setCurrentTrip runs, and again after clearSession.
        return currentTrip;
    }

    public void setCurrentTrip(TripObj currentTrip) {
        this.currentTrip = currentTrip;
    }

    public ArrayList<TripObj> getHistoryTrips(Context context) {
        // Opens a new helper on each call; getTrips reads the whole table and closes the database.
        return new UtilDbEdit(context).getTrips();
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public int isActivity() {
        // 1 or 0, as described at the field.
        return activity;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    /**
     * Forgets the session: token, trip, cards, declarations, the history trips and the chat state.
     * The user stays, so the sign-in screen still offers the email.
     */
    public void clearSession(Context context) {
        // apply writes the removals in the background. The three chat keys are given as string
        // literals, so they must stay the same as the names their writers use.
        getSharedPreferences(context).edit()
                .remove(PREF_TOKEN).remove(PREF_CURRENT_TRIP_ID).remove(PREF_HAS_PASSPORT)
                .remove(PREF_WE_CHAT_ID).remove(PREF_WE_CHAT_DEFAULT)
                .remove("pref_active_thread").remove("pref_chat_message_count").remove("is_get_messages_first_time")
                .apply();
        // Deletes every history trip from the SQLite table.
        new UtilDbEdit(context).clearTrips();
        // Fresh lists rather than clear(), so a list handed out earlier keeps its contents.
        cards = new ArrayList<>();
        declarations = new ArrayList<>();
        currentTrip = null;
        // The countries, needUpdate, firstLogin and activity are left unchanged.
        notificationCount = 0;
    }
}
