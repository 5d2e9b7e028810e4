/*
 * Answer whose data carries the user's email in a public field.
 */
package eu.pridevik.client.api.model.answers;

public class GetUserWrapper extends StatusWrapper {
    private User data;

    public User getData() {
        return data;
    }

    public static class User {
        public String email;
    }
}
