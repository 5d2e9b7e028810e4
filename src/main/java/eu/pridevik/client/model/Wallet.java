package eu.pridevik.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A payment service of the user, such as a WeChat wallet; files are the paths of its images.
 */
public class Wallet {
    private String id;
    @SerializedName("is_default")
    private boolean isDefault;
    private ArrayList<String> files;

    public String getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public ArrayList<String> getFiles() {
        return files;
    }
}
