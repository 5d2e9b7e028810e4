/*
 * Callback for a row at a position being checked or unchecked.
 */
package eu.pridevik.client.interfaces;

public interface WithdrawChooseListener {
    void chooseItem(int position, boolean isChecked);
}
