/*
 * Feeds a RecyclerView with the steps of an interval program and marks progress through them. Each
 * bind reads the step index from the static TimerProgramService.controller: steps before it get
 * struck-through text, the current step is drawn in the toolbar colour, and the rest use the
 * theme's normal colours. Colours are resolved once in the constructor, and every bind sets all
 * text, tint and paint-flag state explicitly, because recycled holders keep whatever the previous
 * row left. The adapter keeps the caller's list, so changes to it need the usual notify calls.
 */
package co.cyrovio.flattimer.running_interval;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.program.ProgramItem;
import co.cyrovio.flattimer.service.TimerProgramService;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import java.util.List;

public class ProgramListAdapter extends RecyclerView.Adapter<ProgramListAdapter.ProgramViewHolder> {
    /**
     * Holds the caller's list itself, so edits made elsewhere show up after the next notify call.
     */
    public List<ProgramItem> programs;
    private Context context;

    /**
     * Resolved once from the theme and resources, so a theme change needs a new adapter.
     */
    int defaultTextColor;
    int whiteTextColor;
    int grayTextColor;
    /**
     * Colour strings parsed with Color.parseColor on every bind; they must be in a form it
     * accepts, such as "#RRGGBB", or binding throws.
     */
    String highlightColor;
    String normalColor;

    public ProgramListAdapter(Context context, List<ProgramItem> items) {
        super();

        this.context = context;
        this.programs = items;

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);

        defaultTextColor = typedValue.data;
        whiteTextColor = this.context.getResources().getColor(R.color.color_status_text_white);
        grayTextColor = this.context.getResources().getColor(R.color.color_status_text_gray);

        highlightColor = ThemeUtils.getToolbarColor(this.context);
        normalColor = ThemeUtils.getBackgroundColor(this.context);
    }

    /**
     * Highlighted rows pick white or gray text by whether the highlight colour is dark, keeping
     * contrast; plain rows go back to the theme colour. Both branches set every view, so no colour
     * carries over from a reused holder.
     */
    public void applyColors(ProgramViewHolder v, boolean highlight) {
        if (highlight) {
            v.itemBackground.setBackgroundColor(Color.parseColor(highlightColor));

            if (ThemePreferences.themePrefs.isDarkColor(highlightColor)) {
                v.programImage.setImageTintList(ColorStateList.valueOf(whiteTextColor));

                v.programNumber.setTextColor(whiteTextColor);
                v.programName.setTextColor(whiteTextColor);
                v.programTime.setTextColor(whiteTextColor);
                v.musicName.setTextColor(whiteTextColor);
                v.musicImage.setImageTintList(ColorStateList.valueOf(whiteTextColor));

            } else {
                v.programImage.setImageTintList(ColorStateList.valueOf(grayTextColor));

                v.programNumber.setTextColor(grayTextColor);
                v.programName.setTextColor(grayTextColor);
                v.programTime.setTextColor(grayTextColor);
                v.musicName.setTextColor(grayTextColor);
                v.musicImage.setImageTintList(ColorStateList.valueOf(grayTextColor));
            }
        } else {
            v.itemBackground.setBackgroundColor(Color.parseColor(normalColor));
            v.programImage.setImageTintList(ColorStateList.valueOf(defaultTextColor));

            v.programNumber.setTextColor(defaultTextColor);
            v.programName.setTextColor(defaultTextColor);
            v.programTime.setTextColor(defaultTextColor);
            v.musicName.setTextColor(defaultTextColor);
            v.musicImage.setImageTintList(ColorStateList.valueOf(defaultTextColor));
        }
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

    @Override
    public void onBindViewHolder(ProgramViewHolder progHolder, int position) {
        ProgramItem item = programs.get(position);

        // One-based and zero-padded, e.g. position 0 shows "01" and position 11 shows "12"; from
        // 100 steps on it is simply three digits.
        String index = String.format("%02d", position + 1);
        // Reset to normal first; applyColors below overwrites it for the current step.
        progHolder.itemBackground.setBackgroundColor(Color.parseColor(normalColor));
        progHolder.programNumber.setText(index);

        // Start, end and middle arrows; in a one-item list the first test wins, so it gets the
        // start arrow.
        if (position == 0)
            progHolder.programImage.setImageResource(R.drawable.ic_flattimer_arrow_s);
        else if (position == programs.size() - 1)
            progHolder.programImage.setImageResource(R.drawable.ic_flattimer_arrow_e);
        else
            progHolder.programImage.setImageResource(R.drawable.ic_flattimer_arrow_m);

        progHolder.musicImage.setImageResource(R.drawable.ic_music);
        progHolder.programName.setText(item.getTitle());
        progHolder.programTime.setText(item.getTime());
        progHolder.programData.setText(String.valueOf(item.getCount()));

        String toneName;
        // String.valueOf turns a null URI into "null", so a missing sound and the "default" marker
        // both show the default tick-tock name.
        if (String.valueOf(item.getSoundUri()).equals("default") || String.valueOf(item.getSoundUri()).equals("null"))
            toneName = context.getResources().getString(R.string.default_tickTock);
        else {
            Uri soundUri = Uri.parse(item.getSoundUri());
            // Otherwise the last path segment of the URI is shown as the tone name.
            toneName = soundUri.getLastPathSegment();
        }

        progHolder.musicName.setText(toneName);

        // The controller's step index is one-based: with getNowTimer() at 3, positions 0 and 1 are
        // struck through, position 2 is highlighted and the rest are plain.
        TimerProgramService.TimerController controller = TimerProgramService.controller;
        if (position < controller.getNowTimer() - 1) {
            // strikeThroughText
            progHolder.programName.setPaintFlags(progHolder.programName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            progHolder.programTime.setPaintFlags(progHolder.programTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // cancelStrikeThrough
            progHolder.programName.setPaintFlags(progHolder.programName.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            progHolder.programTime.setPaintFlags(progHolder.programTime.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        }

        if (position == controller.getNowTimer() - 1)
            applyColors(progHolder, true);
        else
            applyColors(progHolder, false);
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program_data, parent, false);

        return new ProgramViewHolder(v);
    }

    /**
     * Inner class looking up its child views once per inflated row, so binds do not search the
     * layout again.
     */
    public class ProgramViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemBackground;
        TextView programNumber;
        ImageView programImage;
        TextView programName;
        TextView programTime;
        TextView programData;
        TextView musicName;
        ImageView musicImage;

        public ProgramViewHolder(View itemView) {
            super(itemView);
            itemBackground = itemView.findViewById(R.id.item_bg);
            programNumber = itemView.findViewById(R.id.c_program_number);
            programImage = itemView.findViewById(R.id.image_program);
            programName = itemView.findViewById(R.id.c_program_name);
            programTime = itemView.findViewById(R.id.c_program_time);
            programData = itemView.findViewById(R.id.c_program_data);
            musicName = itemView.findViewById(R.id.music_name);
            musicImage = itemView.findViewById(R.id.image_music);
        }
    }
}
