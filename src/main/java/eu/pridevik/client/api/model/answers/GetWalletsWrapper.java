/*
 * Answer listing wallets; the JSON data field is read through getWallets.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.Wallet;

import java.util.ArrayList;

public class GetWalletsWrapper extends StatusWrapper {
    private ArrayList<Wallet> data;

    public ArrayList<Wallet> getWallets() {
        return data;
    }
}
