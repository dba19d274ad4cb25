/*
 * Binds ProgramItem rows into a RecyclerView, numbering them from 01 and choosing a start, middle
 * or end arrow image by position. In checkable mode each row has a checkbox. Unchecking a row
 * strikes through its number, name and time and writes the flag back to the item, and every toggle
 * calls ProgramListFragment.updateTotalTime. The constructor checks every item, so a new adapter
 * starts with all rows selected. moveItem reorders the backing list in place and notifies the
 * view, so the list the caller passed in is changed.
 */
package co.cyrovio.flattimer.program;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.AppUtils;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import java.util.Collections;
import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder> {

    private Context context;
    /**
     * The list is held by reference, so selectAll and moveItem change the caller's list directly.
     */
    public List<ProgramItem> programs;

    /**
     * Holds a color string from ThemeUtils that is parsed on every bind, so it must be in a format
     * Color.parseColor accepts.
     */
    String accentColor;
    Boolean checkable;

    boolean topPaddingEnabled = false;


    public ProgramAdapter(Context context, Boolean checkable, List<ProgramItem> programs){
        this.context = context;
        this.checkable = checkable;
        this.programs = programs;
        // Runs before any bind and marks every item checked, so any checked flags in the incoming
        // items are overwritten.
        selectAll();

        accentColor = ThemeUtils.getBackgroundColor(context);

    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

            // checkable also decides below whether the checkbox is bound, so the layout choice and
            // that binding step always agree.
            if(checkable) view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program_data_check, parent, false);
            else view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program_data, parent, false);

        return new ProgramViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {

        ProgramItem program = programs.get(position);

        // Only the first row gets 36dp of top padding, and only when enabled. The else branch
        // resets the padding because a holder recycled from position 0 would otherwise keep it.
        if (position == 0 && topPaddingEnabled) {

            int paddingTop = AppUtils.dpToPx(context, 36);
            holder.itemView.setPadding(0, paddingTop, 0, 0);
        } else {
            holder.itemView.setPadding(0, 0, 0, 0);
        }

        // For example, position 0 shows 01 and position 11 shows 12. Positions from 99 onward show
        // three digits.
        String programNumber = String.format("%02d",position + 1);

        holder.itemBackground.setBackgroundColor(Color.parseColor(accentColor));
        holder.numberText.setText(programNumber);

        // A one-item list gets the start arrow, because position 0 is checked first.
        if(position == 0) holder.arrowImage.setImageResource(R.drawable.ic_flattimer_arrow_s);
        else if(position == programs.size() -1 )holder.arrowImage.setImageResource(R.drawable.ic_flattimer_arrow_e);
        else holder.arrowImage.setImageResource(R.drawable.ic_flattimer_arrow_m);

        holder.nameText.setText(program.getTitle());
        holder.timeText.setText(program.getTime());
        holder.dataText.setText(String.valueOf(program.getCount()));

        // String.valueOf turns a null uri into the text null, so a missing sound and the value
        // default both show the tick-tock label.
        if(String.valueOf(program.getSoundUri()).equals("null") || String.valueOf(program.getSoundUri()).equals("default")){
            holder.musicText.setText(context.getResources().getString(R.string.default_tickTock));
        } else {

            // Only the last path segment of the uri is shown as the music name.
            String musicName = Uri.parse(program.getSoundUri()).getLastPathSegment();
            holder.musicText.setText(musicName);
        }

        if(checkable) {

            // The listener is cleared first, so setChecked on a recycled holder cannot fire the
            // previous row's listener and change that other item.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(program.isChecked());
            // A recycled holder keeps its last row's strike-through, so it is set from this item.
            int strike = program.isChecked() ? holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG : holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
            holder.numberText.setPaintFlags(strike);
            holder.nameText.setPaintFlags(strike);
            holder.timeText.setPaintFlags(strike);
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

                program.setChecked(isChecked);
                if(!isChecked){
                    holder.numberText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.timeText.setPaintFlags(holder.timeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    // Only strike-through is cleared; the other paint flags stay.
                    holder.numberText.setPaintFlags(holder.numberText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.timeText.setPaintFlags(holder.timeText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }

                // Runs after the item's flag is set, so the recomputed total sees the new state.
                ProgramListFragment.updateTotalTime(false);
            });

        }
    }

    /**
     * Takes effect on the next bind of position 0; this setter does not notify the adapter.
     */
    public void setTopPaddingEnabled(boolean enabled) {
        this.topPaddingEnabled = enabled;
    }

    @Override
    public int getItemCount() {

        return programs.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public class ProgramViewHolder extends RecyclerView.ViewHolder {

        TextView numberText, nameText,timeText,dataText,musicText;
        ImageView arrowImage;
        RelativeLayout itemBackground;
        CheckBox checkBox;


        public ProgramViewHolder(View view) {
            super(view);

            itemBackground = view.findViewById(R.id.item_bg);

            numberText = view.findViewById(R.id.c_program_number);
            arrowImage = view.findViewById(R.id.image_program);
            nameText = view.findViewById(R.id.c_program_name);
            timeText = view.findViewById(R.id.c_program_time);
            dataText = view.findViewById(R.id.c_program_data);
            musicText = view.findViewById(R.id.music_name);
            checkBox = view.findViewById(R.id.program_check);
        }
    }

    /**
     * Adjacent swaps shift the items between the two positions by one place, and a single
     * notifyItemMoved matches that shift. For example, moving 1 to 3 turns A B C D into A C D B.
     */
    public void moveItem(Integer fromPosition, Integer toPosition) {

        if(fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(programs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(programs, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Sets the flags only and does not notify the adapter, so checkboxes that are already bound
     * change on their next bind.
     */
    public void selectAll(){

        for(int i=0; i < programs.size();i++ ){
            programs.get(i).setChecked(true);
        }
    }

}
