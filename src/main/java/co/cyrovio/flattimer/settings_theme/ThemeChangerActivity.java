/*
 * Lets the user choose toolbar, background and accent colours and previews each one on a
 * thumbnail. In onCreate the stored style is applied before the layout is inflated. The views are
 * then looked up and the switch is set from the saved flag before its listener is attached. Last,
 * the toolbar, status bar, accent button and thumbnails are coloured. Toolbar and accent colours
 * are picked in separate activities, while the background is chosen from a dialog that stores an
 * index and restarts this screen through ThemeUtils. The syncToolbarToAccent field is loaded from
 * preferences, flipped by the switch, saved, and controls whether the accent row opens its picker.
 */
package co.cyrovio.flattimer.settings_theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import co.cyrovio.flattimer.MainActivity;
import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.custom_object.ConfirmDialog;
import co.cyrovio.flattimer.settings.SettingsActivity;

public class ThemeChangerActivity extends AppCompatActivity {
    RelativeLayout toolbarColorLayout;
    RelativeLayout backgroundColorLayout;
    RelativeLayout accentColorLayout;
    Button saveButton;
    /**
     * Static, so it always refers to the button of the most recently created instance; onCreate
     * reassigns it each time.
     */
    static Button accentButton;
    Switch accentSwitch;
    ImageView toolbarThumbnail;
    ImageView backgroundThumbnail;
    ImageView accentThumbnail;
    TextView accentTitle;
    TextView accentSubtitle;
    /**
     * True means the accent follows the toolbar colour, so the accent row shows a toast instead of
     * opening the picker; a checked switch sets it false.
     */
    boolean syncToolbarToAccent;
    SharedPreferences preferences;
    ConfirmDialog dialog;
    static Toolbar toolbar;
    private AppCompatDelegate delegate = null;

