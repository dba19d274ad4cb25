/*
 * Binds the lap rows of one record, each a string map, into item_record_screen rows numbered from
 * "01". A row with a non-empty "recordTimeItemMemo" shows the memo and a tinted memo-on icon.
 * Otherwise the memo view is gone and the memo-off icon shows. MemoDialog writes that key and
 * calls notifyDataSetChanged on this adapter.
 */
package co.cyrovio.flattimer.record;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class ScreenRecordAdapter extends RecyclerView.Adapter<ScreenRecordAdapter.ScreenRecordViewHolder> {

    int accentColor;
    ArrayList<HashMap<String, String>> records;
    HashMap<String, String> currentRecord;

    public ScreenRecordAdapter(Context context, ArrayList<HashMap<String, String>> records) {
        this.records = records;
        // One random accent colour is picked per adapter and used for the memo text and the
        // memo-on icon tint on every row.
        this.accentColor = Color.parseColor(ThemePreferences.themePrefs.getRandomAccentColorCode(context));
    }

    @Override
    public ScreenRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_screen, parent, false);
        return new ScreenRecordViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(ScreenRecordViewHolder holder, int position) {
        currentRecord = records.get(position);

        String indicator = String.format("%02d", position + 1);
        holder.numberView.setText(indicator);
        holder.timeView.setText(currentRecord.get("recordTime"));
        holder.timeGapView.setText(currentRecord.get("recordTimeGap"));

        //Set Memo View
        holder.memoView.setText(currentRecord.get("recordTimeItemMemo"));
        // A missing memo key sets null text, which TextView shows as empty, so it takes the else
        // branch like an empty memo.
        if (!holder.memoView.getText().toString().equals("")) {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoButton.setImageResource(R.drawable.ic_memo_on);
            holder.memoButton.setImageTintList(ColorStateList.valueOf(accentColor));
        } else {
            holder.memoView.setVisibility(View.GONE);
            holder.memoButton.setImageResource(R.drawable.ic_memo_off);
        }
    }

    public class ScreenRecordViewHolder extends RecyclerView.ViewHolder {

        TextView numberView, timeView, timeGapView, memoView;
        ImageButton memoButton;

        public ScreenRecordViewHolder(View view) {
            super(view);
            numberView = view.findViewById(R.id.record_number);
            timeView = view.findViewById(R.id.record_time);
            timeGapView = view.findViewById(R.id.record_time_gap);
            memoView = view.findViewById(R.id.record_item_memo);
            // The holder is an inner class, so it reads the enclosing adapter's accentColor, which
            // the constructor has already set.
            memoView.setTextColor(accentColor);
            memoButton = view.findViewById(R.id.button_record_item_memo);
        }
    }
}
