/*
 * Answer listing past trips as TripObj, the type that RecyclerHistoryAdapter rows show.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.TripObj;

import java.util.ArrayList;

public class GetHistoryTripsWrapper extends StatusWrapper {
    private ArrayList<TripObj> data;

    public ArrayList<TripObj> getData() {
        return data;
    }
}
