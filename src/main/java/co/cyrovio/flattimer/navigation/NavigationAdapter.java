/*
 * Adapter that fills a RecyclerView with the app's navigation menu and highlights one selected
 * row. The constructor builds the rows and icon lists through initItems, then reads theme colours
 * for plain and selected rows. onBindViewHolder sets the title, icon and divider, then styleHolder
 * picks the plain or selected look by comparing the position with selectedPosition. A tap goes to
 * select, which may move the selection, redraws every row and passes the position to the listener
 * set through setListener.
 */
package co.cyrovio.flattimer.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;
import co.cyrovio.flattimer.settings_theme.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static int VIEW_TYPE_ITEM = 1;
    private static int VIEW_TYPE_DIVIDER = 2;

    /**
     * Each row, whatever its view type, inflates nav_item, so all three views are looked up from
     * that layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        AppCompatImageView iconView;
        View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            titleView = itemView.findViewById(R.id.nav_default_title);
            iconView = itemView.findViewById(R.id.nav_default_icon);
        }
    }

    /**
     * Indexed by row position; it has five entries, so only rows 0 to 4 can be drawn as selected.
     */
    List<Integer> selectedIcons;
    /**
     * Indexed by row position in step with titles; it loses its last entry together with titles
     * when removeAdItem is true.
     */
    List<Integer> normalIcons;
    public List<String> titles;
    public List<NavItem> items = new ArrayList<>();
    /**
     * Index of the highlighted row; styleHolder reads selectedIcons at this index, so it must stay
     * below 5.
     */
    public int selectedPosition = 0;
    private Context context;
    int normalBackground;
    int selectedBackground;
    int selectedColor;
    int normalColor;
    boolean removeAdItem;

    private OnItemClickListener listener;

    /**
     * Items are built before the colours are read; rows take these colours only when they are
     * bound.
     */
    public NavigationAdapter(Context context, boolean removeAdItem) {
        this.context = context;
        this.removeAdItem = removeAdItem;
        initItems();

        normalBackground = ThemePreferences.themePrefs.getBackgroundColor(this.context);
        // Selected rows use the toolbar colour as background and a contrasting colour, derived
        // from it, for text and icon tint.
        selectedBackground = Color.parseColor(ThemeUtils.getToolbarColor(this.context));
        selectedColor = ThemePreferences.themePrefs.getContrastColor(this.context, selectedBackground);
        normalColor = Color.parseColor(ThemePreferences.themePrefs.getTextColorCode(this.context));

    }

    /**
     * Positions 5 and up still reach the listener but keep the old highlight; tapping row 5 with
     * row 2 selected leaves selectedPosition at 2.
     */
    private void select(int position, View view) {
        // Only entries with a highlighted icon keep the selection
        if(position < 5) {
            selectedPosition = position;
        }

        // Rebinding every row clears the old highlight and draws the new one. The listener is
        // called without a null check, so setListener must run before any tap.
        notifyDataSetChanged();
        listener.onItemClick(position);
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Each of the three arrays is matched by index, so an entry added to one must go at the same
     * place in the others.
     */
    public void initItems() {
        String[] titles = new String[] {
            context.getResources().getString(R.string.nav_menu_timer),
            context.getResources().getString(R.string.nav_menu_customtimer),
            context.getResources().getString(R.string.nav_menu_timerprogram),
            context.getResources().getString(R.string.nav_menu_stopwatch),
            context.getResources().getString(R.string.nav_menu_record),
            context.getResources().getString(R.string.nav_menu_settings),
            context.getResources().getString(R.string.nav_menu_adremove)
        };

        Integer[] normalIconArray = new Integer[] {
            R.drawable.ic_timer,
            R.drawable.ic_custom_timer,
            R.drawable.ic_interval,
            R.drawable.ic_stopwatch,
            R.drawable.ic_record_list,
            R.drawable.ic_settings,
            R.drawable.ic_ad_remove
        };

        Integer[] selectedIconArray = new Integer[] {
            R.drawable.ic_timer_on,
            R.drawable.ic_custom_timer_on,
            R.drawable.ic_interval_on,
            R.drawable.ic_stopwatch_on,
            R.drawable.ic_record_list
        };


        normalIcons = new ArrayList<>();
        normalIcons.addAll(Arrays.asList(normalIconArray));

        selectedIcons = new ArrayList<>();
        selectedIcons.addAll(Arrays.asList(selectedIconArray));


        this.titles = new ArrayList<>();
        this.titles.addAll(Arrays.asList(titles));

        // Index 6 is the last entry in both lists; removing it leaves six rows instead of seven.
        if (removeAdItem) {
            normalIcons.remove(6);
            this.titles.remove(6);
        }

        // Every row gets TYPE_ITEM, so getItemViewType returns VIEW_TYPE_ITEM for each of them.
        for (String title : this.titles) {
            NavItem navItem = new NavItem();
            navItem.setType(NavItem.TYPE_ITEM);
            navItem.setTitle(title);
            items.add(navItem);
        }

    }

    /**
     * The icon is swapped as well as tinted, using the selected or normal drawable for the same
     * position.
     */
    public void styleHolder(NavigationAdapter.ViewHolder holder, final int position) {
        if(selectedPosition == position) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(selectedBackground);
            holder.titleView.setTextColor(selectedColor);
            holder.iconView.setImageDrawable(context.getResources().getDrawable(selectedIcons.get(position)));
            holder.iconView.setImageTintList(ColorStateList.valueOf(selectedColor));
        } else {
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundColor(normalBackground);
            holder.titleView.setTextColor(normalColor);
            holder.iconView.setImageDrawable(context.getResources().getDrawable(normalIcons.get(position)));
            holder.iconView.setImageTintList(ColorStateList.valueOf(normalColor));
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getType() == NavItem.TYPE_ITEM) {
            return VIEW_TYPE_ITEM;
        }
        return VIEW_TYPE_DIVIDER;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Rows of any other type are left unbound.
        int type = getItemViewType(position);
        if(type == VIEW_TYPE_ITEM){
            String title = items.get(position).getTitle();
            NavigationAdapter.ViewHolder holder = ((NavigationAdapter.ViewHolder) viewHolder);
            holder.titleView.setText(title);

            // Set here as the plain icon, then replaced by styleHolder when this row is the
            // selected one.
            holder.iconView.setImageDrawable(context.getResources().getDrawable(normalIcons.get(position)));

            // Shown on rows 2 and 4, hidden on all others so that a reused view does not keep a
            // stale divider.
            if(position == 2 || position == 4) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            styleHolder(holder, position);


            // OnclickListeners
            holder.itemView.setOnClickListener((View v) -> {
                select(position, v);
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_item, parent, false);
        return new NavigationAdapter.ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

}
