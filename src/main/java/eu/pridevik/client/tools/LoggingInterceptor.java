package eu.pridevik.client.tools;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the last answer in lastJson, which parse errors are logged with, and logs the HTTP
 * exchanges at BODY level.
 */
public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "OkHttp";

    public enum Level {
        NONE, BODY
    }

    public static String lastJson;

    private Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        lastJson = response.peekBody(Long.MAX_VALUE).string();
        if (level == Level.BODY) {
            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " " + lastJson);
        }
        return response;
    }
}
