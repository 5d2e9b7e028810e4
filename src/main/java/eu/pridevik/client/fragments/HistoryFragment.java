/*
 * Lists past trips in a RecyclerView, or shows a placeholder when there are none. onAttach keeps
 * the host both as MainActivity and as AppInterface. onCreateView reads the history from
 * AppDelegate and hands it to RecyclerHistoryAdapter, with this fragment as its FragmentInterface
 * callback. When the adapter calls retakeReceipt, MainActivity is asked to open
 * HistoryItemFragment for that position and id. The MainActivity reference is held only between
 * onAttach and onDetach.
 */
package eu.pridevik.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.VideoActivity;
import eu.pridevik.client.adapters.RecyclerHistoryAdapter;
import eu.pridevik.client.interfaces.AppInterface;
import eu.pridevik.client.interfaces.FragmentInterface;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.views.RecyclerLayoutManager;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements FragmentInterface {
    public static final String TAG = "NewTripFragment";

    private View rootView;

    private AppInterface fragmentHolder;

    private LinearLayout placeHolder;

    private RecyclerView mRecyclerView;

    MainActivity mainActivity;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_history, container, false);
        initialize();
        // Relies on mainActivity, which onAttach has set before the view is created.
        ArrayList<TripObj> historyTrips = AppDelegate.getInstance().getHistoryTrips(mainActivity);

        final RecyclerLayoutManager mLayoutManager = new RecyclerLayoutManager(getActivity());
        final RecyclerHistoryAdapter mAdapter = new RecyclerHistoryAdapter(mainActivity, this, historyTrips);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // With an empty list the recycler is hidden and the placeholder keeps whatever visibility
        // the layout gives it.
        if (historyTrips.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.GONE);
        } else mRecyclerView.setVisibility(View.GONE);

        rootView.findViewById(R.id.video_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), VideoActivity.class));
            }
        });
        return rootView;
    }



    private void initialize() {
        mRecyclerView = rootView.findViewById(R.id.history_trip_recycler_view);
        placeHolder = rootView.findViewById(R.id.history_placeholder);
    }

    @Override
    public void deleteReceipt(int id) {

    }

    @Override
    public void retakeReceipt(int position, String id) {
        // Opens the detail screen for the tapped history item, passing its list position and
        // string id on to HistoryItemFragment.
        mainActivity.navigateToFragment(HistoryItemFragment.newInstance(position, id), true);
    }

    @Override
    public void showImage(int id, boolean isNew) {

    }

    @Override
    public void onAttach(Context context) {
        // This cast comes before the try, so a host that is not a MainActivity fails here with a
        // plain ClassCastException and never reaches the rethrow below.
        mainActivity = (MainActivity) context;
        super.onAttach(context);
        try {
            fragmentHolder = (AppInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach so the fragment keeps no reference to the activity once
        // detached.
        this.mainActivity = null;
    }


}
