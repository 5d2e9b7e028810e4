package eu.pridevik.client.tools;

import eu.pridevik.client.model.UserChat;

import java.util.UUID;

/**
 * Ids and the local user for messages made on the device.
 */
public final class MessagesFixtures {

    public static String getRandomId() {
        return UUID.randomUUID().toString();
    }

    public static UserChat getUser() {
        return new UserChat("0", "", null, true);
    }
}
