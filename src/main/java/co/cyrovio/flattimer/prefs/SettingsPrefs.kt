/*
 * Stores the app's settings and timer state as key-value pairs in the default SharedPreferences,
 * with save and read methods per key, all reached statically through the companion object. Each
 * save calls apply, which updates the in-memory preferences at once and writes to disk in the
 * background, so a read right after a save sees the new value. Reads fall back to a per-key
 * default when the key is missing. Seekbar color channels differ: loadSeekBarColor passes its
 * result through the in-memory currentValue field.
 */
package co.cyrovio.flattimer.prefs

import android.content.Context
import android.graphics.Color
import androidx.preference.PreferenceManager

class SettingsPrefs {

    companion object {

        /**
         * Scratch slot for loadSeekBarColor's result; it lives only in memory, starts at 0 and is
         * shared by all callers.
         */
        private var currentValue = 0
            fun setCurrentValue(currentValue: Int) {
                SettingsPrefs.currentValue = currentValue
            }
            fun getCurrentValue(): Int {
                return currentValue
            }

        /**
         * Nothing in this class assigns debugLogging, so isDebugLogging returns false.
         */
        private var debugLogging = false
            fun isDebugLogging(): Boolean {
                return debugLogging
            }

        /**
         * channel is "R", "G" or "B" and selects the key; any other value leaves the edit empty,
         * so apply stores nothing. color is one channel's value, such as 0x34 for red.
         */
        fun saveSeekBarColor(channel: String, color: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            
            if (channel == "R") editor.putInt("progressColorSeekbar_R", color)
            if (channel == "G") editor.putInt("progressColorSeekbar_G", color)
            if (channel == "B") editor.putInt("progressColorSeekbar_B", color)

            editor.apply()
        }

        fun loadSeekBarColor(channel: String, context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)

            // A missing key yields that channel of the default colorCode #34515f. A name other than
            // "R", "G" or "B" leaves the slot alone, so the previous channel's value is returned.
            if (channel == "R") setCurrentValue(sp.getInt("progressColorSeekbar_R", 0x34))
            // With nothing saved, loadSeekBarColor("G") returns 0x51, which is 81.
            if (channel == "G") setCurrentValue(sp.getInt("progressColorSeekbar_G", 0x51))
            if (channel == "B") setCurrentValue(sp.getInt("progressColorSeekbar_B", 0x5f))

            return getCurrentValue()
        }


        /**
         * Saves the stateTimerService flag that isStateTimerService reads, which is false until
         * first saved.
         */
        fun saveStateTimerService(state: Boolean, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putBoolean("stateTimerService", state)
            editor.apply()
        }

        fun isStateTimerService(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateTimerService", false)
        }


        /**
         * Stopwatch, timer, interval sound and interval voice default to on when unset, and system
         * sound defaults to off.
         */
        fun isStopwatchSound(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateStopwatchSound", true)
        }

        fun isTimerSound(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateTimerSound", true)
        }

        fun isSystemSound(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateSystemSound", false)
        }

        fun isIntervalSoundOn(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateIntervalSoundOn", true)
        }

        fun isIntervalVoiceOn(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("stateIntervalVoiceOn", true)
        }


        /**
         * Expects a string Color.parseColor accepts, such as "#34515f", because isDarkColor parses
         * whatever is stored here.
         */
        fun saveColorCode(colorCode: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("colorCode", colorCode)
            editor.apply()
        }

        fun getColorCode(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Falls back to "#34515f" when no color was saved.
            return sp.getString("colorCode", "#34515f")!!
        }

        // Darkness derived from the perceived luminance of the stored color
        fun isDarkColor(context: Context): Boolean {
            // Example for the default #34515f: 0.299*52 + 0.587*81 + 0.114*95 = 73.925, divided by
            // 255 gives 0.290, so darkness is 0.710 and the color counts as dark; white gives
            // darkness 0. A darkness of exactly 0.5 also counts as dark.
            val color = Color.parseColor(getColorCode(context))
            val darkness =
                1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
            return darkness >= 0.5
        }


        fun saveIntervalTime(intervalTime: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putInt("interval_time", intervalTime)
            editor.apply()
        }

