/*
 * Binds a list of past TripObj entries to one-TextView rows and routes taps to a
 * FragmentInterface. Each bind formats the row from AppDelegate's country names and Utils dates,
 * and sets a fresh click listener that carries the row's trip.
 */
package eu.pridevik.client.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.pridevik.client.R;
import eu.pridevik.client.interfaces.FragmentInterface;
import eu.pridevik.client.model.TripObj;
import eu.pridevik.client.tools.AppDelegate;
import eu.pridevik.client.tools.Utils;

import java.util.ArrayList;

/**
 * Past trips, a row each with the countries and dates; a tap hands the trip to retakeReceipt.
 */
public class RecyclerHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final FragmentInterface fragmentInterface;
    /**
     * The caller's list itself, not a copy; changing it requires notifying the adapter.
     */
    private final ArrayList<TripObj> trips;

    public RecyclerHistoryAdapter(Context context, FragmentInterface fragmentInterface, ArrayList<TripObj> trips) {
        this.context = context;
        this.fragmentInterface = fragmentInterface;
        this.trips = trips;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The empty anonymous subclass is needed because ViewHolder is abstract; the root of
        // item_text_row must be a TextView for the cast below.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_text_row, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TripObj trip = trips.get(position);
        // The arguments fill history_row in order: departure name, destination name, start date,
        // end date.
        AppDelegate appDelegate = AppDelegate.getInstance();
        ((TextView) holder.itemView).setText(context.getString(R.string.history_row,
                appDelegate.getCountryName(trip.departureCountry), appDelegate.getCountryName(trip.destinationCountry),
                Utils.formatDate(trip.dateStart), Utils.formatDate(trip.dateEnd)));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so it stays current after shifts, but it can
                // be -1 while the row is being removed.
                fragmentInterface.retakeReceipt(holder.getAdapterPosition(), trip.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }
}
