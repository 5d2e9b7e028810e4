/*
 * Answer whose data is the card list that MainActivity.loadCards stores in AppDelegate.
 */
package eu.pridevik.client.api.model.answers;

import eu.pridevik.client.model.Card;

import java.util.ArrayList;

public class GetCardsWrapper extends StatusWrapper {
    private ArrayList<Card> data;

    public ArrayList<Card> getData() {
        return data;
    }
}
