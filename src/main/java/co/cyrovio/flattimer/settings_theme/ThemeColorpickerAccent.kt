package co.cyrovio.flattimer.settings_theme

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.ViewIds

/**
 * Accent counterpart of ThemeColorpicker: the same sliders, hex field and preview, starting from
 * the stored accent color and saving the new one as the accent.
 */
class ThemeColorpickerAccent : Activity() {

    fun openThemeChanger() {
        val intent = Intent(this@ThemeColorpickerAccent, ThemeChangerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /** "#rrggbb" in lowercase, from the three sliders. */
    fun getHexColor(): String {
        var red = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorR).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorR).max)
        red = if (red.length == 1) "0$red" else red

        var green = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorG).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorG).max)
        green = if (green.length == 1) "0$green" else green

        var blue = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorB).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorB).max)
        blue = if (blue.length == 1) "0$blue" else blue

        return "#$red$green$blue"
    }

    fun updateTextColor() {
        if (ThemePreferences.isColorDark(getHexColor()))
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_white))
        else
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_black))
    }

    public override fun onBackPressed() {
        openThemeChanger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_colorpicker)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.statusBarColor = resources.getColor(R.color.color_background_gray)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<AppCompatTextView>(ViewIds.titlebarText).text =
            resources.getString(R.string.accent_color)

        findViewById<ImageView>(ViewIds.backButton).setOnClickListener { openThemeChanger() }

        // Start from the stored accent color
        @ColorInt val accentColor = Color.parseColor(ThemePreferences.getThemeAccentColor(this@ThemeColorpickerAccent))
        findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(accentColor)
        if (ThemePreferences.isAccentDark(this@ThemeColorpickerAccent))
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_white))
        else
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_black))

        // A full six-digit code moves the sliders, e.g. "FF8000" gives 255, 128 and 0
        findViewById<EditText>(ViewIds.hexInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    if (s.length == 6) {
                        findViewById<SeekBar>(ViewIds.seekBarColorR).progress = s.slice(0..1).toString().toInt(16)
                        findViewById<SeekBar>(ViewIds.seekBarColorG).progress = s.slice(2..3).toString().toInt(16)
                        findViewById<SeekBar>(ViewIds.seekBarColorB).progress = s.slice(4..5).toString().toInt(16)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Each slider redraws the hex field and the preview
        val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val hexColor: String = getHexColor()
                findViewById<EditText>(ViewIds.hexInput).setText(hexColor.replace("#", "").uppercase())
                findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(Color.parseColor(hexColor))
                updateTextColor()
            }
        }
        for (id in intArrayOf(ViewIds.seekBarColorR, ViewIds.seekBarColorG, ViewIds.seekBarColorB)) {
            findViewById<SeekBar>(id).max = 255
            findViewById<SeekBar>(id).setOnSeekBarChangeListener(seekBarListener)
        }
        // After each max is 255, so the values are not clamped to the default maximum of 100
        findViewById<SeekBar>(ViewIds.seekBarColorR).progress = Color.red(accentColor)
        findViewById<SeekBar>(ViewIds.seekBarColorG).progress = Color.green(accentColor)
        findViewById<SeekBar>(ViewIds.seekBarColorB).progress = Color.blue(accentColor)

        findViewById<AppCompatButton>(ViewIds.cancelButton).setOnClickListener { openThemeChanger() }
        findViewById<AppCompatButton>(ViewIds.saveButton).setOnClickListener {
            ThemePreferences.setThemeAccentColor(getHexColor(), this@ThemeColorpickerAccent)
            openThemeChanger()
        }
    }
}
