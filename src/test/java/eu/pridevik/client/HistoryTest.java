/*
 * Checks the history screen. Two past trips added on the server before login are stored after
 * sign-in, listed as rows and opened on tap. A user with no past trips sees only the placeholder.
 */
package eu.pridevik.client;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.fragments.HistoryItemFragment;
import eu.pridevik.client.tools.AppDelegate;

import org.junit.Test;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTest {

    @Test
    public void historyListsThePastTripsAndOpensTheTappedOne() throws Exception {
        RefundServer.User user = newUser();
        server.addPastTrip(user, 1700000000L, 1700500000L, 1, 2, "Paris", "AF1");
        server.addPastTrip(user, 1710000000L, 1710500000L, 3, 4, "Madrid", "IB2");
        MainActivity main = login(user);
        // Waits until both trips are stored, so the screen opens with the full list.
        waitFor(() -> AppDelegate.getInstance().getHistoryTrips(main).size() == 2);
        tap(main, R.id.main_history);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.history_trip_recycler_view);
        assertEquals(View.GONE, main.findViewById(R.id.history_placeholder).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is the Madrid trip, the second one added, and its text begins with the route line
        // the test expects.
        TextView second = (TextView) list.getChildAt(1);
        assertTrue(second.getText().toString().startsWith("Italy - Spain\n"));

        second.performClick();
        // Tapping the row opens the item screen with that trip's city, flight and departure.
        waitFor(() -> shown(main) instanceof HistoryItemFragment);
        assertEquals("Madrid", text(main, R.id.history_item_city));
        assertEquals("IB2", text(main, R.id.history_item_flight));
        assertEquals("Italy", text(main, R.id.history_item_departure));
    }

    @Test
    public void noPastTripsShowThePlaceholder() throws Exception {
        MainActivity main = login(newUser());
        tap(main, R.id.main_history);
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_placeholder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.history_trip_recycler_view).getVisibility());
    }
}
