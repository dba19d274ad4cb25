/*
 * Lets the user create or edit one timer of a program: a title, a duration set on hour, minute and
 * second pickers, and a default or custom alarm sound. The list and adapter it writes into live in
 * companion fields set through initialize, so that call must come before an edit screen opens.
 * onCreateView either decodes the passed milliseconds into the pickers or, for a new timer,
 * restores the last saved picker values. Each picker change updates its own millisecond field and
 * recomputes the total. The OK button checks the title and the total, then saveTimer builds a
 * ProgramItem, adds or replaces it, stores the picker values and pops the ProgramEdit back stack
 * entry.
 */
package co.cyrovio.flattimer.program

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.custom_object.CustomTimePicker
import co.cyrovio.flattimer.custom_object.CustomToolbarActionText
import co.cyrovio.flattimer.custom_object.ValueRepeater
import co.cyrovio.flattimer.prefs.PermissionHelper
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.service.PathResolver
import java.util.HashMap
import java.util.TimeZone

class AddTimerFragment : Fragment() {

    private var cache: HashMap<*, *>? = null
    lateinit var mainView: View

    /**
     * Set in onCreateView when a name and timer data arrive. It makes saveTimer replace the item
     * at position instead of adding one, and it decides how setupMusicChoice restores the sound.
     */
    private var isEditing = false

    lateinit var hourPicker: NumberPicker
    lateinit var minutePicker: NumberPicker
    lateinit var secondPicker: NumberPicker
    /**
     * Whole hours, minutes and seconds decoded from timerData. They are filled only when editing,
     * and computeTotal needs all three to be set.
     */
    private var hours: Int? = null
    private var minutes: Int? = null
    private var seconds: Int? = null
    /**
     * Total duration in milliseconds, the sum of the three per-unit fields below. resetTimes
     * zeroes all four before any picker listener can add them, so their !! reads find values. As
     * an Int it holds at most 2,147,483,647 ms, about 596 hours.
     */
    private var totalMillis: Int? = null
    private var hourMillis: Int? = null
    private var minuteMillis: Int? = null
    private var secondMillis: Int? = null
    /**
     * Read from the arguments. Bundle.getInt gives 0 when the key is absent.
     */
    private var position: Int? = null
    private var name: String? = null
    private var timerData: String? = null

    lateinit var timeZone: TimeZone

    private var title: String = ""
    lateinit var editTextProTitle: EditText

    lateinit var textMusic: TextView
    lateinit var defaultSoundRadio: RadioButton
    lateinit var customSoundRadio: RadioButton

    /**
     * Companion fields are shared by every instance, so the list, the adapter and the chosen music
     * carry over from one opened screen to the next.
     */
    companion object {
        private var adapter: ProgramAdapter? = null
        private var programList: MutableList<ProgramItem>? = null

        /**
         * Holds either the literal "default" or a path from PathResolver for a custom sound;
         * saveTimer writes it to the item when the custom radio is checked.
         */
        private var musicData: String? = null
        private var musicUri: Uri? = null

        // argument keys
        private var nameKey = "name"

        fun getNameKey(): String {
            return nameKey
        }

        private var timerDataKey = "timerData"

        fun getTimerDataKey(): String {
            return timerDataKey
        }

        private var positionKey = "timerPosition"

        fun getPositionKey(): String {
            return positionKey
        }

        /**
         * Packs the three values that onCreate reads back. position is force-unwrapped, so a null
         * position throws here and never reaches the fragment.
         */
        fun newInstance(name: String, timerData: String, position: Int?): AddTimerFragment {
            val addTimerFragment = AddTimerFragment()

            val args = Bundle()
            args.putString(getNameKey(), name)
            args.putString(getTimerDataKey(), timerData)
            args.putInt(getPositionKey(), position!!)

            addTimerFragment.arguments = args

            return addTimerFragment
        }

        /**
         * Must run before an edit screen opens, because onCreateView indexes programList with !!
         * in edit mode.
         */
        fun initialize(programItems: MutableList<ProgramItem>, adapter: ProgramAdapter) {
            setProgramList(programItems)
            setAdapter(adapter)
        }

        fun setAdapter(newAdapter: ProgramAdapter?) {
            adapter = newAdapter
        }

        fun setProgramList(list: MutableList<ProgramItem>?) {
            programList = list
        }
    }

