// Stand-in for chatkit (com.stfalcon.chatkit), which no registry serves: content kinds of a message.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    /**
     * A message that shows an image; a null url makes it a text message.
     */
    interface Image extends IMessage {
        String getImageUrl();
    }
}
