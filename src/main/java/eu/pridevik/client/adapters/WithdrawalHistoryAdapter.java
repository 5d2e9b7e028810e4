/*
 * Lists declarations as read-only text rows, one per entry, with no click handling, reusing the
 * plain text row layout.
 */
package eu.pridevik.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.model.Declaration;

import java.util.ArrayList;

/**
 * Declarations with their refund and whether it is paid.
 */
public class WithdrawalHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference; changes to the list need a notify call.
     */
    private final ArrayList<Declaration> declarations;
    private final Context context;

    public WithdrawalHistoryAdapter(ArrayList<Declaration> declarations, Context context) {
        this.declarations = declarations;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row's root must be a TextView for the cast in onBindViewHolder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Two arguments fill withdrawal_history_row: the declaration's toString, then the paid or
        // not-paid string that isPaid() chooses.
        Declaration declaration = declarations.get(position);
        ((TextView) holder.itemView).setText(context.getString(R.string.withdrawal_history_row, declaration.toString(),
                context.getString(declaration.isPaid() ? R.string.declaration_paid : R.string.declaration_not_paid)));
    }

    @Override
    public int getItemCount() {
        return declarations.size();
    }
}
