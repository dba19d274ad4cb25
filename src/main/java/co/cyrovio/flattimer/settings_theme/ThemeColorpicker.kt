/*
 * An activity that lets the user pick a theme color with three 0–255 red, green and blue seek bars
 * or a six-digit hex field, and shows it on a preview. It starts from the stored color, and the
 * bars and the hex field keep each other in sync through their listeners. getHexColor reads the
 * bars, and isDarkColor and updateTextColor use it to pick white or black preview text. Save
 * stores the bars' color, restarts the theme changer, then returns to it. Subclasses change only
 * the title, the stored color and how it is saved.
 */
package co.cyrovio.flattimer.settings_theme

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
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
import java.util.regex.Pattern

open class ThemeColorpicker : Activity() {
    // The title, starting color and save of this picker; ThemeColorpickerAccent gives the accent's
    open val titleId = R.string.toolbar_color
    /**
     * The returned code is passed to Color.parseColor in onCreate, so it must be a form that
     * parseColor accepts, or the activity fails while creating.
     */
    open fun storedColorCode(): String = ThemePreferences.getThemeColorCode(this)
    open fun saveColorCode(colorCode: String) = ThemePreferences.setThemeColorCode(colorCode, this)

    // Colors
    private var red = 0
    private var green = 0
    private var blue = 0
    private var hexColor = ""
    private val alphaNumericFilter: InputFilter = AlphaNumericFilter.instance

