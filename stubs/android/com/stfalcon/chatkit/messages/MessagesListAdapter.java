// Stand-in for chatkit (com.stfalcon.chatkit), which no registry serves: the adapter of MessagesList.
// Item 0 is the newest message; messages whose user id is the sender id are the local user's.
package com.stfalcon.chatkit.messages;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesListAdapter<M extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;

    private final String senderId;
    private final ImageLoader imageLoader;
    private final List<M> items = new ArrayList<>();
    private OnLoadMoreListener loadMoreListener;

    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    /**
     * The scroll flag is ignored here, while chatkit scrolls the list to the newest message when
     * it is true.
     */
    public void addToStart(M message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
    }

    /**
     * Adds older messages after the shown ones; reverse turns an oldest-first list around.
     */
    public void addToEnd(List<M> messages, boolean reverse) {
        List<M> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        int start = items.size();
        items.addAll(older);
        notifyItemRangeInserted(start, older.size());
    }

    /**
     * This empties the list without notifying the RecyclerView, while chatkit's clear also calls
     * notifyDataSetChanged, so rows shown before stay on screen until the next change.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * The rows here show no avatar or other view to click, so nothing is registered.
     */
    public void registerViewClickListener(int viewId, OnMessageViewClickListener<M> listener) {
    }

    @Override
    public int getItemViewType(int position) {
        M message = items.get(position);
        boolean image = message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null;
        return image ? TYPE_IMAGE : TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout row = new FrameLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View content = viewType == TYPE_IMAGE ? new ImageView(parent.getContext()) : new TextView(parent.getContext());
        content.setPadding(24, 12, 24, 12);
        row.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        M message = items.get(position);
        View content = ((ViewGroup) holder.itemView).getChildAt(0);
        boolean own = message.getUser().getId().equals(senderId);
        // Own messages stand on the right in blue, the other side's on the left in grey.
        ((FrameLayout.LayoutParams) content.getLayoutParams()).gravity = own ? Gravity.END : Gravity.START;
        content.setBackgroundColor(own ? Color.rgb(187, 222, 251) : Color.rgb(224, 224, 224));
        if (content instanceof ImageView) {
            imageLoader.loadImage((ImageView) content, ((MessageContentType.Image) message).getImageUrl());
        } else {
            ((TextView) content).setText(message.getText());
            ((TextView) content).setTextColor(Color.BLACK);
        }
        // Reaching the oldest shown message asks for older ones.
        if (position == items.size() - 1 && loadMoreListener != null) {
            loadMoreListener.onLoadMore(0, items.size());
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }
}
