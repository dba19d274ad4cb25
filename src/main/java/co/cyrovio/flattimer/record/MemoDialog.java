/*
 * Shows an untitled dialog on a transparent window for editing the memo of one lap row, which is
 * held as a string map in a shared list. show() fills the dialog's views from the values passed
 * in. It also keeps the list, the position, the adapter and an outside memo TextView in fields. OK
 * runs saveMemo(), which writes back through those fields, while Cancel only dismisses, so
 * saveMemo() relies on show() having run first on the same instance.
 */
package co.cyrovio.flattimer.record;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.cyrovio.flattimer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class MemoDialog {

    ArrayList<HashMap<String, String>> records;
    Integer position;
    TextView timeView;
    TextView timeGapView;
    EditText memoEdit;
    TextView memoView;
    TextView numberView;
    TimeZone timeZone;
    ScreenRecordAdapter adapter;
    private Context context;

    public MemoDialog(Context context) {
        this.context = context;
        timeZone = TimeZone.getDefault();
    }

    /**
     * Replaces the whole map at position with a new map holding exactly three keys. The time and
     * gap are read back from the dialog's views as show() set them, so any other key the old map
     * had is dropped. notifyDataSetChanged then rebinds every row, which is where
     * ScreenRecordAdapter reads "recordTimeItemMemo" back.
     */
    public void saveMemo() {
        String memo = memoEdit.getText().toString();

        // Updates the outside TextView passed to show() right away, before the adapter rebinds.
        memoView.setText(memo);

        HashMap<String, String> item = new HashMap<>();
        item.put("recordTime", timeView.getText().toString());
        item.put("recordTimeGap", timeGapView.getText().toString());
        item.put("recordTimeItemMemo", memoEdit.getText().toString());

        records.set(position, item);

        adapter.notifyDataSetChanged();
    }

    public void show(Integer recordPosition,
                     String recordNumber,
                     String recordTime,
                     String recordTimeGap,
                     String memo,
                     TextView textView,
                     ArrayList<HashMap<String, String>> recordList,
                     ScreenRecordAdapter recordAdapter) {
        // A new Dialog is built on each call, and the fields hold the views of the one shown last.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_record_memo);

        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable(back);

        dialog.show();

        this.position = recordPosition;

        // The views are looked up after setContentView, because findViewById on the dialog only
        // finds views of the inflated layout.
        memoEdit = dialog.findViewById(R.id.edit_record_name);
        numberView = dialog.findViewById(R.id.record_number);
        timeView = dialog.findViewById(R.id.record_time);
        timeGapView = dialog.findViewById(R.id.record_time_gap);

        this.memoView = textView;

        memoEdit.setText(memo);
        numberView.setText(recordNumber);
        timeView.setText(recordTime);
        timeGapView.setText(recordTimeGap);

        this.records = recordList;
        this.adapter = recordAdapter;

        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMemo();

                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

}
