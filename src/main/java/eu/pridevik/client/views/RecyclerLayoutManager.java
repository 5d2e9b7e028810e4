/*
 * Lays out items exactly as a plain LinearLayoutManager; the constructor only forwards the
 * context.
 */
package eu.pridevik.client.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class RecyclerLayoutManager extends LinearLayoutManager {
    public RecyclerLayoutManager(Context context) {
        super(context);
    }
}
