/*
 * Binds a list of lap rows into a RecyclerView using item_record rows. Each row is a string map
 * with "recordTime" and "recordTimeGap". Each row shows its one-based position padded to two
 * digits, followed by the two stored texts.
 */
package co.cyrovio.flattimer.record;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    ArrayList<HashMap<String, String>> records;
    HashMap<String, String> currentRecord;

    public RecordAdapter(ArrayList<HashMap<String, String>> records) {
        this.records = records;
    }

    @Override
    public RecordAdapter.RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(RecordAdapter.RecordViewHolder holder, int position) {
        // Kept in a field but overwritten at every bind, so it only holds the map of the row bound
        // last.
        currentRecord = records.get(position);

        // Position 0 shows "01" and position 9 shows "10"; from position 99 on the text has three
        // digits, as in "100".
        String indicator = String.format("%02d", position + 1);
        holder.numberView.setText(indicator);
        holder.timeView.setText(currentRecord.get("recordTime"));
        holder.timeGapView.setText(currentRecord.get("recordTimeGap"));
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView numberView, timeView, timeGapView;

        public RecordViewHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.record_number);
            timeView = view.findViewById(R.id.record_time);
            timeGapView = view.findViewById(R.id.record_time_gap);
        }
    }
}
