/*
 * Answer whose data is a single TripObj, the user's current trip.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.TripObj;

public class GetCurrentTripWrapper extends StatusWrapper {
    private TripObj data;

    public TripObj getData() {
        return data;
    }
}