    private val cancelClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view.id == R.id.cancelButton) {
                openThemeChanger()
            }
        }
    }

    /**
     * The clear-task and new-task flags start ThemeChangerActivity as the root of a fresh task, so
     * this picker is not left on the back stack.
     */
    fun openThemeChanger() {
        val intent =
            Intent(this@ThemeColorpicker, ThemeChangerActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Each bar is scaled by 255/max, which is a no-op once onCreate sets max to 255, then written
     * as two lowercase hex digits. For example, bars 10, 128 and 255 give "#0a80ff".
     */
    fun getHexColor(): String {
        var red = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorR).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorR).max)
        // toHexString gives a single digit for values under 16, so a leading zero keeps the string
        // six digits long for parseColor.
        red = if (red.length == 1) "0$red" else red

        var green = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorG).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorG).max)
        green = if (green.length == 1) "0$green" else green

        var blue = Integer.toHexString(findViewById<SeekBar>(ViewIds.seekBarColorB).progress * 255 / findViewById<SeekBar>(ViewIds.seekBarColorB).max)
        blue = if (blue.length == 1) "0$blue" else blue

        return "#$red$green$blue"
    }

    /**
     * The weights make luminance range from 0 to 1. For #808080, luminance is 128/255 ≈ 0.502 and
     * darkness ≈ 0.498, so it is not dark and the preview text is black.
     */
    fun isDarkColor(): Boolean {
        @ColorInt val color = Color.parseColor(getHexColor())
        val darkness: Double = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.5
    }

    fun updateTextColor() {
        if(isDarkColor())
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_white))
        else
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_black))
    }

    /**
     * Back leads to the theme changer, the same as the back and cancel buttons.
     */
    public override fun onBackPressed() {
        openThemeChanger()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_colorpicker)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // The color-setting calls are guarded by API level because statusBarColor exists from
            // Lollipop and the light status bar flag from M.
            window.statusBarColor = resources.getColor(R.color.color_background_gray)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        findViewById<AppCompatTextView>(ViewIds.titlebarText).text =
            resources.getString(titleId)

        findViewById<ImageView>(ViewIds.backButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                openThemeChanger()
            }
        })

        // Used to show whether the text would be visible on the color preview
        if(ThemePreferences.isColorDark(storedColorCode()))
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_white))
        else
            findViewById<TextView>(ViewIds.colorPreview).setTextColor(resources.getColor(R.color.color_text_black))

        // Set current accent color
        hexColor = storedColorCode()
        @ColorInt val accentColor = Color.parseColor(hexColor)
        // These components are kept only until the bars are set from them near the end of
        // onCreate.
        red = Color.red(accentColor)
        green = Color.green(accentColor)
        blue = Color.blue(accentColor)

        findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(accentColor)
        // Update SeekBars when a hex code is entered
        (findViewById<EditText>(ViewIds.hexInput)).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    // Only a full six-character entry moves the bars. Shorter text is ignored, and
                    // non-hex characters such as "GG0000" throw NumberFormatException, which is
                    // caught, so the bars keep their old values.
                    if(s.length == 6) {
                        // Setting progress fires the bar listeners, which rewrite this field with
                        // the same digits in upper case and so call this watcher again. That
                        // second pass sets each bar to the value it already holds.
                        findViewById<SeekBar>(ViewIds.seekBarColorR).progress = s.slice(0..1).toString().toInt(16)
                        findViewById<SeekBar>(ViewIds.seekBarColorG).progress = s.slice(2..3).toString().toInt(16)
                        findViewById<SeekBar>(ViewIds.seekBarColorB).progress = s.slice(4..5).toString().toInt(16)
                    }
                }
                catch(e: NumberFormatException) {
                    e.printStackTrace()
                }
                catch(e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // Redraw UI according to SeekBars
        findViewById<SeekBar>(ViewIds.seekBarColorR).max = 255
        findViewById<SeekBar>(ViewIds.seekBarColorR).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // All three bar listeners do the same work: rebuild the color from all bars, not
                // just this one, then update the hex field, the preview background and the text
                // color.
                val hexColor: String = getHexColor()
                (findViewById<EditText>(ViewIds.hexInput)).setText(hexColor.replace("#", "").toUpperCase())
                findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(Color.parseColor(hexColor))
                updateTextColor()
            }
        })
        findViewById<SeekBar>(ViewIds.seekBarColorG).max = 255
        findViewById<SeekBar>(ViewIds.seekBarColorG).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val hexColor: String = getHexColor()
                (findViewById<EditText>(ViewIds.hexInput)).setText(hexColor.replace("#", "").toUpperCase())
                findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(Color.parseColor(hexColor))
                updateTextColor()
            }
        })
        findViewById<SeekBar>(ViewIds.seekBarColorB).max = 255
        findViewById<SeekBar>(ViewIds.seekBarColorB).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val hexColor: String = getHexColor()
                (findViewById<EditText>(ViewIds.hexInput)).setText(hexColor.replace("#", "").toUpperCase())
                findViewById<TextView>(ViewIds.colorPreview).setBackgroundColor(Color.parseColor(hexColor))
                updateTextColor()
            }
        })

        // These assignments come after the listeners are attached, so each one that changes a
        // bar's value fills the hex field and preview through the listeners.
        findViewById<SeekBar>(ViewIds.seekBarColorR).progress = red
        findViewById<SeekBar>(ViewIds.seekBarColorG).progress = green
        findViewById<SeekBar>(ViewIds.seekBarColorB).progress = blue
        findViewById<AppCompatButton>(ViewIds.cancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openThemeChanger()
            }
        })
        findViewById<AppCompatButton>(ViewIds.saveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The saved code comes from the bars, not the hex field, so an incomplete or
                // invalid entry in the field is not what gets saved.
                val hexColor: String = getHexColor()
                saveColorCode(hexColor)
                // The theme changer is restarted before it is opened again, so it shows the saved
                // color.
                ThemeChangerActivity.restartActivity(this@ThemeColorpicker)
                openThemeChanger()
            }
        })
    }

    /**
     * A filter returns null to accept the typed text unchanged, or "" to drop it. If any character
     * is not a letter or digit, the whole inserted chunk is rejected, so pasting "ab#1" inserts
     * nothing.
     */
    internal class AlphaNumericFilter : InputFilter {
        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            // The pattern is compiled again on every call, and the empty source of a deletion
            // matches "*", so deletions always pass.
            return if (Pattern.compile("^[a-zA-Z0-9]*\$").matcher(source).matches()) {
                null
            } else ""
        }

        companion object {
            /**
             * The filter holds no state, so one shared instance serves every field.
             */
            val instance = AlphaNumericFilter()
        }
    }
}
