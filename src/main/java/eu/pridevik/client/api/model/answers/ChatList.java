/*
 * Gson target for the chat answer: data holds threads, each thread holds epistles, and each
 * epistle points to a Client and a Created stamp. Client and Created sit directly under ChatList
 * rather than inside Epistle, so they are referred to as ChatList.Client and ChatList.Created. Any
 * level is null when its key is missing.
 */
package eu.pridevik.client.api.model.answers;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of community/load and community/send: the user's chat threads with their epistles.
 */
public class ChatList extends StatusWrapper {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Inside Data, the name Thread means this nested class, not java.lang.Thread.
         */
        private ArrayList<Thread> threads;

        public ArrayList<Thread> getThreads() {
            return threads;
        }

        public static class Thread {
            private String id;
            private ArrayList<Epistle> epistles;

            public String getId() {
                return id;
            }

            public ArrayList<Epistle> getEpistles() {
                return epistles;
            }

            public static class Epistle {
                private String id;
                // Base64 text
                private String epistle;
                private Client client;
                private Created created;

                public String getId() {
                    return id;
                }

                public String getEpistle() {
                    return epistle;
                }

                public Client getClient() {
                    return client;
                }

                public Created getCreated() {
                    return created;
                }
            }
        }
    }

    public static class Client {
        private String id;
        /**
         * Maps the snake_case JSON keys onto camelCase fields.
         */
        @SerializedName("client_name")
        private String clientName;
        // true for the user's own epistles, false for the operator's
        @SerializedName("is_owner")
        private boolean owner;

        public String getId() {
            return id;
        }

        public String getClientName() {
            return clientName;
        }

        public boolean isOwner() {
            return owner;
        }
    }

    public static class Created {
        /**
         * Kept as the server's string; nothing here parses it.
         */
        private String date;

        public String getDate() {
            return date;
        }
    }
}
