/*
 * Shows AppDelegate's countries in a plain list and writes the tapped country's id into the
 * current trip. The tag given to newInstance is kept in the arguments and decides which field is
 * set: departure for DetailsFragment.TAG_DEP, destination otherwise. After the change it calls
 * onBackPressed to go back to the previous screen.
 */
package eu.pridevik.client.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;

/**
 * The country list; a tap sets the departure (DetailsFragment.TAG_DEP) or destination country of
 * the current trip and goes back.
 */
public class CountryFragment extends ListFragment {
    private static final String EXTRA_TAG = "tag";

    public static CountryFragment newInstance(String tag) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TAG, tag);
        CountryFragment fragment = new CountryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ArrayAdapter shows each item's toString, which for Country is its name.
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                AppDelegate.getInstance().getCountries(getActivity())));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Needs a current trip already set in AppDelegate; the field is written on that object.
        TripObj trip = AppDelegate.getInstance().getCurrentTrip(getActivity());
        // The position indexes the same list the adapter shows, so it gives the tapped country's
        // id.
        int country = AppDelegate.getInstance().getCountries(getActivity()).get(position).id;
        // Any other tag, including a missing one, falls through to the destination country.
        if (DetailsFragment.TAG_DEP.equals(getArguments().getString(EXTRA_TAG))) {
            trip.departureCountry = country;
        } else {
            trip.destinationCountry = country;
        }
        // The trip is the object AppDelegate already holds, so this stores the same object back.
        AppDelegate.getInstance().setCurrentTrip(trip);
        getActivity().onBackPressed();
    }
}
