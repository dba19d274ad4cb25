package co.cyrovio.flattimer.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.ViewIds
import co.cyrovio.flattimer.prefs.SettingsPrefs
import java.util.Locale
import java.util.regex.Pattern

/**
 * Lets the user pick the progress bar color with three 0–255 seekbars and a six-digit hex field
 * that are kept in step with each other.
 */
class ProgressColorpicker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_colorpicker)

        //Status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the status bar to background_gray
            // statusBarColor exists only from API 21.
            window.statusBarColor = resources.getColor(R.color.color_background_gray)
        }
        // Set a light status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag, which gives dark icons, exists only from API 23.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Set label
        val titleView = findViewById<AppCompatTextView>(ViewIds.text_titlebar)
        titleView.text = resources.getString(R.string.setting_timer_progressbar_color_title)

        //Create back button
        findViewById<ImageView>(ViewIds.image_back).setOnClickListener { returnToSettings() }

        // Set color for text in color preview view
        if (SettingsPrefs.isDarkColor(this)) {
            findViewById<TextView>(ViewIds.text_color_preview).setTextColor(resources.getColor(R.color.color_text_white))
        } else {
            findViewById<TextView>(ViewIds.text_color_preview).setTextColor(resources.getColor(R.color.color_text_black))
        }
        // Load color code from prefs
        val colorCode = SettingsPrefs.getColorCode(this)
        // Set background color to old color code
        findViewById<TextView>(ViewIds.text_color_preview).setBackgroundColor(Color.parseColor(colorCode))

        // Add a textwatcher to hex input field, so that the color preview updates live when user enters a valid color code
        findViewById<EditText>(ViewIds.edit_hex_color).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // Only a full six-digit code is parsed. Shorter input leaves the seekbars as they
                // are.
                if (editable.length == 6) {
                    try {
                        // Each progress assignment fires that seekbar's listener, which rewrites
                        // this field. A seekbar given the progress it already has does not notify
                        // again, which ends the round trip. substring(0..1) is an inclusive range,
                        // so "FF8000" gives R=255, G=128, B=0.
                        findViewById<SeekBar>(ViewIds.SeekBarColorR)
                            .progress = Integer.parseInt(editable.toString().substring(0..1), 16)
                        findViewById<SeekBar>(ViewIds.SeekBarColorG)
                            .progress = Integer.parseInt(editable.toString().substring(2..3), 16)
                        findViewById<SeekBar>(ViewIds.SeekBarColorB)
                            .progress = Integer.parseInt(editable.toString().substring(4..5), 16)
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        // Add listener for seekbars
        findViewById<SeekBar>(ViewIds.SeekBarColorR).max = 255
        // max is set to 255 before any stored progress is loaded, so stored values above the
        // default max are not clamped.
        findViewById<SeekBar>(ViewIds.SeekBarColorR).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Build the hex from the progress values
                val hexColor = buildHexColor()
                // Replace field content and remove '#'
                findViewById<EditText>(ViewIds.edit_hex_color)
                    .setText(hexColor.replace("#", "").uppercase(Locale.ROOT))
                // Set color of preview view for hex input
                findViewById<TextView>(ViewIds.text_color_preview).setBackgroundColor(Color.parseColor(hexColor))
                // Update text color
                updateTextColor()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<SeekBar>(ViewIds.SeekBarColorG).max = 255
        findViewById<SeekBar>(ViewIds.SeekBarColorG).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Build the hex from the progress values
                val hexColor = buildHexColor()
                // Replace field content and remove '#'
                findViewById<EditText>(ViewIds.edit_hex_color)
                    .setText(hexColor.replace("#", "").uppercase(Locale.ROOT))
                // Set color of preview view for hex input
                findViewById<TextView>(ViewIds.text_color_preview).setBackgroundColor(Color.parseColor(hexColor))
                // Update text color
                updateTextColor()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<SeekBar>(ViewIds.SeekBarColorB).max = 255
        findViewById<SeekBar>(ViewIds.SeekBarColorB).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Build the hex from the progress values
                val hexColor = buildHexColor()
                // Replace field content and remove '#'
                findViewById<EditText>(ViewIds.edit_hex_color)
                    .setText(hexColor.replace("#", "").uppercase(Locale.ROOT))
                // Set color of preview view for hex input
                findViewById<TextView>(ViewIds.text_color_preview).setBackgroundColor(Color.parseColor(hexColor))
                // Update text color
                updateTextColor()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Set seekbar progress from old settings
        findViewById<SeekBar>(ViewIds.SeekBarColorR).progress = SettingsPrefs.loadSeekBarColor("R", this)
        // Each assignment fires the seekbar listener, which replaces the preview color from prefs
        // and the hex field. A stored 0 leaves progress unchanged and fires nothing.
        findViewById<SeekBar>(ViewIds.SeekBarColorG).progress = SettingsPrefs.loadSeekBarColor("G", this)
        findViewById<SeekBar>(ViewIds.SeekBarColorB).progress = SettingsPrefs.loadSeekBarColor("B", this)

        //cancel button
        findViewById<AppCompatButton>(ViewIds.button_cancel).setOnClickListener { returnToSettings() }

        //Apply / save button
        findViewById<AppCompatButton>(ViewIds.button_apply).setOnClickListener {
            // Saved as "#rrggbb" in lower case, since toHexString yields lower-case digits.
            val hexColor = buildHexColor()
            SettingsPrefs.saveColorCode(hexColor, this)
            saveColors()
            finish()
        }

    }
    fun returnToSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task, so settings starts fresh and
        // this picker is removed without finish().
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
    /**
     * Scales progress to 0–255 with integer division. With max 255 the value passes through
     * unchanged, so progress 10 gives "a", padded to "0a". max must not be 0.
     */
    fun buildHexColor(): String {
        // Make sure, that there is always a 0 before hex values that are only one char long
        var red = Integer.toHexString(255 * findViewById<SeekBar>(ViewIds.SeekBarColorR).progress / findViewById<SeekBar>(ViewIds.SeekBarColorR).max)
        if (red.length == 1) {
            red = "0$red"
        }
        var green = Integer.toHexString(255 * findViewById<SeekBar>(ViewIds.SeekBarColorG).progress / findViewById<SeekBar>(ViewIds.SeekBarColorG).max)
        if (green.length == 1) {
            green = "0$green"
        }
        var blue = Integer.toHexString(255 * findViewById<SeekBar>(ViewIds.SeekBarColorB).progress / findViewById<SeekBar>(ViewIds.SeekBarColorB).max)
        if (blue.length == 1) {
            blue = "0$blue"
        }
        // For example R=255, G=128, B=0 gives "#ff8000".
        return "#$red$green$blue"
    }
    fun isDarkColor(): Boolean {
        // Build the color int from hex code
        val color = Color.parseColor(buildHexColor())
        // Get R,G, and B values
        val redH = Color.red(color)
        val greenH = Color.green(color)
        val blueH = Color.blue(color)
        // Calculate brightness, bigger than 127.5 is light
        val sumDarkness = 1 - ((0.299 * redH) + (0.587 * greenH) + (0.114 * blueH)) / 255
        // If the darkness is at least 0.5, use white text
        return sumDarkness >= 0.5
    }
    /**
     * Progress is stored separately from the hex code so the seekbars reopen exactly where they
     * were left.
     */
    fun saveColors() {
        //Save the seekbar progresses for the next colorpicker call
        SettingsPrefs.saveSeekBarColor(
            "R",
            findViewById<SeekBar>(ViewIds.SeekBarColorR).progress,
            this
        )
        SettingsPrefs.saveSeekBarColor(
            "G",
            findViewById<SeekBar>(ViewIds.SeekBarColorG).progress,
            this
        )
        SettingsPrefs.saveSeekBarColor(
            "B",
            findViewById<SeekBar>(ViewIds.SeekBarColorB).progress,
            this
        )
    }

    /**
     * Keeps the preview text readable against the color currently set on the seekbars.
     */
    fun updateTextColor() {
        // Either use white or black text
        if (isDarkColor()) {
            findViewById<TextView>(ViewIds.text_color_preview).setTextColor(resources.getColor(R.color.color_text_white))
        } else {
            findViewById<TextView>(ViewIds.text_color_preview).setTextColor(resources.getColor(R.color.color_text_black))
        }
    }

    /**
     * Returning "" drops the whole inserted chunk when any char is not a letter or digit, and
     * returning null keeps the input as typed. Letters beyond F still pass.
     */
    private val alphanumericFilter =
        InputFilter { source, _, _, _, _, _ -> // only allow alphanumeric chars and numbers - not allow + - etc.
            if (!Pattern.compile("^[a-zA-Z0-9]*$").matcher(source).matches()) {
                return@InputFilter ""
            }
            null
        }
}
