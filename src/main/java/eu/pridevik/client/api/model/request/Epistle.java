package eu.pridevik.client.api.model.request;

/**
 * A chat message sent to a thread; the text is Base64.
 */
public class Epistle {
    private String epistle;
    private String activeThread;

    public Epistle(String epistle, String activeThread) {
        this.epistle = epistle;
        this.activeThread = activeThread;
    }
}
