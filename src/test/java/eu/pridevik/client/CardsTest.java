/*
 * Drives the cards screen of a logged-in user through the main activity: adding, renaming and
 * deleting cards, then checking both the list rows and the cards the server stored for the user.
 * The helpers build on each other. addCard opens the form, picks a currency by spinner position
 * and calls save. save types the number and expiry key by key so their field watchers run, sets
 * the name, and taps save. addCard then waits for the list screen to come back with the expected
 * row count.
 */
package eu.pridevik.client;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.fragments.AddNewCardFragment;
import eu.pridevik.client.fragments.CardsFragment;
import eu.pridevik.client.tools.AppDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CardsTest extends AppTest {

    /**
     * Types key by key, so the field's watcher sees each one.
     */
    private static void typeKeys(MainActivity main, int id, String keys) {
        EditText field = (EditText) main.findViewById(id);
        // Clearing first makes each call start from an empty field, so earlier text never mixes
        // with the new keys.
        field.setText("");
        for (char key : keys.toCharArray()) {
            field.append(String.valueOf(key));
        }
    }

    private static String row(MainActivity main, int position) {
        // The row text is the adapter item's toString, e.g. "Main 4111 **** **** 1111 (default)"
        // for the first card added.
        return ((ListView) main.findViewById(R.id.lvCards)).getAdapter().getItem(position).toString();
    }

    /**
     * Does not wait. Callers either wait for the list or read the toast the form raises straight
     * after the tap.
     */
    private static void save(MainActivity main, String name, String number, String expiry) {
        typeKeys(main, R.id.add_card_number_field, number);
        typeKeys(main, R.id.add_card_exripe_field, expiry);
        type(main, R.id.add_card_name_field, name);
        tap(main, R.id.add_card_save_card);
    }

    /**
     * currency is a spinner position, and cards is the row count to wait for. In the assertions
     * below, position 1 gave GBP and position 2 gave USD. The expiry is always "1230".
     */
    private void addCard(MainActivity main, String name, String number, int currency, int cards) throws InterruptedException {
        tap(main, R.id.btnAddNewCard);
        ((Spinner) main.findViewById(R.id.currency_spinner)).setSelection(currency);
        save(main, name, number, "1230");
        // Waits for the list screen and the new count together, so the check cannot pass on the
        // list shown before the save.
        waitFor(() -> shown(main) instanceof CardsFragment && ((ListView) main.findViewById(R.id.lvCards)).getCount() == cards);
    }

    private static void openCard(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.lvCards);
        // Passes the list as the clicked view and the position as the row id.
        list.performItemClick(list, position, position);
        idle();
    }

    @Test
    public void cardsAreAddedEditedAndDeleted() throws Exception {
        RefundServer.User user = newUser();
        MainActivity main = login(user);
        tap(main, R.id.main_cards);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoCards).getVisibility());

        addCard(main, "Main", "4111111111111111", 1, 1);
        assertEquals("Main 4111 **** **** 1111 (default)", row(main, 0));
        addCard(main, "Spare", "5500000000000004", 2, 2);
        assertEquals("Spare 5500 **** **** 0004", row(main, 1));
        // The expiry typed as "1230" reaches the server as year "2030".
        assertEquals("2030", user.cards.get(1).getAsJsonObject().get("expire_year").getAsString());

        openCard(main, 0);
        type(main, R.id.add_card_name_field, "Travel");
        tap(main, R.id.add_card_save_card);
        waitFor(() -> shown(main) instanceof CardsFragment && row(main, 0).startsWith("Travel "));
        // Renaming keeps the other fields: card 0, added with spinner position 1, still has
        // currency GBP.
        assertEquals("GBP", user.cards.get(0).getAsJsonObject().get("currency").getAsString());

        openCard(main, 0);
        // The wait below compares references. It ends once the cached card list has been replaced
        // by the reload after the delete.
        Object before = AppDelegate.getInstance().getCards();
        tap(main, R.id.llDelCard);
        waitFor(() -> shown(main) instanceof CardsFragment && AppDelegate.getInstance().getCards() != before);
        // With the default card deleted, the remaining card is shown and stored as the new
        // default.
        assertEquals("Spare 5500 **** **** 0004 (default)", row(main, 0));
        JsonObject left = user.cards.get(0).getAsJsonObject();
        assertEquals("Spare", left.get("name").getAsString());
        assertEquals("5500000000000004", left.get("number").getAsString());
        assertEquals("USD", left.get("currency").getAsString());
        assertTrue(left.get("is_default").getAsBoolean());
    }

    @Test
    public void cardFormTypesDashesAndSlashAndRefusesBadCards() throws Exception {
        RefundServer.User user = newUser();
        MainActivity main = login(user);
        tap(main, R.id.main_cards);
        addCard(main, "Main", "4111111111111111", 0, 1);
        tap(main, R.id.btnAddNewCard);

        typeKeys(main, R.id.add_card_number_field, "4111111111111111");
        // Sixteen digits gain a dash after every four, and "1230" gains a slash after the month.
        assertEquals("4111-1111-1111-1111", text(main, R.id.add_card_number_field));
        typeKeys(main, R.id.add_card_exripe_field, "1230");
        assertEquals("12/30", text(main, R.id.add_card_exripe_field));

        // Each save below keeps the form open. Fourteen digits are refused, month 13 and year 15
        // are refused, and a repeat of the saved number names the existing card in its toast.
        save(main, "Short", "41111111111111", "1230");
        assertEquals(main.getString(R.string.incorect_card_number), ShadowToast.getTextOfLatestToast());
        save(main, "Month", "5500000000000004", "1330");
        assertEquals("enter valid date please", ShadowToast.getTextOfLatestToast());
        save(main, "Year", "5500000000000004", "1215");
        assertEquals("enter valid date please", ShadowToast.getTextOfLatestToast());
        save(main, "Twice", "4111111111111111", "1230");
        assertEquals("A card 4111 **** **** 1111 already exists", ShadowToast.getTextOfLatestToast());

        // None of the refused saves left the form, reached the server or closed the activity.
        assertTrue(shown(main) instanceof AddNewCardFragment);
        assertEquals(1, user.cards.size());
        assertFalse(main.isFinishing());
    }
}