        fun getIntervalTime(context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to 5 when no interval has been saved.
            return sp.getInt("interval_time", 5)
        }


        fun saveTimerName(timerName: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("timer_name", timerName)
            editor.apply()
        }

        fun getTimerName(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Returns an empty string when no name has been saved.
            return sp.getString("timer_name", "")!!
        }


        /**
         * Writes the same timer_name key as saveTimerName, so getTimerName returns whichever of
         * the two names was saved last.
         */
        fun saveProgramName(programName: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("timer_name", programName)
            editor.apply()
        }


        /**
         * The hour, minute and second picker values are kept under three separate keys, and each
         * read defaults to 0.
         */
        fun saveLastHourPicker(value: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putInt("last_hour_picker", value)
            editor.apply()
        }

        fun getLastHourPicker(context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getInt("last_hour_picker", 0)
        }


        fun saveLastMinutePicker(value: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putInt("last_minute_picker", value)
            editor.apply()
        }

        fun getLastMinutePicker(context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getInt("last_minute_picker", 0)
        }


        fun saveLastSecondPicker(value: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putInt("last_second_picker", value)
            editor.apply()
        }

        fun getLastSecondPicker(context: Context): Int {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getInt("last_second_picker", 0)
        }


        /**
         * The previous program item, timer item and program data are opaque strings here; each
         * read returns an empty string when nothing was saved.
         */
        fun savePreviousProgramItem(programItemData: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("previous_program_item", programItemData)
            editor.apply()
        }

        fun getPreviousProgramItem(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("previous_program_item", "")!!
        }


        fun savePreviousTimerItem(timerItemData: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("previous_timer_item", timerItemData)
            editor.apply()
        }

        fun getPreviousTimerItem(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("previous_timer_item", "")!!
        }


        fun savePreviousProgramData(programdata: String, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putString("previous_programdata", programdata)
            editor.apply()
        }

        fun getPreviousProgramData(context: Context): String {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getString("previous_programdata", "")!!
        }


        fun saveTimerState(state: TimerState, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            // Stores the enum's ordinal, so reordering or inserting TimerState constants changes
            // which state a saved number maps back to.
            editor.putInt("timer_state", state.ordinal)
            editor.apply()
        }

        fun getTimerState(context: Context): TimerState {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val ordinal = sp.getInt("timer_state", 0)
            // An unset key gives ordinal 0, the first TimerState constant; a stored ordinal beyond
            // the current constants makes the array index throw.
            return TimerState.values()[ordinal]
        }


        fun savePreviousTimerLengthSeconds(length: Long, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            // Stored as a Long; reading this key with getInt would throw ClassCastException, so
            // the reader must keep using getLong.
            editor.putLong("previous_timer_length_seconds", length)
            editor.apply()
        }

        fun getPreviousTimerLengthSeconds(context: Context): Long {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to 0 seconds when unset.
            return sp.getLong("previous_timer_length_seconds", 0)
        }


        fun savePausedTime(pausedTime: Long, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putLong("paused_time", pausedTime)
            editor.apply()
        }

        fun getPausedTime(context: Context): Long {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to 0 when no paused time has been saved.
            return sp.getLong("paused_time", 0)
        }


        fun saveAutoStartNext(autoStartNext: Boolean, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putBoolean("auto_start_next", autoStartNext)
            editor.apply()
        }

        fun isAutoStartNext(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to false until saveAutoStartNext stores true.
            return sp.getBoolean("auto_start_next", false)
        }


        fun saveAlarmNextTimer(alarmNextTimer: Boolean, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            // Save and read share the literal key "alram_next_timer"; changing its spelling in
            // only one place would make isAlarmNextTimer lose every stored value.
            editor.putBoolean("alram_next_timer", alarmNextTimer)
            editor.apply()
        }

        fun isAlarmNextTimer(context: Context): Boolean {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            return sp.getBoolean("alram_next_timer", false)
        }



        /**
         * Stores num under "program_item_num_now", overwriting any earlier number.
         */
        fun saveProgramItemNum(num: Int, context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            editor.putInt("program_item_num_now", num)
            editor.apply()
        }


    }
}
