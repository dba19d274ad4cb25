/*
 * Binds TimerSummary rows into a RecyclerView; each row shows its number, name, program count,
 * total time, favorite badge and one tag per program. The data field of each summary is a JSON
 * list of ProgramItem, parsed with Gson on every bind to get the count, the total time and the
 * tags. Tag backgrounds use the theme color, and the tag text color is picked once in the
 * constructor as white or black, depending on whether that color is dark. A row click passes the
 * summary's name to the ClickListener when one is set.
 */
package co.cyrovio.flattimer.program;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {

    private Context context;
    public List<TimerSummary> timers;
    /**
     * Starts as the same list object as timers; binding and counting read timers.
     */
    public List<TimerSummary> visibleTimers;

    /**
     * Replaced on every bind with the parsed items of the row bound last.
     */
    List<ProgramItem> programs;
    String themeColor;
    int textColor;


    public interface ClickListener { void onClick(View view, String key); }

    /**
     * Clicks are ignored while this is null.
     */
    private ClickListener listener;

    public TimerAdapter(Context context, List<TimerSummary> timers){
        this.context = context;
        this.timers = timers;
        this.visibleTimers = timers;
        // The theme color and text color are read once, so a later theme change needs a new
        // adapter.
        this.themeColor = ThemePreferences.themePrefs.getThemeColor(context);
        this.textColor = pickTextColor(themeColor);
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_program, parent, false);
        return new TimerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        programs = new ArrayList<>();
        TimerSummary timer = timers.get(position);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<ProgramItem>>(){}.getType();
        // Each summary's data must be JSON array text, for example [] when there are no programs,
        // because the parsed result is used below without a null check.
        programs = gson.fromJson(timer.getData(), listType);

        // For example, three items give 3, then two spaces, then the localized timers label.
        String dataSize = String.valueOf(programs.size()) + "  " + context.getString(R.string.number_program_timers);
        String saveName = timer.getName();
        String listNumber = String.format("%02d",position + 1);

        // keyText shows the stored number, which is separate from the 1-based position shown in
        // numberText.
        holder.keyText.setText(String.valueOf(timer.getNumber()));
        holder.numberText.setText(listNumber);
        holder.nameText.setText(timer.getName());
        holder.dataText.setText(String.valueOf(timer.getData()));
        holder.countText.setText(dataSize);

        holder.itemView.setOnClickListener(view ->onItemClicked(saveName,view));

        String totalTimeAmount = ProgramListFragment.formatTotalTime(true,programs);
        addTagViews(context,holder.tagBody,programs);

        holder.totalTimeText.setText(totalTimeAmount);

        // A null favorite counts as not favorite. The else branch hides a badge that a recycled
        // holder may still be showing.
        if(timer.getFavorite() != null && timer.getFavorite()) holder.favoriteBadge.setVisibility(View.VISIBLE);
        else holder.favoriteBadge.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public class TimerViewHolder extends RecyclerView.ViewHolder {

        TextView keyText,numberText, nameText,dataText,countText,totalTimeText;
        LinearLayout tagBody;
        ImageView favoriteBadge;


        public TimerViewHolder(View view) {
            super(view);
            keyText = view.findViewById(R.id.key_id);
            numberText = view.findViewById(R.id.c_timer_number);
            nameText = view.findViewById(R.id.c_timer_name);
            dataText = view.findViewById(R.id.c_timer_data);
            countText = view.findViewById(R.id.program_timerdata_num);
            totalTimeText = view.findViewById(R.id.text_total_time);
            tagBody = view.findViewById(R.id.body_tag);
            favoriteBadge = view.findViewById(R.id.badge_favorite);
        }
    }

    private void onItemClicked(String key,View view){
        if(listener != null) listener.onClick(view,key);
    }

    public void addTagViews(Context context, LinearLayout flowLayout, List<ProgramItem> tags) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is cleared first because holders are recycled and the tags below are
        // appended.
        flowLayout.removeAllViews(); // Clear existing views

        List<String> combinedTags = new ArrayList<>();
        for (ProgramItem item : tags) {
            String formattedTime =  item.getTime();

            // replace removes every 00: in the string at once. For example, 00:00:45 becomes 45 on
            // the first line, and 00:01:30 becomes 01:30.
            if(formattedTime.startsWith("00:")) formattedTime = formattedTime.replace("00:","");
            if(formattedTime.startsWith("00:")) formattedTime = formattedTime.replace("00:","");

            combinedTags.add(item.getTitle().trim() + " • " + formattedTime);
        }

        for (int i = 0; i < combinedTags.size(); i++) {
            View tagView = inflater.inflate(R.layout.item_tag, null);

            FrameLayout tagBody = tagView.findViewById(R.id.tag_background);

            TextView tagTextView = tagView.findViewById(R.id.tv_tag);

            // The color is parsed for each tag, so themeColor must be in a format Color.parseColor
            // accepts.
            tagBody.setBackgroundTintList( ColorStateList.valueOf(Color.parseColor(themeColor)));

            tagTextView.setText(combinedTags.get(i));
            tagTextView.setTextColor(textColor);

            // The tag is inflated with no parent, so it gets layout params only when addView adds
            // it. The margin step below copies those params and must therefore come after this
            // call.
            flowLayout.addView(tagView);

            // Apply margin programmatically
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(tagView.getLayoutParams());
            // The margin is 10 pixels, because setMargins takes pixels rather than dp.
            layoutParams.setMargins(0, 0, 10, 0);
            tagView.setLayoutParams(new LinearLayout.LayoutParams(layoutParams));
        }
    }

    /**
     * Returns white for dark backgrounds and black otherwise. isDarkColor's Boolean is unboxed
     * here, so it must not be null.
     */
    public int pickTextColor(String backgroundColor){
        Boolean isDark = ThemePreferences.themePrefs.isDarkColor(backgroundColor);

        int colorWhite = context.getResources().getColor(R.color.color_background_white);
        int colorBlack = context.getResources().getColor(R.color.color_text_black);

        int foregroundColor;
        if(isDark) foregroundColor = colorWhite;
        else foregroundColor = colorBlack;

        return foregroundColor;
    }

}
