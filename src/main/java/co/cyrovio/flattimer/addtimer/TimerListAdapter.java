/*
 * Binds each TimerData to an item_timer row: onCreateViewHolder inflates the row and its holder
 * looks up the four views once, then onBindViewHolder fills the number, name, time and badge from
 * the entry at that position. The adapter holds the caller's list itself rather than a copy, so
 * changes to it show only once the caller notifies the adapter.
 */
package co.cyrovio.flattimer.addtimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;

import java.util.List;

/**
 * Lists custom timers, one row per entry of the caller's list and no header, so adapter positions
 * index the list directly. Favorites show a badge.
 */
public class TimerListAdapter extends RecyclerView.Adapter<TimerListAdapter.TimerViewHolder> {

    /**
     * Public and shared with the caller, so edits made through either reference reach the rows.
     */
    public List<TimerData> timers;

    /**
     * The context is not kept; rows inflate from the parent's context instead.
     */
    public TimerListAdapter(Context context, List<TimerData> timers) {
        this.timers = timers;
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timer, parent, false);
        return new TimerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        TimerData timer = timers.get(position);

        // Position 0 gives "01" and position 99 gives "100".
        String listNumber = String.format("%02d", position + 1);

        holder.numberText.setText(listNumber);
        holder.nameText.setText(timer.getName());
        holder.timeText.setText(timer.getTime());

        // Both branches set the visibility because a recycled holder keeps the badge state of the
        // row it showed last.
        if (timer.getFavorite()) holder.favoriteBadge.setVisibility(View.VISIBLE);
        else holder.favoriteBadge.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    public class TimerViewHolder extends RecyclerView.ViewHolder {

        TextView numberText, nameText, timeText;
        ImageView favoriteBadge;

        public TimerViewHolder(View view) {
            super(view);
            numberText = (TextView) view.findViewById(R.id.c_timer_number);
            nameText = (TextView) view.findViewById(R.id.c_timer_name);
            timeText = (TextView) view.findViewById(R.id.c_timer_data);
            favoriteBadge = (ImageView) view.findViewById(R.id.badge_favorite);
        }
    }
}
