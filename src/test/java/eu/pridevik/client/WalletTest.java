/*
 * Robolectric tests of the wallet. They cover its balance and unpaid declarations, the withdraw
 * screen with its ticked sum, payout estimate and card, the result screen after success or
 * refusal, and the withdrawal history. Declarations are added on the RefundServer before login.
 * The tests check both the screens and the server's declaration JSON, whose is_paid flags a
 * withdraw sets. wallet() gives each test the same start by waiting until the balance text
 * matches, while tick and inDays drive and predict the withdraw screen.
 */
package eu.pridevik.client;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.fragments.CardsFragment;
import eu.pridevik.client.fragments.WalletFragment;
import eu.pridevik.client.fragments.WithdrawFragment;
import eu.pridevik.client.fragments.WithdrawResultFragment;
import eu.pridevik.client.fragments.WithdrawalHistoryFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WalletTest extends AppTest {

    /**
     * One card marked is_default. The withdraw screen shows its number masked as "**** 1111", and
     * without such a card the withdraw test finds the no-cards panel instead.
     */
    private static void addDefaultCard(RefundServer.User user) {
        JsonObject card = new JsonObject();
        card.addProperty("id", 1);
        card.addProperty("name", "Main");
        card.addProperty("number", "4111111111111111");
        card.addProperty("is_default", true);
        user.cards.add(card);
    }

    /**
     * Logs in and opens the wallet once the declarations are there.
     */
    private MainActivity wallet(RefundServer.User user, String balance) throws InterruptedException {
        MainActivity main = login(user);
        tap(main, R.id.main_wallet);
        // The balance is the sum of the unpaid declarations with two decimals, e.g. 12.5 + 30
        // gives "42.50". Waiting on it also ensures the declarations have loaded.
        waitFor(() -> text(main, R.id.tvBalance).equals("Balance: " + balance + " points"));
        return main;
    }

    /**
     * Clicks the child view at that index of rvDeclarations, which must be a CheckBox; the index
     * counts laid-out rows, the first being 0.
     */
    private static void tick(MainActivity main, int position) {
        ((CheckBox) ((RecyclerView) main.findViewById(R.id.rvDeclarations)).getChildAt(position)).performClick();
    }

    /**
     * Calendar.add rolls over months and years, so adding 7 days near a month's end gives a date
     * in the next month; the text is compared with tvWithdrawDate.
     */
    private static String inDays(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, days);
        return "Estimated payout: " + new SimpleDateFormat("dd.MM.yy").format(date.getTime());
    }

    @Test
    public void walletShowsTheUnpaidDeclarationsAndTheirBalance() throws Exception {
        RefundServer.User user = newUser();
        server.addDeclaration(user, 12.5f);
        server.addDeclaration(user, 30f);
        MainActivity main = wallet(user, "42.50");
        // Both unpaid declarations are listed.
        assertEquals(2, ((ListView) main.findViewById(R.id.lvDeclarations)).getCount());

        // Withdraw and withdrawal history each open their own screen, and back returns to the
        // wallet in between.
        tap(main, R.id.btnWithdraw);
        assertTrue(shown(main) instanceof WithdrawFragment);
        main.onBackPressed();
        idle();
        tap(main, R.id.btnWithdrawalHistory);
        assertTrue(shown(main) instanceof WithdrawalHistoryFragment);
    }

    @Test
    public void withdrawPaysTheTickedDeclarationsToTheDefaultCard() throws Exception {
        RefundServer.User user = newUser();
        addDefaultCard(user);
        server.addDeclaration(user, 12.5f);
        server.addDeclaration(user, 30f);
        MainActivity main = wallet(user, "42.50");
        tap(main, R.id.btnWithdraw);
        waitFor(() -> text(main, R.id.tvReceiveSum).contains("**** 1111"));
        // Row 1 is the 30-point declaration; a ticked sum over 20 estimates the payout in 7 days.
        tick(main, 1);
        assertEquals("30.00", text(main, R.id.tvWithdrawSum));
        assertEquals(inDays(7), text(main, R.id.tvWithdrawDate));

        tap(main, R.id.tvWithdraw);
        waitFor(() -> shown(main) instanceof WithdrawResultFragment);
        assertEquals(main.getString(R.string.back_to_wallet), text(main, R.id.tvAction));
        // The server now marks that declaration paid; index 1 is the second one added.
        assertTrue(user.declarations.get(1).getAsJsonObject().get("is_paid").getAsBoolean());

        tap(main, R.id.tvAction);
        assertTrue(shown(main) instanceof WalletFragment);
        // The balance drops by the paid amount, 42.50 − 30.00 = 12.50, leaving one unpaid row.
        waitFor(() -> text(main, R.id.tvBalance).equals("Balance: 12.50 points"));
        assertEquals(1, ((ListView) main.findViewById(R.id.lvDeclarations)).getCount());

        // the answer to a withdraw sent just before going back
        tap(main, R.id.btnWithdraw);
        tick(main, 0);
        // The withdraw of the remaining declaration is sent, and the screen is left before its
        // answer arrives.
        beforeTheAnswer(() -> {
            main.findViewById(R.id.tvWithdraw).performClick();
            main.onBackPressed();
        });
        waitFor(() -> user.declarations.get(0).getAsJsonObject().get("is_paid").getAsBoolean());
        // The sleep leaves time for the late answer to reach the app and for idle() to run it.
        // Afterwards the wallet must still be shown, not the result screen.
        Thread.sleep(200);
        idle();
        assertTrue(shown(main) instanceof WalletFragment);
    }

    @Test
    public void payoutDateNeedsMoreThan20AndNothingTickedIsRefused() throws Exception {
        RefundServer.User user = newUser();
        addDefaultCard(user);
        server.addDeclaration(user, 20f);
        server.addDeclaration(user, 0.01f);
        MainActivity main = wallet(user, "20.01");
        tap(main, R.id.btnWithdraw);
        // Withdrawing with nothing ticked is refused with a toast.
        tap(main, R.id.tvWithdraw);
        assertEquals(main.getString(R.string.need_to_choose_declaration), ShadowToast.getTextOfLatestToast());

        // Ticking exactly 20.00 estimates 30 days. Adding the 0.01 row makes 20.01, which is over
        // 20, so the estimate falls to 7 days.
        tick(main, 0);
        assertEquals(inDays(30), text(main, R.id.tvWithdrawDate));
        tick(main, 1);
        assertEquals(inDays(7), text(main, R.id.tvWithdrawDate));
    }

    @Test
    public void withoutDefaultCardTheWithdrawAsksForOne() throws Exception {
        RefundServer.User user = newUser();
        server.addDeclaration(user, 12.5f);
        MainActivity main = wallet(user, "12.50");
        tap(main, R.id.btnWithdraw);
        // With no default card the no-cards panel shows and withdraw is disabled; the add card
        // button leads to the cards screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.llNoCards).getVisibility());
        assertFalse(main.findViewById(R.id.tvWithdraw).isEnabled());
        tap(main, R.id.btnAddCard);
        assertTrue(shown(main) instanceof CardsFragment);
    }

    @Test
    public void refusedWithdrawShowsTheFailureToTryAgain() throws Exception {
        RefundServer.User user = newUser();
        addDefaultCard(user);
        server.addDeclaration(user, 25f);
        MainActivity main = wallet(user, "25.00");
        tap(main, R.id.btnWithdraw);
        // paid meanwhile elsewhere: the server refuses to pay it again
        user.declarations.get(0).getAsJsonObject().addProperty("is_paid", true);
        tick(main, 0);
        tap(main, R.id.tvWithdraw);
        waitFor(() -> shown(main) instanceof WithdrawResultFragment);
        // The refused payment shows something_went_wrong, and the try_again action returns to the
        // withdraw screen.
        assertEquals(main.getString(R.string.something_went_wrong), text(main, R.id.tvWithdrawResult));
        assertEquals(main.getString(R.string.try_again), text(main, R.id.tvAction));
        tap(main, R.id.tvAction);
        assertTrue(shown(main) instanceof WithdrawFragment);
    }

    @Test
    public void withdrawalHistoryListsPaidAndUnpaidDeclarations() throws Exception {
        RefundServer.User user = newUser();
        int paid = server.addDeclaration(user, 12.5f);
        int unpaid = server.addDeclaration(user, 30f);
        // This declaration is marked paid before login, so the balance counts only the 30.00 one
        // while the history still lists both.
        user.declarations.get(0).getAsJsonObject().addProperty("is_paid", true);
        MainActivity main = wallet(user, "30.00");
        tap(main, R.id.btnWithdrawalHistory);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvDeclarations);
        // Each history row reads the id, the amount with two decimals and paid or not paid, in the
        // order the declarations were added.
        assertEquals("#" + paid + " 12.50 paid", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("#" + unpaid + " 30.00 not paid", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Balance: 30.00 points", text(main, R.id.tvBalance));
    }

    @Test
    public void emptyWithdrawalHistoryShowsNoTransaction() throws Exception {
        // A user without declarations has a balance of 0.00 and an empty history.
        MainActivity main = wallet(newUser(), "0.00");
        tap(main, R.id.btnWithdrawalHistory);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoTransaction).getVisibility());
    }
}
