/*
 * Holds the charged points and update time for each paid entry. The whole chain, StatusWrapper and
 * Error included, is Serializable, so an instance can travel in an Intent or a Bundle.
 */
package eu.pridevik.client.api.model.answers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of wallet/to_pay; WithdrawFragment also builds one to hand its result on.
 */
public class SetToPayWrapper extends StatusWrapper implements Serializable {
    private ArrayList<Data> data;

    public ArrayList<Data> getData() {
        return data;
    }

    /**
     * Lets a locally built answer receive its entries.
     */
    public void setData(ArrayList<Data> data) {
        this.data = data;
    }

    public static class Data implements Serializable {
        @SerializedName("points_charged")
        private String pointsCharged;
        @SerializedName("update_timestamp")
        private long updateTimestamp;

        public Data(String pointsCharged, long updateTimestamp) {
            this.pointsCharged = pointsCharged;
            this.updateTimestamp = updateTimestamp;
        }

        /**
         * Parsed on each call: "12.5" gives 12.5f, while a null or non-numeric string throws.
         */
        public float getPointsCharged() {
            return Float.parseFloat(pointsCharged);
        }

        public long getUpdateTimestamp() {
            return updateTimestamp;
        }
    }
}
