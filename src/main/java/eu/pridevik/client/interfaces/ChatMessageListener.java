package eu.pridevik.client.interfaces;

public interface ChatMessageListener {
    /**
     * @param notificationCount operator messages that came since the last poll
     */
    void messageReceived(int notificationCount);
}
