/*
 * Implements ChatKit's IUser through getters for id, name and avatar. MessagesFixtures.getUser
 * builds the local user with an empty name and a null avatar.
 */
package eu.pridevik.client.model;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * A chat participant; id "0" is the local user.
 */
public class UserChat implements IUser {
    private String id;
    private String name;
    private String avatar;
    private boolean online;

    public UserChat(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.online = online;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
