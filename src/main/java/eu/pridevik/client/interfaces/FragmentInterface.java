package eu.pridevik.client.interfaces;

/**
 * What a list adapter asks of the fragment that shows it.
 */
public interface FragmentInterface {
    void deleteReceipt(int id);

    void retakeReceipt(int position, String id);

    void showImage(int id, boolean isNew);
}
