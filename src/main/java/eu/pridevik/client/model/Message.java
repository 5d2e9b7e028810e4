/*
 * Carries a ChatKit chat message: id, author, text, creation time and an optional image. The
 * shorter constructor stamps the current time. getImageUrl returns null until setImage supplies an
 * image.
 */
package eu.pridevik.client.model;

import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * A chat message: a text or, once an image is set, an image.
 */
public class Message implements MessageContentType.Image {
    private String id;
    private String text;
    private UserChat user;
    private Date createdAt;
    private Image image;

    public Message(String id, UserChat user, String text) {
        // The message is dated at the moment it is constructed.
        this(id, user, text, new Date());
    }

    public Message(String id, UserChat user, String text, Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public UserChat getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getImageUrl() {
        // Null when no image has been set, or when the image's url is null.
        return image == null ? null : image.url;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Holds only the image URL, which getImageUrl reads.
     */
    public static class Image {
        private String url;

        public Image(String url) {
            this.url = url;
        }
    }
}
