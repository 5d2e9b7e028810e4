/*
 * Sign-in answer: a data object with the access token, the current trip id, a passport flag and a
 * first-login number, mapped from snake_case and hyphenated keys.
 */
package eu.pridevik.client.api.model.answers;

import com.google.gson.annotations.SerializedName;

public class LoginWrapper extends StatusWrapper {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * A hyphen is not allowed in a Java name, so the annotation maps this key.
         */
        @SerializedName("access-token")
        private String accessToken;
        @SerializedName("current_trip_id")
        private int currentTripId;
        @SerializedName("has_passport")
        private boolean hasPassport;
        @SerializedName("first_login")
        private int firstLogin;

        public String getAccessToken() {
            return accessToken;
        }

        public int getCurrentTripId() {
            return currentTripId;
        }

        public boolean getIsHasPassport() {
            return hasPassport;
        }

        public int getIsFirstLogin() {
            return firstLogin;
        }
    }
}
