/*
 * Shows each Declaration as a check box and keeps the ticks in a SparseBooleanArray keyed by
 * position. Each user change is mirrored to a WithdrawChooseListener. A caller can pass a saved
 * array to setChosenArray to restore the ticks.
 */
package eu.pridevik.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.pridevik.client.R;
import eu.pridevik.client.interfaces.WithdrawChooseListener;
import eu.pridevik.client.model.Declaration;

import java.util.ArrayList;

/**
 * Declarations to withdraw, a check box each with the refund; ticks go to the listener by position.
 */
public class WithdrawAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<Declaration> declarations;
    private final Context context;
    private final WithdrawChooseListener listener;
    /**
     * Missing keys read false, so a new adapter starts with nothing ticked.
     */
    private SparseBooleanArray chosenArray = new SparseBooleanArray();

    public WithdrawAdapter(ArrayList<Declaration> declarations, Context context, WithdrawChooseListener listener) {
        this.declarations = declarations;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Restores the ticks without telling the listener, which already knows them.
     */
    public void setChosenArray(SparseBooleanArray chosenArray) {
        // The array is used, not copied, so later ticks write into the caller's object;
        // notifyDataSetChanged rebinds every row.
        this.chosenArray = chosenArray;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_declaration_check, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        CheckBox checkBox = (CheckBox) holder.itemView;
        // Cleared first, so setting the checked state of a recycled box cannot fire the previous
        // row's listener and record a tick at the wrong position.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(declarations.get(position).toString());
        checkBox.setChecked(chosenArray.get(position));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keys are positions, not declaration ids, so the ticks only match while the list
                // order is unchanged.
                chosenArray.put(holder.getAdapterPosition(), isChecked);
                listener.chooseItem(holder.getAdapterPosition(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return declarations.size();
    }
}