    /**
     * One listener serves OK, cancel and both sound radios. A click on the default radio matches
     * none of the branches and only checks it.
     */
    private var clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (view.id == R.id.okButton) {
                // A blank title shows the error and focuses the field. A zero duration only shows
                // a toast, and nothing is saved.
                if (editTextProTitle.text.toString().trim { it <= ' ' }.isEmpty()) {
                    if (!isTitleNotBlank()) {
                        return
                    }
                } else {
                    when (getTotalMillis()) {
                        0 -> {
                            Toast.makeText(
                                activity,
                                activity!!.resources.getString(R.string.toast_settime),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        else -> {
                            saveTimer()
                            // Pops back to the entry named ProgramEdit, including that entry,
                            // which closes this screen.
                            fragmentManager!!.popBackStack("ProgramEdit", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }
                }
            }

            if (view.id == R.id.cancelButton) {
                fragmentManager!!.popBackStack("ProgramEdit", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }

            if (view.id == R.id.radioButton2) {
                // The chooser opens only when the helper reports the read permission as available;
                // otherwise this click does nothing more.
                val canOpen = PermissionHelper.checkOrRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)!!
                if (canOpen) {
                    openAudioChooser()
                }
            }
        }
    }

    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    private var requestCode = 1

    /**
     * Each picker turns its value into milliseconds for its unit and re-sums the total. For
     * example, hour 2 gives 7,200,000, and with 5 minutes the total becomes 7,500,000. The click
     * sound is skipped while pickersEnabled is false.
     */
    private var hourChangeListener: NumberPicker.OnValueChangeListener = object : NumberPicker.OnValueChangeListener {
        override fun onValueChange(picker: NumberPicker?, oldValLocal: Int, newValLocal: Int) {
            if (isPickerReady()) {
                MainActivity.playSound()
            }
            setHourMillis(60 * 60 * 1000 * newValLocal)
            setTotalMillis(getHourMillis()!! + getMinuteMillis()!! + getSecondMillis()!!)
        }
    }

    private var minuteChangeListener: NumberPicker.OnValueChangeListener = object : NumberPicker.OnValueChangeListener {
        override fun onValueChange(picker: NumberPicker?, oldValLocal: Int, newValLocal: Int) {
            if (isPickerReady()) {
                MainActivity.playSound()
            }
            setMinuteMillis(60 * 1000 * newValLocal)
            setTotalMillis(getHourMillis()!! + getMinuteMillis()!! + getSecondMillis()!!)
        }
    }

    private var secondChangeListener: NumberPicker.OnValueChangeListener = object : NumberPicker.OnValueChangeListener {
        override fun onValueChange(picker: NumberPicker?, oldValLocal: Int, newValLocal: Int) {
            if (isPickerReady()) {
                MainActivity.playSound()
            }
            setSecondMillis(1000 * newValLocal)
            setTotalMillis(getHourMillis()!! + getMinuteMillis()!! + getSecondMillis()!!)
        }
    }

    /**
     * False during the 300 ms window that initPickerScroll sets, so picker changes in that window
     * make no sound.
     */
    private var pickersEnabled: Boolean = true

    /**
     * After every edit of the title field it re-runs the blank check, so emptying the field shows
     * the error toast and refocuses the field at once.
     */
    private inner class TitleWatcher(private val view: View) : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            when (view.id) {
                R.id.edit_title -> {
                    isTitleNotBlank()
                }
            }
        }
    }

    /**
     * Needs textMusic to be bound first. A new timer always starts on the default sound. An edit
     * restores the radio from musicData and, for a custom sound, shows the last path segment.
     */
    private fun setupMusicChoice() {
        val radioGroup = mainView.findViewById<RadioGroup>(R.id.radioGroup)
        customSoundRadio = mainView.findViewById(R.id.radioButton2)
        defaultSoundRadio = mainView.findViewById(R.id.radioButton)

        defaultSoundRadio.setOnClickListener(clickListener)
        customSoundRadio.setOnClickListener(clickListener)

        if (!isEditing) {
            // default timer sound by default ;)
            radioGroup.check(R.id.radioButton)
            musicData = "default"
        } else {
            // if not default, custom music was chosen. so use custom
            if (musicData != null && musicData != "default") {
                customSoundRadio.isChecked = true

                val musicUri = Uri.parse(musicData)

                textMusic.text = musicUri.lastPathSegment
                textMusic.visibility = View.VISIBLE
            } else {
                // no custom music chosen before. so default is the last choice
                defaultSoundRadio.isChecked = true
                musicData = "default"
            }
        }
    }

