/*
 * Variant of CustomToolbar built from R.layout.custom_toolbar, whose action is a TextView instead
 * of an icon. The bar takes the theme colour on construction, and applyTheme re-reads it. Clicks
 * on close and on the action text are routed by id to the CustomToolbarActionTextListener, which
 * must be set first.
 */
package co.cyrovio.flattimer.custom_object;

import android.graphics.Color;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.settings_theme.ThemePreferences;

public class CustomToolbarActionText extends RelativeLayout implements View.OnClickListener {
    Context context;
    TextView titleView;
    RelativeLayout titleBar;
    ImageView closeButton;
    TextView actionText;
    private CustomToolbarActionTextListener clickListener;

    public CustomToolbarActionText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflateLayout();
    }

    private void inflateLayout() {
        View v = RelativeLayout.inflate(getContext(), R.layout.custom_toolbar, null);
        addView(v);
        bindViews(v);
    }

    private void bindViews(View v) {
        this.titleView = v.findViewById(R.id.text_titlebar);
        this.titleBar = v.findViewById(R.id.titlebar);
        this.closeButton = v.findViewById(R.id.button_close);
        // Uses the same id as CustomToolbar's icon button, but in this layout it is bound as a
        // TextView.
        this.actionText = v.findViewById(R.id.button_action1);
        this.closeButton.setOnClickListener(this);
        this.actionText.setOnClickListener(this);
        applyTheme();
    }

    public void applyTheme() {
        // Fails with IllegalArgumentException from Color.parseColor if the theme colour string
        // cannot be parsed.
        @ColorInt int color = Color.parseColor(ThemePreferences.themePrefs.getThemeColor(context));
        titleBar.setBackgroundColor(color);
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    /**
     * The action callback is handed the action TextView itself.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                clickListener.onCloseClick();
                break;
            case R.id.button_action1:
                clickListener.onActionClick(actionText);
                break;
        }
    }

    public interface CustomToolbarActionTextListener {
        public void onCloseClick();

        public void onActionClick(View view);
    }

    /**
     * Setting the text also makes the action visible.
     */
    public void setActionText(String text) {
        actionText.setText(text);
        actionText.setVisibility(VISIBLE);
    }

    public void setClickListener(CustomToolbarActionTextListener customToolbarListener) {
        clickListener = customToolbarListener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
