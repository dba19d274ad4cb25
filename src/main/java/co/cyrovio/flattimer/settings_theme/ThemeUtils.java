/*
 * Static helpers that turn stored theme preferences into colours and apply them to activities. A
 * background index of 0, 1 or 2 selects the White, Gray or Black style: setThemeAndRecreate stores
 * the index and relaunches the activity, and applyThemeStyle applies the style before the layout
 * is built. Colours are passed around as "#RRGGBB" strings made by toHexColor or randomColor and
 * read back with Color.parseColor. Toolbar and accent colours are checked against the background
 * and replaced when they match. The status bar helpers set the bar colour and, on API 23 and
 * above, choose light or dark status icons.
 */
package co.cyrovio.flattimer.settings_theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import co.cyrovio.flattimer.R;
import co.cyrovio.flattimer.prefs.Logger;

import java.util.Random;

public class ThemeUtils {
    /**
     * Last background index written by setThemeAndRecreate or applyThemeStyle.
     */
    private static int currentTheme;

    /**
     * Drops the alpha byte; for example 0xFF336699 becomes "#336699". Negative ints work because
     * of the mask.
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Stores the index, then finishes the activity and relaunches the same class in a fresh,
     * cleared task, so its onCreate runs again and picks up the new style.
     */
    public static void setThemeAndRecreate(Activity act, int theme) {
        currentTheme = theme;

        ThemePreferences.themePrefs.setThemeBackground(act, theme);
        act.finish();
        Intent i = new Intent(act, act.getClass());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(i);
    }

    /**
     * Starts from the toolbar colour when sync is on and from the stored accent otherwise. A match
     * with the background is replaced by a random light colour. The comparison is exact
     * String.equals, so "#ffffff" and "#FFFFFF" count as different.
     */
    public static String getAccentColor(Context context) {
        Boolean syncToolbar = ThemePreferences.themePrefs.isAccentSyncToolbar(context);
        String bgColor = ThemePreferences.themePrefs.getBackgroundColorCode(context);
        String accentColor = ThemePreferences.themePrefs.getThemeAccentColor(context);

        if (syncToolbar) {
            accentColor = ThemePreferences.themePrefs.getThemeColorCode(context);
            Logger.log("color: " + accentColor + "backgroundThemeColor : " + bgColor);
            if (accentColor.equals(bgColor)) {
                accentColor = randomColor(1);
            }
        } else {
            if (accentColor.equals(bgColor)) {
                accentColor = randomColor(1);
            }
        }
        return accentColor;
    }

    /**
     * Unlike getAccentColor, this compares parsed ints, so case does not matter. Example: the
     * background attribute 0xFFFFFFFF gives "#FFFFFF", and a toolbar colour of "#ffffff" parses
     * equal, so the button colour is used instead. With sync off, the accent is checked the same
     * way and returned.
     */
    public static String getToolbarColor(Context context) {
        String bgColor = "";
        String color = ThemePreferences.themePrefs.getThemeColorCode(context);

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);

        TypedValue typedValueDefault = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.buttonColor, typedValueDefault, true);

        bgColor = ThemeUtils.toHexColor(typedValue.data);

        // Colors equal to the background fall back to the theme's button color
        String defaultBg = ThemeUtils.toHexColor(typedValueDefault.data);
        // Both strings are six-digit hex, so parseColor gives each alpha 0xFF and the theme
        // attribute's own alpha plays no part.
        if (Color.parseColor(color) == Color.parseColor(bgColor))
            color = defaultBg;

        if (ThemePreferences.themePrefs.isAccentSyncToolbar(context))
            return color;

        String accentColor = ThemePreferences.themePrefs.getThemeAccentColor(context);

        if (Color.parseColor(accentColor) == Color.parseColor(bgColor))
            accentColor = defaultBg;

        return accentColor;
    }

    public static String getBackgroundColor(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
        return ThemeUtils.toHexColor(typedValue.data);
    }

    // Random color blended half-way with white, or with gray when baseType is 2
    public static String randomColor(int baseType) {
        // Seeded with the current millisecond, so calls within the same millisecond return the
        // same colour. Each channel is (base + r) / 2 with r in 0..255: a white base gives
        // 127..255, and gray (0x88, 136) gives 68..195.
        Random random = new Random(System.currentTimeMillis());
        int baseColor = Color.WHITE;

        if (baseType == 2)
            baseColor = Color.GRAY;

        return String.format("#%06X", Color.rgb((Color.red(baseColor) + random.nextInt(256)) / 2, (Color.green(baseColor) + random.nextInt(256)) / 2, (Color.blue(baseColor) + random.nextInt(256)) / 2) & 0xFFFFFF);
    }

    /**
     * Any other stored value leaves the activity's existing theme. Call this before
     * setContentView.
     */
    public static void applyThemeStyle(Activity activity) {
        currentTheme = ThemePreferences.themePrefs.getThemeBackground(activity);

        if (currentTheme == 0) {
            activity.setTheme(R.style.WhiteTheme);
        } else if (currentTheme == 1) {
            activity.setTheme(R.style.GrayTheme);
        } else if (currentTheme == 2) {
            activity.setTheme(R.style.BlackTheme);
        }
    }

    public static void applyStatusBarBackgroundColor(Activity activity) {
        // Uses getToolbarColor, so the bar shows the accent when sync is off and a substitute when
        // the colour matches the background.
        String toolbarColor = getToolbarColor(activity);
        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(toolbarColor);
        activity.getWindow().setStatusBarColor(Color.parseColor(toolbarColor));

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark icons on a light bar. Writing 0 or that
        // flag replaces every other system UI flag on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkColor) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            } else
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Uses the stored toolbar colour directly, with no background or accent substitution.
     */
    public static void applyStatusBarToolbarColor(Activity activity) {
        String tbColor = ThemePreferences.themePrefs.getThemeColorCode(activity);
        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(tbColor);
        activity.getWindow().setStatusBarColor(Color.parseColor(tbColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkColor) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            } else
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Same as above but for a colour int, judged dark through isColorIntDark.
     */
    public static void applyStatusBarColor(Activity activity, int color) {
        Boolean darkColor = ThemePreferences.themePrefs.isColorIntDark(color);
        activity.getWindow().setStatusBarColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkColor) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            } else
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * The drawer toggle is optional; passing null tints only the toolbar background and title.
     */
    public static void applyToolbarColor(Context context, Toolbar toolbar, androidx.appcompat.app.ActionBarDrawerToggle supportActionBar) {
        String color = ThemePreferences.themePrefs.getThemeColorCode(context);
        Boolean darkColor = ThemePreferences.themePrefs.isColorDark(color);
        toolbar.setBackgroundColor(Color.parseColor(color));

        if (darkColor) {
            toolbar.setTitleTextColor(context.getResources().getColor(R.color.color_status_text_white));
            if (supportActionBar != null)
                supportActionBar.getDrawerArrowDrawable().setColor(context.getResources().getColor(R.color.color_status_text_white));
        } else {
            toolbar.setTitleTextColor(context.getResources().getColor(R.color.color_status_text_gray));
            if (supportActionBar != null)
                supportActionBar.getDrawerArrowDrawable().setColor(context.getResources().getColor(R.color.color_status_text_gray));
        }
    }
}
