package co.cyrovio.flattimer.settings_theme

import co.cyrovio.flattimer.R

/**
 * Accent counterpart of ThemeColorpicker: the same sliders, hex field and preview, starting from
 * the stored accent color and saving the new one as the accent.
 */
class ThemeColorpickerAccent : ThemeColorpicker() {
    override val titleId = R.string.accent_color
    override fun storedColorCode(): String = ThemePreferences.getThemeAccentColor(this)
    override fun saveColorCode(colorCode: String) = ThemePreferences.setThemeAccentColor(colorCode, this)
}
