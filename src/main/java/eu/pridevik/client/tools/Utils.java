/*
 * Static helpers shared by the screens: a connectivity check, Base64 encoding for chat text and
 * for URLs, trip date formatting, parse-error logging and toasts.
 */
package eu.pridevik.client.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

public final class Utils {
    private static final String TAG = "Utils";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // False when there is no active network, as well as when one exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Base64 with line breaks, as chat messages travel.
     */
    public static String encodeBase64(String text) {
        // Encodes the UTF-8 bytes. DEFAULT wraps lines at 76 characters and ends with a newline,
        // so "hi" becomes "aGk=" followed by a line break.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * One line of URL-safe Base64, for paths and form fields.
     */
    public static String encodeBase64UrlSafe(String text) {
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out every line
        // break; '=' padding is kept, so "hi" gives "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decodeBase64(String text) {
        // Decodes with the standard alphabet and reads the bytes as UTF-8, so text made by
        // encodeBase64 comes back unchanged.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * A trip date (seconds) as dd.MM.yyyy.
     */
    public static String formatDate(long seconds) {
        // Multiplies by 1000 to get milliseconds and formats in the default time zone: 0 gives
        // 01.01.1970 in UTC but 31.12.1969 west of it. A new formatter is created on every call.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    public static void logParseError(String url, String json, Throwable t) {
        // Logs at error level with the throwable, so the stack trace appears next to the raw
        // answer.
        Log.e(TAG, "can't parse the answer of " + url + ": " + json, t);
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }

    public static void showErrorToast(Context context, Response<?> response) {
        // Shows the HTTP status code and reason phrase, such as "404 Not Found".
        Toast.makeText(context, response.code() + " " + response.message(), Toast.LENGTH_LONG).show();
    }
}
