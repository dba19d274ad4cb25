package co.cyrovio.flattimer.settings_theme

import android.content.Context
import android.graphics.Color
import androidx.preference.PreferenceManager

/**
 * The stored theme: toolbar color, background theme (0 white, 1 gray, 2 black, the styles that
 * ThemeUtils.applyThemeStyle sets) and accent color. Codes are kept as "#rrggbb" text in the
 * default SharedPreferences.
 */
class ThemePreferences {

    companion object themePrefs {
        // Background and text color of WhiteTheme, GrayTheme and BlackTheme, by theme index
        private val backgroundColorCodes = arrayOf("#ffffff", "#424242", "#000000")
        private val textColorCodes = arrayOf("#212121", "#ffffff", "#ffffff")

        fun getThemeColorCode(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("themeColorCode", "#34515f")!!
        }

        fun setThemeColorCode(colorCode: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            sp.edit().putString("themeColorCode", colorCode).apply()
        }

        fun getThemeColor(context: Context): String {
            return getThemeColorCode(context)
        }

        fun getThemeBackground(context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getInt("themeBackground", 0)
        }

        fun setThemeBackground(context: Context, theme: Int) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            sp.edit().putInt("themeBackground", theme).apply()
        }

        fun getBackgroundColorCode(context: Context): String {
            return backgroundColorCodes[getThemeBackground(context).coerceIn(0, 2)]
        }

        fun getBackgroundColor(context: Context): Int {
            return Color.parseColor(getBackgroundColorCode(context))
        }

        fun getTextColorCode(context: Context): String {
            return textColorCodes[getThemeBackground(context).coerceIn(0, 2)]
        }

        /**
         * A color that reads on the given one: the toolbar color where it does, and otherwise
         * white on a dark color or black on a light one.
         */
        fun getContrastColor(context: Context, color: Int): Int {
            val themeColor = Color.parseColor(getThemeColorCode(context))
            if (isColorIntDark(themeColor) != isColorIntDark(color)) return themeColor
            return if (isColorIntDark(color)) Color.WHITE else Color.BLACK
        }

        fun isAccentSyncToolbar(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("AccentSyncToolbar", true)
        }

        fun getThemeAccentColor(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("themeAccentColor", "#34515f")!!
        }

        fun setThemeAccentColor(colorCode: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            sp.edit().putString("themeAccentColor", colorCode).apply()
        }

        /**
         * The accent in effect, as ThemeChangerActivity last stored it; until then it is worked
         * out the same way.
         */
        fun getRandomAccentColorCode(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("randomAccentColor", null) ?: ThemeUtils.getAccentColor(context)
        }

        fun setRandomAccentColorCode(colorCode: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            sp.edit().putString("randomAccentColor", colorCode).apply()
        }

        // Darkness from the perceived luminance, as in SettingsPrefs.isDarkColor
        fun isColorIntDark(color: Int): Boolean {
            val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return darkness >= 0.5
        }

        fun isColorDark(colorCode: String): Boolean {
            return isColorIntDark(Color.parseColor(colorCode))
        }

        fun isDarkColor(colorCode: String): Boolean {
            return isColorDark(colorCode)
        }

        fun isDarkColor(color: Int): Boolean {
            return isColorIntDark(color)
        }
    }
}
