/*
 * Base of every answer type here; Gson fills status and error, and Serializable lets subclasses
 * travel in Intents.
 */
package eu.pridevik.client.api.model.answers;

import java.io.Serializable;

/**
 * Every answer of the API: status 0 is success, 1 an error that error describes.
 */
public class StatusWrapper implements Serializable {
    private int status;
    private Error error;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Any status other than 0 counts as a failure; a missing status key leaves the field at 0 and
     * so reads as success.
     */
    public boolean isSuccess() {
        return status == 0;
    }

    public Error getError() {
        return error;
    }

    public static class Error implements Serializable {
        private int code;
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
