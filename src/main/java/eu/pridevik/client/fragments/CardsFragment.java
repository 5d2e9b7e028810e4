/*
 * Lists the user's cards as text rows built from AppDelegate's in-memory card list. A row tap
 * opens AddNewCardFragment with that card's id, and the add button opens it with -1. When
 * AddNewCardFragment has set AppDelegate's needUpdate flag, onResume asks MainActivity to load the
 * cards again. mainActivity is set in onAttach and cleared in onDetach, so the click handlers and
 * onResume depend on the fragment being attached.
 */
package eu.pridevik.client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.pridevik.client.R;
import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.model.Card;
import eu.pridevik.client.tools.AppDelegate;

import java.util.ArrayList;

/**
 * The user's cards. A tap opens a card to edit or delete, the add button a new one; once
 * AddNewCardFragment has changed a card, the list is loaded again from the server.
 */
public class CardsFragment extends Fragment {
    public static final String TAG = CardsFragment.class.getSimpleName();

    MainActivity mainActivity;
    private ListView lvCards;

    public static CardsFragment newInstance() {
        return new CardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_cards, container, false);
        lvCards = view.findViewById(R.id.lvCards);
        lvCards.setEmptyView(view.findViewById(R.id.tvNoCards));
        lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The row position indexes AppDelegate's card list directly. This matches the row
                // because showCards builds the rows from the same list in the same order, as long
                // as the list has not been replaced since then.
                mainActivity.navigateToFragment(AddNewCardFragment.newInstance(AppDelegate.getInstance().getCards().get(position).id), true);
            }
        });
        view.findViewById(R.id.btnAddNewCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is passed in place of a card id to ask for a new card.
                mainActivity.navigateToFragment(AddNewCardFragment.newInstance(-1), true);
            }
        });
        showCards();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loading, so resuming again does not start a second load for
        // the same change.
        if (AppDelegate.getInstance().isNeedUpdate()) {
            AppDelegate.getInstance().setNeedUpdate(false);
            mainActivity.loadCards();
        }
    }

    /**
     * Shows each card's name, its number with the middle digits masked, and the default mark.
     */
    public void showCards() {
        ArrayList<String> rows = new ArrayList<>();
        for (Card card : AppDelegate.getInstance().getCards()) {
            // Keeps the first four characters and everything from index 12 on, so
            // "1234567890123456" becomes "1234 **** **** 3456". A number shorter than 12
            // characters makes substring throw StringIndexOutOfBoundsException.
            String number = card.number.substring(0, 4) + " **** **** " + card.number.substring(12);
            // Both string resources take the name and the masked number as their format arguments;
            // only the resource differs for the default card.
            rows.add(getString(card.is_default ? R.string.card_row_default : R.string.card_row, card.name, number));
        }
        // A new adapter is set on each call, so calling showCards again after the list changes
        // redraws all rows.
        lvCards.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }
}
