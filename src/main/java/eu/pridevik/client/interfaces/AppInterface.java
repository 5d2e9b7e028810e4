package eu.pridevik.client.interfaces;

/**
 * What the trip screens ask of the activity that holds them.
 */
public interface AppInterface {
    void callReceipts();

    void callVatFrom();

    void callCountyFragment(String tag);

    void editTrip();
}