    /**
     * Creates the delegate lazily with no callback and caches it, so every later call, including
     * setSupportActionBar below, goes through the same instance.
     */
    @Override
    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Finishes the given activity and starts this screen as a new task with the old stack cleared,
     * so onCreate runs again with the current preferences.
     */
    public static void restartActivity(Activity activity) {
        activity.finish();
        Intent i = new Intent(activity, ThemeChangerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
    }

    /**
     * Offers three background names and maps the tapped one to a theme index (black 2, gray 1,
     * white 0), the same indices ThemeUtils.applyThemeStyle turns into a style.
     */
    public void showBackgroundColorDialog() {
        String[] chooseList = {getResources().getString(R.string.theme_black),
                getResources().getString(R.string.theme_gray),
                getResources().getString(R.string.theme_white)
        };

        dialog = new ConfirmDialog(this);
        dialog.setTitle(getResources().getString(R.string.background_color));
        dialog.setMessage("");

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_list_view, null);
        ListView listView = dialogView.findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.dialog_list_item, R.id.button, chooseList));
        listView.setDivider(null);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Button button = v.findViewById(R.id.button);
                // The choice is matched by the button's displayed text against the string
                // resources, not by position, so the three labels must stay distinct.
                String selectItem = button.getText().toString();

                if (selectItem.equals(getResources().getString(R.string.theme_black))) {
                    dialog.dismiss();
                    ThemeUtils.setThemeAndRecreate(ThemeChangerActivity.this, 2);
                }
                if (selectItem.equals(getResources().getString(R.string.theme_gray))) {
                    dialog.dismiss();
                    ThemeUtils.setThemeAndRecreate(ThemeChangerActivity.this, 1);
                }
                if (selectItem.equals(getResources().getString(R.string.theme_white))) {
                    dialog.dismiss();
                    ThemeUtils.setThemeAndRecreate(ThemeChangerActivity.this, 0);
                }
            }
        });
        dialog.show();
        dialog.setBottomView(dialogView);
    }



   /**
    * One listener serves all four clickable views and dispatches on view id. Each target activity
    * is started as a new task with the stack cleared, so pressing back there does not return here.
    */
   public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.colorToolbar) {
                Intent i = new Intent(ThemeChangerActivity.this, ThemeColorpicker.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
            if (view.getId() == R.id.colorBackground) {
                showBackgroundColorDialog();
            }
            if (view.getId() == R.id.colorAccent) {
                // While the accent is synced to the toolbar there is no separate accent to pick,
                // so a toast explains why nothing opens.
                if (!syncToolbarToAccent) {
                    Intent i = new Intent(ThemeChangerActivity.this, ThemeColorpickerAccent.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else
                    Toast.makeText(ThemeChangerActivity.this, getResources().getString(R.string.sync_toolbar_color_to_accent), Toast.LENGTH_SHORT).show();
            }
            if (view.getId() == R.id.theme_save) {
                Intent i = new Intent(ThemeChangerActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    };

    /**
     * getToolbarColor returns the toolbar colour when sync is on and the accent colour otherwise,
     * with a colour that matches the background swapped for the theme's button colour. Text is
     * white on a dark tint and gray on a light one. Color.parseColor throws
     * IllegalArgumentException on an unparseable string.
     */
    public void updateAccentButton() {
        String accentColor = ThemeUtils.getToolbarColor(this);
        accentButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(accentColor)));

        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(accentColor);
        if (darkColor)
            accentButton.setTextColor(getResources().getColor(R.color.color_status_text_white));
        else
            accentButton.setTextColor(getResources().getColor(R.color.color_status_text_gray));
    }

    /**
     * Colours the status bar and toolbar from the stored toolbar colour, then the accent button
     * and back arrow; toolbar must already be assigned.
     */
    public void applyTheme(Context context) {
        String colorCode = ThemePreferences.themePrefs.getThemeColorCode(context);
        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(colorCode);

        ThemeUtils.applyStatusBarToolbarColor(this);
        ThemeUtils.applyToolbarColor(this, toolbar, null);
        updateAccentButton();
        updateNavigationIconColor();
    }

    /**
     * With MULTIPLY, a white filter leaves the icon's own colours unchanged and a black one turns
     * it black. The icon must already be set, as onCreate does before applyTheme, or
     * getNavigationIcon returns null.
     */
    public void updateNavigationIconColor() {
        String colorCode = ThemePreferences.themePrefs.getThemeColorCode(this);
        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(colorCode);
        Drawable drawable = toolbar.getNavigationIcon();
        if (darkColor)
            drawable.setColorFilter(getResources().getColor(R.color.color_background_white), PorterDuff.Mode.MULTIPLY);
        else
            drawable.setColorFilter(getResources().getColor(R.color.color_text_black), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Checked turns sync off and restores the theme's text colour; unchecked turns sync on and
     * grays out the accent row. Either way the flag is saved under "AccentSyncToolbar", then the
     * accent button and preview are refreshed.
     */
    public void setupAccentSwitch() {
        accentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // *** Get theme text color
                    TypedValue typedValue = new TypedValue();
                    // resolveAttribute with resolveRefs true follows references, and data is then
                    // read as a packed ARGB colour.
                    ThemeChangerActivity.this.getTheme().resolveAttribute(android.R.attr.textColor, typedValue, true);
                    int textColor = typedValue.data;

                    accentSubtitle.setText(R.string.use_accent_color);
                    accentTitle.setTextColor(textColor);
                    accentSubtitle.setTextColor(textColor);
                    syncToolbarToAccent = false;
                } else {
                    accentSubtitle.setText(R.string.sync_toolbar_color_to_accent);
                    accentTitle.setTextColor(getResources().getColor(R.color.color_text_gray));
                    accentSubtitle.setTextColor(getResources().getColor(R.color.color_text_gray));
                    syncToolbarToAccent = true;
                }
                preferences.edit().putBoolean("AccentSyncToolbar", syncToolbarToAccent).apply();
                updateAccentButton();
                updateAccentPreview(syncToolbarToAccent);
            }
        });
    }

    /**
     * Runs before setupAccentSwitch in onCreate, so setChecked here does not fire the listener and
     * does not write the preference back. The checked branch leaves the text colours as the layout
     * set them.
     */
    public void updateAccentSwitchState() {
        if (syncToolbarToAccent) {
            accentSwitch.setChecked(false);
            accentSubtitle.setText(R.string.sync_toolbar_color_to_accent);
            accentTitle.setTextColor(getResources().getColor(R.color.color_text_gray));
            accentSubtitle.setTextColor(getResources().getColor(R.color.color_text_gray));
        } else {
            accentSwitch.setChecked(true);
            accentSubtitle.setText(R.string.use_accent_color);
        }
    }

    /**
     * With sync on, the thumbnail shows the toolbar colour; otherwise it shows the accent. Both
     * branches store getAccentColor's result. Because that result can be a fresh random colour
     * when the accent equals the background, the stored value may change on each call.
     */
    public void updateAccentPreview(boolean sync) {
        String colorCode = ThemePreferences.themePrefs.getThemeColorCode(this);

        if (sync) {
            accentThumbnail.setColorFilter(Color.parseColor(colorCode), PorterDuff.Mode.MULTIPLY);
            String accentColor = ThemeUtils.getAccentColor(this);
            ThemePreferences.themePrefs.setRandomAccentColorCode(accentColor, this);
        } else {
            String accentColor = ThemeUtils.getAccentColor(this);
            accentThumbnail.setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);
            ThemePreferences.themePrefs.setRandomAccentColorCode(accentColor, this);
        }
    }

    /**
     * Called at the end of onCreate, after the theme style is set and the views are found.
     */
    public void updateThumbnails() {
        updateToolbarThumbnail();
        updateBackgroundThumbnail();
        updateAccentPreview(syncToolbarToAccent);
    }

    public void updateBackgroundThumbnail() {
        ThemePreferences.themePrefs.getThemeBackground(this);

        TypedValue typedValue = new TypedValue();

        // Reads the colour from the style applied in onCreate by applyThemeStyle, so the thumbnail
        // matches the background index in use.
        this.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
        int color = typedValue.data;

        backgroundThumbnail.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void updateToolbarThumbnail() {
        String color = ThemePreferences.themePrefs.getThemeColorCode(this);
        toolbarThumbnail.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Goes to settings as a new task with the stack cleared, instead of finishing back to whatever
     * was below.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so the layout inflates with the chosen style and theme
        // attributes such as backgroundColor resolve against it.
        ThemeUtils.applyThemeStyle(this);

        // * --- Create view
        setContentView(R.layout.activity_theme);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        syncToolbarToAccent = ThemePreferences.themePrefs.isAccentSyncToolbar(this);

        toolbar = findViewById(R.id.theme_toolbar);
        toolbar.setTitle(R.string.nav_menu_theme);
        // Goes through the overridden setSupportActionBar, which passes the toolbar to the cached
        // delegate.
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        toolbarThumbnail = findViewById(R.id.thumbnail_Toolbar);
        backgroundThumbnail = findViewById(R.id.thumbnail_Background);
        accentThumbnail = findViewById(R.id.thumbnail_Accent);
        accentSwitch = findViewById(R.id.switch_theme_accent);
        accentTitle = findViewById(R.id.textView_Accent);
        accentSubtitle = findViewById(R.id.textView_Accent_sub);

        toolbarColorLayout = findViewById(R.id.colorToolbar);
        backgroundColorLayout = findViewById(R.id.colorBackground);
        accentColorLayout = findViewById(R.id.colorAccent);

        accentButton = findViewById(R.id.button_accent);
        saveButton = findViewById(R.id.theme_save);

        toolbarColorLayout.setOnClickListener(clickListener);
        backgroundColorLayout.setOnClickListener(clickListener);
        accentColorLayout.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);

        // Order matters: the switch state is set before its listener exists, and applyTheme needs
        // the navigation icon set above.
        updateAccentSwitchState();
        setupAccentSwitch();
        applyTheme(this);
        updateThumbnails();
    }

    /**
     * Home (the toolbar arrow) opens settings in a cleared task. Every other item also returns
     * true, so all menu selections count as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                Intent i = new Intent(this, SettingsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