    /**
     * Asks any app that handles audio content to supply a file; the answer comes back to
     * onActivityResult under requestCode.
     */
    private fun openAudioChooser() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "audio/*"
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), requestCode)
    }

    /**
     * Only a successful result for this request code changes the sound: the returned Uri is
     * resolved to a path, and that path's last segment is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            musicUri = data!!.data
            musicData = getPathFromUri(musicUri)

            val musicUri = Uri.parse(musicData)
            textMusic.text = musicUri.lastPathSegment
            textMusic.visibility = View.VISIBLE
        }

        // Runs for any request code. It re-checks the radio that matches musicData, because
        // clicking the custom radio already checked it before the chooser was cancelled.
        if (resultCode == Activity.RESULT_CANCELED) {
            // if custom music wasn't chosen, re-check the previous selected music
            // in this case 'custom' or 'default'
            if (musicData == "default") {
                defaultSoundRadio.isChecked = true
            } else {
                customSoundRadio.isChecked = true
            }
        }
    }

    private fun getPathFromUri(uri: Uri?): String {
        return PathResolver.getRealPath(activity, uri)
    }

    /**
     * Trimming drops every character at or below a space, so a title made only of spaces or
     * control characters counts as blank. In that case it also shows a long toast and focuses the
     * field with the keyboard.
     */
    private fun isTitleNotBlank(): Boolean {
        val s = editTextProTitle.text.toString()
        if (s.trim { it <= ' ' }.isEmpty()) {
            Toast.makeText(activity, activity!!.resources.getString(R.string.err_timer_title), Toast.LENGTH_LONG).show()

            focusAndShowKeyboard(editTextProTitle)
            return false
        } else {
            return true
        }
    }

    /**
     * Hours are not wrapped at 24. For example, 3,723,000 ms gives second 3, minute 62 % 60 = 2
     * and hour 1, which formats as "01:02:03", while 100 hours prints as "100:00:00". count keeps
     * the raw milliseconds.
     */
    fun saveTimer() {
        title = editTextProTitle.text.toString()
        val totalMillis: Int = getTotalMillis()!!
        val second = totalMillis.toLong()/1000%60
        val minute = totalMillis.toLong()/(1000*60)%60
        val hour = (totalMillis/(1000*60*60)).toLong()
        val formatTime = String.format("%02d:%02d:%02d", hour, minute, second)

        val item = ProgramItem()
        item.setTitle(title)
        item.setTime(formatTime)
        item.setCount(totalMillis)

        // When the custom radio is checked, the default value set here is replaced by musicData.
        if (defaultSoundRadio.isChecked) {
            item.setSoundUri("default")
        }

        if (customSoundRadio.isChecked) {
            item.setSoundUri(musicData)
        }

        // A new item goes to the end of the list; an edit replaces the entry at position.
        if (!isEditing) {
            programList?.add(item)
        } else {
            programList!!.set(position!!, item)
        }

        // Stores the current picker values so the next new timer starts from them through
        // initPickerScroll.
        savePickerValues()

        adapter?.notifyDataSetChanged()
    }

    fun resetTimes() {
        setHourMillis(0)
        setMinuteMillis(0)
        setSecondMillis(0)
        setTotalMillis(0)
    }

    /**
     * Called only for new timers. It turns the sound flag off, gives each picker and its last
     * saved value to a ValueRepeater started with 100, and turns the flag back on after 300 ms
     * through a Handler on the current thread's looper.
     */
    fun initPickerScroll() {
        setPickerReady(false)
        val lastHourPicker = SettingsPrefs.getLastHourPicker(requireActivity())
        val lastMinutePicker = SettingsPrefs.getLastMinutePicker(requireActivity())
        val lastSecondPicker = SettingsPrefs.getLastSecondPicker(requireActivity())
        val hourScrollRepeater = ValueRepeater(hourPicker,  lastHourPicker)
        val minuteScrollRepeater = ValueRepeater(minutePicker, lastMinutePicker)
        val secondScrollRepeater = ValueRepeater(secondPicker, lastSecondPicker)
        val millis = 100
        hourScrollRepeater.start(millis)
        minuteScrollRepeater.start(millis)
        secondScrollRepeater.start(millis)

        val handler = Handler()
        handler.postDelayed({ setPickerReady(true) }, 300)
    }

    fun getTotalMillis(): Int? {
        return totalMillis
    }

    fun isPickerReady(): Boolean {
        return pickersEnabled
    }

    fun setTotalMillis(totalMillis: Int?) {
        this.totalMillis = totalMillis
    }

    fun setPickerReady(pickersEnabled: Boolean) {
        this.pickersEnabled = pickersEnabled
    }

    /**
     * Requires hours, minutes and seconds to be set, as in the edit branch of onCreateView. For
     * example, 1, 2 and 3 give 3,600,000 + 120,000 + 3,000 = 3,723,000.
     */
    fun computeTotal() {
        setHourMillis(60 * 60 * 1000 * hours!!)
        setMinuteMillis(60 * 1000 * minutes!!)
        setSecondMillis(1000 * seconds!!)
        setTotalMillis(getHourMillis()!! + getMinuteMillis()!! + getSecondMillis()!!)
    }

    fun setHourMillis(hourMillis: Int?) {
        this.hourMillis = hourMillis
    }

    fun getHourMillis(): Int? {
        return hourMillis
    }

    fun setMinuteMillis(minuteMillis: Int?) {
        this.minuteMillis = minuteMillis
    }

    fun getMinuteMillis(): Int? {
        return minuteMillis
    }

    fun setSecondMillis(secondMillis: Int?) {
        this.secondMillis = secondMillis
    }

    fun getSecondMillis(): Int? {
        return secondMillis
    }

    /**
     * Must run before the pickers' values are set or restored, since the listeners attached here
     * are what keep the millisecond fields in step with user changes.
     */
    fun bindPickers(customTimePicker: CustomTimePicker) {
        hourPicker = customTimePicker.findViewById(R.id.numberPickerHour)
        minutePicker = customTimePicker.findViewById(R.id.numberPickerMinute)
        secondPicker = customTimePicker.findViewById(R.id.numberPickerSecond)

        hourPicker.setOnValueChangedListener(hourChangeListener)

        minutePicker.setOnValueChangedListener(minuteChangeListener)

        secondPicker.setOnValueChangedListener(secondChangeListener)
    }

    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    /**
     * Focus is requested on view, but the posted block runs after the current message and then
     * refocuses and opens the keyboard on the title field only.
     */
    fun focusAndShowKeyboard(view: View) {
        if (view.requestFocus()) {
            view.post {
                editTextProTitle.isFocusableInTouchMode = true
                editTextProTitle.requestFocus()
                val imm: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editTextProTitle, 0)
            }
        }
    }

    fun savePickerValues() {
        SettingsPrefs.saveLastHourPicker(hourPicker.value, requireActivity())
        SettingsPrefs.saveLastMinutePicker(minutePicker.value, requireActivity())
        SettingsPrefs.saveLastSecondPicker(secondPicker.value, requireActivity())
    }

    /**
     * Reads the arguments once. With no arguments, name and timerData stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        timeZone = TimeZone.getDefault()

        val args = arguments
        if (args != null) {
            name = args.getString(nameKey)
            timerData = args.getString(timerDataKey)

            position = args.getInt(positionKey)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = inflater.inflate(R.layout.fragment_timer_add, container, false)

        val toolbarAction = mainView.findViewById<CustomToolbarActionText>(R.id.toolbar)
        toolbarAction.setClickListener(object : CustomToolbarActionText.CustomToolbarActionTextListener {
            override fun onActionClick(view: View) {
            }

            override fun onCloseClick() {
                fragmentManager!!.popBackStack("ProgramEdit", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        })

        val pickerView = mainView.findViewById<CustomTimePicker>(R.id.custom_time_picker_custom)

        editTextProTitle = mainView.findViewById(R.id.edit_title)
        editTextProTitle.addTextChangedListener(TitleWatcher(editTextProTitle))

        textMusic = mainView.findViewById(R.id.text_music)

        bindPickers(pickerView)

        resetTimes()

        // Edit mode needs a non-empty name and non-empty timer data. For example, timerData
        // "3723000" decodes to 3 seconds, 2 minutes and 1 hour.
        if (name != "" && timerData != "") {
            editTextProTitle.setText(name)
            val timerDataMs: Int = timerData!!.toInt()
            seconds = (timerDataMs/1000%60)
            minutes = (timerDataMs/(1000*60)%60)
            hours = (timerDataMs/(1000*60*60))

            // The sound comes from the list item at position, not from the arguments. A null value
            // counts as default.
            musicData = programList!![position!!].getSoundUri()

            if (musicData != null) {
                when (musicData) {
                    "default" -> {
                    }
                    else -> {
                        musicUri = Uri.parse(musicData)
                    }
                }
            } else {
                musicData = "default"
            }

            // The totals are computed directly here, because assigning NumberPicker.value from
            // code below does not call the change listeners.
            computeTotal()

            hourPicker.value = hours!!
            minutePicker.value = minutes!!
            secondPicker.value = seconds!!

            isEditing = true
        }

        // Only a new timer restores the last used picker values; an edit keeps the decoded ones.
        if (!isEditing) {
            initPickerScroll()
        }

        // Runs only after isEditing and musicData are settled, because it reads both.
        setupMusicChoice()

        val okButton = mainView.findViewById<Button>(R.id.okButton)
        val cancelButton = mainView.findViewById<Button>(R.id.cancelButton)

        okButton.setOnClickListener(clickListener)
        cancelButton.setOnClickListener(clickListener)

        return mainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
