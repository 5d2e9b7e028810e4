/*
 * Robolectric tests of the trip screens. They cover the details of the current trip, editing and
 * saving it, the date pickers, the receipts and VAT forms tabs and the video tutorial. Each test
 * fills a RefundServer.User and logs in through the AppTest helpers. It then drives views by id
 * with tap, type and waitFor, and checks screen text, toasts, dialogs or the user's trip JSON,
 * which holds what the app sent. Dates in that JSON are Unix seconds, so the tests multiply by
 * 1000 wherever Java or Android expects milliseconds.
 */
package eu.pridevik.client;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.VideoView;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.activities.VideoActivity;
import eu.pridevik.client.fragments.CountryFragment;
import eu.pridevik.client.fragments.DetailsFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripTest extends AppTest {
    /**
     * A Unix time in seconds; END lies ten days later, 10 × 86400 = 864000 seconds on.
     */
    private static final long START = 1767225600L;
    private static final long END = START + 10 * 86400;

    /**
     * The details test expects country ids 1 and 2 to show as Germany and France, and the edit
     * test relies on id 2 staying the destination.
     */
    private RefundServer.User userWithTrip() {
        RefundServer.User user = newUser();
        user.trip.addProperty("date_start", START);
        user.trip.addProperty("date_end", END);
        user.trip.addProperty("departure_country", 1);
        user.trip.addProperty("destination_country", 2);
        user.trip.addProperty("city", "Munich");
        user.trip.addProperty("flight_number", "LH123");
        return user;
    }

    /**
     * SimpleDateFormat built from a pattern alone uses the JVM's default time zone and locale, so
     * the expected strings match only while the app formats with the same defaults.
     */
    private static String date(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    @Test
    public void detailsShowTheCurrentTrip() throws Exception {
        MainActivity main = login(userWithTrip());
        assertEquals(date("dd.MM.yyyy", START), text(main, R.id.details_from));
        // The end date shows hours and minutes, while the start date shows only the day.
        assertEquals(date("dd.MM.yyyy HH:mm", END), text(main, R.id.details_to));
        assertEquals("Germany", text(main, R.id.details_departure_country));
        assertEquals("France", text(main, R.id.details_final_destination_country));
        assertEquals("Munich", text(main, R.id.details_city));
        assertEquals("LH123", text(main, R.id.details_flight_number));
        // The title joins the departure country and the short end date with two spaces.
        assertEquals("Germany  " + date("dd.MM.yy", END), text(main, R.id.title_text));
    }

    @Test
    public void editedTripIsSentToTheServer() throws Exception {
        RefundServer.User user = userWithTrip();
        MainActivity main = login(user);
        tap(main, R.id.details_departure_country);
        ListView countries = ((CountryFragment) shown(main)).getListView();
        // Row position 2 ends up as departure id 3, shown as Italy, as the checks below show; the
        // destination keeps id 2.
        countries.performItemClick(countries, 2, 2);
        waitFor(() -> shown(main) instanceof DetailsFragment);
        assertEquals("Italy", text(main, R.id.details_departure_country));
        assertEquals("France", text(main, R.id.details_final_destination_country));

        type(main, R.id.details_city, "Milan");
        tap(main, R.id.details_save_edit);
        // The server copy is read only after the trip_saved toast has appeared, since the save
        // answer arrives later than the tap.
        waitFor(() -> main.getString(R.string.trip_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, user.trip.get("departure_country").getAsInt());
        assertEquals(2, user.trip.get("destination_country").getAsInt());
        assertEquals("Milan", user.trip.get("city").getAsString());
    }

    @Test
    public void dateDialogsKeepTheirLimitsAndAStartAfterTheEndIsRefused() throws Exception {
        RefundServer.User user = userWithTrip();
        MainActivity main = login(user);
        // One 365-day year in milliseconds: 365 × 86400000 = 31536000000.
        long year = 365L * 24 * 60 * 60 * 1000;
        tap(main, R.id.details_to);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The end-date picker is bounded one year on either side of the trip's start, not of its
        // end.
        assertEquals(START * 1000 + year, dialog.getDatePicker().getMaxDate());
        assertEquals(START * 1000 - year, dialog.getDatePicker().getMinDate());
        dialog.dismiss();

        tap(main, R.id.details_from);
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // In the same way, the start-date picker is bounded around the end date.
        assertEquals(END * 1000 + year, dialog.getDatePicker().getMaxDate());
        assertEquals(END * 1000 - year, dialog.getDatePicker().getMinDate());
        // two days after the end
        String[] after = date("yyyy M d", END + 2 * 86400).split(" ");
        // The "M" pattern counts months from 1, while DatePicker counts them from 0, hence the
        // minus one.
        dialog.updateDate(Integer.parseInt(after[0]), Integer.parseInt(after[1]) - 1, Integer.parseInt(after[2]));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        tap(main, R.id.details_save_edit);
        // A start two days after the end is refused with date_error on save, and the server keeps
        // the old start.
        assertEquals(main.getString(R.string.date_error), ShadowToast.getTextOfLatestToast());
        assertEquals(START, user.trip.get("date_start").getAsLong());
    }

    @Test
    public void receiptsAndVatFormsTabsListTheTrip() throws Exception {
        RefundServer.User user = newUser();
        server.addReceipt(user, "Duty Free", 120.5f);
        int declaration = server.addDeclaration(user, 12.5f);
        MainActivity main = login(user);

        tap(main, R.id.current_trip_receipts);
        waitFor(() -> shown(main) instanceof ListFragment);
        // The amount 120.5 is listed with two decimals.
        assertEquals("Duty Free 120.50", ((ListFragment) shown(main)).getListAdapter().getItem(0).toString());

        // Going back returns to the trip screen, where the VAT forms button can be tapped.
        main.onBackPressed();
        tap(main, R.id.current_trip_vat_forms);
        waitFor(() -> shown(main) instanceof ListFragment);
        assertEquals("#" + declaration + " 12.50", ((ListFragment) shown(main)).getListAdapter().getItem(0).toString());
    }

    @Test
    public void videoTutorialPlaysFromTripAndHistory() throws Exception {
        MainActivity main = login(newUser());
        // The same checks run once from the trip screen and once from the history screen.
        for (int screen : new int[]{R.id.main_trip, R.id.main_history}) {
            tap(main, screen);
            tap(main, R.id.video_tutorial);
            Intent intent = startedBy(main);
            // setup() takes the activity through create, start and resume with the intent that the
            // tutorial button started.
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            VideoView view = (VideoView) video.findViewById(R.id.video_view);
            // The video is the app's raw tutorial resource, addressed by package name and resource
            // id, and it must already be playing.
            assertEquals("android.resource://eu.pridevik.client/" + R.raw.tutorial, shadowOf(view).getVideoURIString());
            assertTrue(view.isPlaying());
        }
    }
}
