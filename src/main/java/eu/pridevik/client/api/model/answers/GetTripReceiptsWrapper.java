/*
 * Answer listing a trip's receipts, each a shop name and an amount.
 */
package eu.pridevik.client.api.model.answers;

import java.util.ArrayList;
import java.util.Locale;

public class GetTripReceiptsWrapper extends StatusWrapper {
    private ArrayList<Receipt> data;

    public ArrayList<Receipt> getData() {
        return data;
    }

    public static class Receipt {
        private String shop;
        private float amount;

        @Override
        public String toString() {
            // Two decimals in the default locale: shop "A" with 3.456 gives "A 3.46".
            return String.format(Locale.getDefault(), "%s %.2f", shop, amount);
        }
    }
}
