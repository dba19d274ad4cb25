/*
 * Title bar inflated from R.layout.custom_toolbar_simple, with a title, a close button and an
 * image action button. The bar's background takes the theme colour when the view is built, and
 * applyTheme can be called again to re-read it. Clicks on the two buttons go by id to the
 * CustomToolbarListener.
 */
package co.cyrovio.flattimer.custom_object;

import android.graphics.Color;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

public class CustomToolbar extends RelativeLayout implements View.OnClickListener {
    Context context;
    TextView titleView;
    RelativeLayout titleBar;
    ImageView closeButton;
    ImageView actionButton;
    private CustomToolbarListener clickListener;

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        View v = RelativeLayout.inflate(getContext(), R.layout.custom_toolbar_simple, null);
        addView(v);
        bindViews(v);
    }

    private void bindViews(View v) {
        this.titleView = v.findViewById(R.id.text_titlebar);
        this.titleBar = v.findViewById(R.id.titlebar);
        this.closeButton = v.findViewById(R.id.button_close);
        this.actionButton = v.findViewById(R.id.button_action1);
        this.closeButton.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        applyTheme();
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored theme string is not a valid
     * colour.
     */
    public void applyTheme() {
        @ColorInt int color = Color.parseColor(ThemePreferences.themePrefs.getThemeColor(context));
        titleBar.setBackgroundColor(color);
    }

    public TextView getTitleTextView(){
        return titleView;
    }
    /**
     * The action callback receives the action ImageView itself, and setClickListener must have
     * been called before either button is pressed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                clickListener.onCloseClick();
                break;
            case R.id.button_action1:
                clickListener.onActionClick(actionButton);
                break;
        }
    }

    public interface CustomToolbarListener {
        public void onCloseClick();

        public void onActionClick(View view);
    }

    /**
     * Also makes the action button visible, so callers need not show it separately.
     */
    public void setActionIcon(Drawable drawable) {
        actionButton.setImageDrawable(drawable);
        actionButton.setVisibility(VISIBLE);
    }

    public void setClickListener(CustomToolbarListener customToolbarListener) {
        clickListener = customToolbarListener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
