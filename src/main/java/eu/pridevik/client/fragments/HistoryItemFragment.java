/*
 * Shows one trip from the SQLite history, chosen by the id kept in the fragment arguments.
 * onCreateView reads all history trips, keeps the one whose id matches, and fills the text views
 * with the country names looked up in AppDelegate, the start and end dates formatted by
 * Utils.formatDate, the city and the flight number. The trip must be in the history when the view
 * is created.
 */
package eu.pridevik.client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.Utils;

/**
 * One past trip, found by its id, read-only.
 */
public class HistoryItemFragment extends Fragment {
    private static final String EXTRA_ID = "id";

    public static HistoryItemFragment newInstance(int position, String id) {
        Bundle args = new Bundle();
        // The id is kept in the arguments Bundle, which the framework restores when it recreates
        // the fragment, so the lookup works after recreation too.
        args.putString(EXTRA_ID, id);
        HistoryItemFragment fragment = new HistoryItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_history_item, container, false);
        AppDelegate appDelegate = AppDelegate.getInstance();
        TripObj trip = null;
        // Each call opens the database and reads the whole trips table.
        for (TripObj historyTrip : appDelegate.getHistoryTrips(getActivity())) {
            // There is no break, so the last match would win; the table's primary key on id allows
            // at most one.
            if (historyTrip.id.equals(getArguments().getString(EXTRA_ID))) {
                trip = historyTrip;
            }
        }
        ((TextView) view.findViewById(R.id.history_item_departure)).setText(appDelegate.getCountryName(trip.departureCountry));
        ((TextView) view.findViewById(R.id.history_item_destination)).setText(appDelegate.getCountryName(trip.destinationCountry));
        ((TextView) view.findViewById(R.id.history_item_dates)).setText(getString(R.string.history_item_dates,
                Utils.formatDate(trip.dateStart), Utils.formatDate(trip.dateEnd)));
        ((TextView) view.findViewById(R.id.history_item_city)).setText(trip.city);
        ((TextView) view.findViewById(R.id.history_item_flight)).setText(trip.flightNumber);
        return view;
    }
}
