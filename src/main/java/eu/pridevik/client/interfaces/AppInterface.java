package eu.pridevik.client.interfaces;

/**
 * What the trip screens ask of the activity that holds them.
 */
public interface AppInterface {
    void callReceipts();

    void callVatForm();

    void callCountryFragment(String tag);

    void editTrip();
}
