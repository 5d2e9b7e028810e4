// Plain stand-in for Google App Indexing's API key.
package com.google.android.gms.appindexing;

public class AppIndex {
    public static final Object API = new Object();
}
