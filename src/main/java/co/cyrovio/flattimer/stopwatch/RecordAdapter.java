/*
 * Shows a list of RecordItem objects as rows of the item_record layout. Each row shows its
 * one-based position, padded to two digits, and the item's time and gap strings. The list is kept
 * by reference, so callers change it and then notify this adapter.
 */
package co.cyrovio.flattimer.stopwatch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
    public List<RecordItem> items;

    public RecordAdapter(List<RecordItem> items) {
        // The list is stored, not copied, so adds made through the caller's reference show up
        // after a notify call.
        this.items = items;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecordViewHolder holder, int position) {
        RecordItem item = items.get(position);
        // For example, position 0 becomes "01" and position 9 becomes "10"; %02d only sets a
        // minimum width, so position 99 becomes "100".
        String recordNumber = String.format("%02d", position+1);
        holder.numberText.setText(recordNumber);
        holder.timeText.setText(item.getTime());
        holder.gapText.setText(item.getGap());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the three text views once per holder, so binding only has to set their text.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {
        TextView numberText, timeText, gapText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.record_number);
            timeText = itemView.findViewById(R.id.record_time);
            gapText = itemView.findViewById(R.id.record_time_gap);
        }
    }
}
