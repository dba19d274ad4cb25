/*
 * Shows a list of Record objects preceded by a header row, which the constructor always turns on.
 * Position 0 is the header, showing the record count and a title. A record row at position p maps
 * to records.get(p - 1), the same shift that toRecordIndex gives callers. Record rows show the
 * name, the date formatted from its Gson JSON, the raw data JSON, the data entry count and the
 * memo.
 */
package co.cyrovio.flattimer.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.ListViewHolder> {

    /**
     * displayedRecords starts as the same list object as records; binding and counting use
     * records.
     */
    public List<Record> records, displayedRecords;
    ArrayList<HashMap<String, String>> recordData;
    boolean hasHeader = false;
    String headerText = "";
    /**
     * These are the two values getItemViewType returns; RecordFragment compares against
     * headerViewType to block swiping the header.
     */
    int headerViewType = 1, recordViewType = 2;
    private Context context;
    private ItemClickListener itemClickListener;

    public RecordListAdapter(Context context, List<Record> records) {
        this.context = context;
        this.records = records;
        this.displayedRecords = records;
        // Turns the header on with the record screen's title, so the item count is always one more
        // than the list size.
        showHeader(context.getResources().getString(R.string.nav_menu_record));
    }

    private void onItemClicked(String name, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(view, name);
        }
    }

    @Override
    public RecordListAdapter.ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header rows inflate item_header, and every other view type inflates item_record_list.
        if (viewType == headerViewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
            return new ListViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record_list, parent, false);
            return new ListViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!hasHeader) {
            return recordViewType;
        } else if (position == 0) {
            return headerViewType;
        } else {
            return recordViewType;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == headerViewType) {
            // The header count is the number of records, excluding the header itself; for example,
            // 5 records show "5".
            holder.headerNumber.setText(String.valueOf(records.size()));
            holder.headerTitle.setText(headerText);
        } else if (viewType == recordViewType) {

            int index = position;
            if (hasHeader) {
                index = index - 1;
            }

            //record name and serialized date
            Record record = records.get(index);
            String recordName = record.getName();
            String recordSerialized = record.getDate();
            Gson gson = new Gson();

            //Formatting Date Text
            Type dateType = new TypeToken<Date>(){}.getType();
            // The date string is the JSON Gson wrote for a Date, and it is read back the same way.
            Date date = gson.fromJson(recordSerialized, dateType);

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd a hh:mm", Locale.getDefault());
            //different year
            SimpleDateFormat otherYearFormat = new SimpleDateFormat("yyyy-MM-dd a hh:mm", Locale.getDefault());

            // Shows month, day and the default locale's AM/PM marker; a date in any other calendar
            // year also shows the four-digit year first.
            String dateText = dateFormat.format(date);

            if (!isThisYear(date)) {
                dateText = otherYearFormat.format(date);
            }

            //set Data
            holder.nameView.setText(record.getName());
            holder.datetimeView.setText(dateText);

            //Set Records Data Items Size
            Type dataType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
            // The data JSON is a list of string maps, and its size is the count shown before the
            // "record" label; for example, 3 entries show "3".
            recordData = gson.fromJson(record.getData(), dataType);
            String recordDataSizeText = String.valueOf(recordData.size()) + " " + context.getResources().getString(R.string.record);
            holder.dataView.setText(record.getData());
            holder.sizeView.setText(recordDataSizeText);

            holder.descriptionView.setText(record.getMemo());

            // Forwards the record name only when an ItemClickListener is set.
            holder.itemView.setOnClickListener(view -> onItemClicked(recordName, view));
        }
    }

    @Override
    public int getItemCount() {
        // With the header on, 4 records give 5 items.
        int count = records.size();
        if (hasHeader) {
            count = count + 1;
        }
        return count;
    }

    public void showHeader(String text) {
        headerText = text;
        hasHeader = true;
    }

    /**
     * With the header on, position 1 gives index 0; with no header the position is returned
     * unchanged.
     */
    public int toRecordIndex(int position) {
        int index = position;
        if (hasHeader) {
            index = index - 1;
        }
        return index;
    }

    /**
     * Both years come from a Calendar in the default time zone. A date just before midnight on New
     * Year's Eve and a current time just after it therefore count as different years.
     */
    private boolean isThisYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        int dateYear = calendar.get(Calendar.YEAR);

        calendar.setTimeInMillis(System.currentTimeMillis());
        int thisYear = calendar.get(Calendar.YEAR);

        return (dateYear == thisYear);
    }

    public interface ItemClickListener {
        void onItemClicked(View view, String name);
    }

    public class ListViewHolder extends RecyclerView.ViewHolder {

        TextView headerTitle, headerNumber, nameView, datetimeView, dataView, sizeView, descriptionView;

        /**
         * Both layouts use this holder. Ids missing from the inflated layout leave their fields
         * null, so header rows use only the header fields and record rows only the others.
         */
        public ListViewHolder(View view) {
            super(view);
            headerTitle = view.findViewById(R.id.header_title);
            headerNumber = view.findViewById(R.id.header_number);
            nameView = view.findViewById(R.id.record_item_name);
            datetimeView = view.findViewById(R.id.record_item_datetime);
            dataView = view.findViewById(R.id.record_item_data);
            sizeView = view.findViewById(R.id.text_record_size);
            descriptionView = view.findViewById(R.id.record_description);
        }
    }
}
