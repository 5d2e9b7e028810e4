/*
 * Robolectric tests of the WeChat wallet screen. A QR image picked from the gallery becomes a
 * wallet on the server and can be made default, and failures of edit and update are shown and
 * undone. pick answers the app's ACTION_PICK request with a file URI, and weChatWithWallet brings
 * each test to a screen showing an added wallet. Several steps leave the screen before the server
 * answers, checking that late answers and a later return still give the right state.
 */
package eu.pridevik.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import eu.pridevik.client.activities.MainActivity;
import eu.pridevik.client.tools.AppDelegate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import refund.RefundServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatTest extends AppTest {
    /**
     * A relative path, resolved against the JVM's working directory; the app's own placeholder
     * image serves as the QR code.
     */
    private static final File QR_CODE = new File("src/main/res/drawable/receipt_placeholder.png");

    /**
     * Checks only the view's own visibility, whereas isShown, used below, also needs every parent
     * to be visible.
     */
    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Taps the button and picks the file in the gallery.
     */
    private static void pick(MainActivity main, int button, File file) {
        tap(main, button);
        // Takes the next request made with startActivityForResult off Robolectric's queue and
        // answers it as the gallery would.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Leaving during the load and the upload must not break the screen. On return, the empty state
     * shows only the add button, and after the upload the wallet image holds a drawable.
     */
    private MainActivity weChatWithWallet(RefundServer.User user) throws Exception {
        MainActivity main = login(user);
        // the answers to the load and to the upload come after the user left the screen
        beforeTheAnswer(() -> {
            tap(main, R.id.main_wechat);
            tap(main, R.id.main_trip);
        });
        tap(main, R.id.main_wechat);
        waitFor(() -> visible(main, R.id.ivAddWallet));
        assertFalse(main.findViewById(R.id.ivWallet).isShown() || main.findViewById(R.id.chbWalletDefault).isShown());
        beforeTheAnswer(() -> {
            pick(main, R.id.ivAddWallet, QR_CODE);
            tap(main, R.id.main_trip);
        });
        tap(main, R.id.main_wechat);
        waitFor(() -> visible(main, R.id.ivWallet)
                && ((ImageView) main.findViewById(R.id.ivWallet)).getDrawable() != null);
        return main;
    }

    @Test
    public void weChatWalletIsAddedFromTheGalleryAndMadeDefault() throws Exception {
        RefundServer.User user = newUser();
        MainActivity main = weChatWithWallet(user);
        JsonObject wallet = user.wallets.get("wechat");
        // the image host serves the file only to a request with the access token
        assertArrayEquals(Files.readAllBytes(QR_CODE.toPath()), server.file(wallet.getAsJsonArray("files").get(0).getAsString()));
        // The app keeps the new wallet's server id, which is read through AppDelegate.
        assertEquals(wallet.get("id").getAsString(), AppDelegate.getInstance().getWeChatId(main));

        CheckBox isDefault = (CheckBox) main.findViewById(R.id.chbWalletDefault);
        // Changing the box shows the done button; saving then sets is_default on the server and
        // disables the box.
        isDefault.performClick();
        assertTrue(visible(main, R.id.weChatEditDone));
        tap(main, R.id.weChatEditDone);
        waitFor(() -> wallet.get("is_default").getAsBoolean() && !isDefault.isEnabled());
        assertTrue(AppDelegate.getInstance().isWeChatDefault(main));
    }

    @Test
    public void failedEditFallsBackToAddAndFailedUpdateRevertsTheBox() throws Exception {
        RefundServer.User user = newUser();
        MainActivity main = weChatWithWallet(user);
        // A zero-byte temp file makes the edit fail. The screen returns to add, shows
        // edit_wallet_error in a dialog, and the server holds no wallet.
        pick(main, R.id.llEditWallet, File.createTempFile("empty", ".png"));
        waitFor(() -> visible(main, R.id.ivAddWallet) && ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.edit_wallet_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(user.wallets.isEmpty());

        pick(main, R.id.ivAddWallet, QR_CODE);
        // Waits until the upload is stored and the progress indicator is hidden.
        waitFor(() -> user.wallets.containsKey("wechat") && !visible(main, R.id.we_chat_progress));
        // the wallet is gone on the server: making it default fails
        user.wallets.clear();
        CheckBox isDefault = (CheckBox) main.findViewById(R.id.chbWalletDefault);
        isDefault.performClick();
        tap(main, R.id.weChatEditDone);
        // After this toast the box must be unchecked again, since the update failed.
        waitFor(() -> "No wechat wallet".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(isDefault.isChecked());

        // the answer to an update that comes after the user left the screen
        isDefault.performClick();
        beforeTheAnswer(() -> {
            tap(main, R.id.weChatEditDone);
            tap(main, R.id.main_trip);
        });
        // On return the server still has no wallet, so the add button shows.
        tap(main, R.id.main_wechat);
        waitFor(() -> visible(main, R.id.ivAddWallet));
    }
}
