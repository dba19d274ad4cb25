package co.cyrovio.flattimer.addtimer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.R
import co.cyrovio.flattimer.custom_object.CustomTimePicker
import co.cyrovio.flattimer.custom_object.CustomToolbarActionText
import co.cyrovio.flattimer.custom_object.ValueRepeater
import co.cyrovio.flattimer.prefs.PermissionHelper
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.search.SearchFragment
import co.cyrovio.flattimer.service.PathResolver
import com.google.gson.Gson

/**
 * Editor for one custom timer: name, hours/minutes/seconds and its sound. A timer with an empty
 * name is a new one; any other is edited in place. It saves through CustomTimerDatabase, refreshes
 * the custom timer list and closes.
 */
class AddTimerFragment : Fragment() {

    lateinit var mainView: View

    private var isEditing = false

    /**
     * Index of the edited timer in the list given to loadTimerNames, so its own name does not
     * count as a duplicate. -1 when it is not in that list.
     */
    private var position: Int = 0
    private lateinit var timerData: TimerData
    private var originalName: String = ""

    /**
     * "default" for the built-in tick, otherwise the path of the chosen audio file.
     */
    private var musicData: String? = "default"

    lateinit var hourPicker: NumberPicker
    lateinit var minutePicker: NumberPicker
    lateinit var secondPicker: NumberPicker
    lateinit var editTextTitle: EditText
    lateinit var textMusic: TextView
    lateinit var defaultSoundRadio: RadioButton
    lateinit var customSoundRadio: RadioButton

    private var pickersEnabled: Boolean = true
    private var requestCode = 1

    companion object {
        /**
         * Names of the timers the caller lists, in its order. Shared by every instance.
         */
        private var timerNames: MutableList<String> = ArrayList()

        // argument keys
        private const val positionKey = "timerPosition"
        private const val timerDataKey = "timerData"

        fun newInstance(position: Int, timerData: TimerData): AddTimerFragment {
            val addTimerFragment = AddTimerFragment()

            val args = Bundle()
            args.putInt(positionKey, position)
            // TimerData travels as Gson JSON, the form the rest of the app stores it in.
            args.putString(timerDataKey, Gson().toJson(timerData))

            addTimerFragment.arguments = args

            return addTimerFragment
        }

        fun loadTimerNames(timers: List<TimerData>) {
            timerNames = ArrayList()
            for (timer in timers) {
                timerNames.add(timer.name)
            }
        }
    }

    private val clickListener = View.OnClickListener { view ->
        if (view.id == R.id.okButton) {
            onOkClick()
        }

        if (view.id == R.id.cancelButton) {
            close()
        }

        if (view.id == R.id.radioButton2) {
            // The chooser opens only when the helper returns true.
            val canOpen = PermissionHelper.checkOrRequestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)!!
            if (canOpen) {
                openAudioChooser()
            }
        }
    }

    private val pickerSoundListener = NumberPicker.OnValueChangeListener { _, _, _ ->
        // No sound while initPickerScroll restores the last values.
        if (pickersEnabled) {
            MainActivity.playSound()
        }
    }

    private fun onOkClick() {
        val title = editTextTitle.text.toString()

        if (title.trim { it <= ' ' }.isEmpty()) {
            Toast.makeText(activity, getString(R.string.err_timer_title), Toast.LENGTH_LONG).show()
            editTextTitle.requestFocus()
            return
        }

        if (isNameTaken(title)) {
            Toast.makeText(activity, title + " " + getString(R.string.already_exists), Toast.LENGTH_SHORT).show()
            return
        }

        if (getTotalMillis() == 0) {
            Toast.makeText(activity, getString(R.string.toast_settime), Toast.LENGTH_SHORT).show()
            return
        }

        if (saveTimer(title)) {
            try {
                CustomTimerFragment.refreshCustomList(activity)
            } catch (e: Exception) {
                // The list screen has not been shown in this process, so there is nothing to refresh.
                e.printStackTrace()
            }
            // A search screen underneath shows the saved timer too.
            (parentFragmentManager.findFragmentByTag("FragmentSearch") as? SearchFragment)?.run { query?.let { search(it) } }
            close()
        }
    }

    private fun isNameTaken(title: String): Boolean {
        for (i in timerNames.indices) {
            if (isEditing && i == position) continue
            if (timerNames[i] == title) return true
        }
        return false
    }

    /**
     * Returns false when the database refuses the name, which leaves the editor open.
     */
    private fun saveTimer(title: String): Boolean {
        val totalMillis = getTotalMillis()
        // For example, 3725000 ms gives "01:02:05".
        val second = totalMillis / 1000 % 60
        val minute = totalMillis / (1000 * 60) % 60
        val hour = totalMillis / (1000 * 60 * 60)

        // An edited timer keeps its created time (the key it is updated by) and its favorite flag.
        val data = timerData
        data.name = title
        data.time = String.format("%02d:%02d:%02d", hour, minute, second)
        data.count = totalMillis
        data.tickTockUri = if (customSoundRadio.isChecked) musicData else "default"
        if (!isEditing) {
            data.createdTime = System.currentTimeMillis().toString()
        }

        val database = CustomTimerDatabase(requireActivity(), isEditing, originalName)
        val duplicate = database.insertTimer(data)
        if (duplicate) {
            // In update mode the database has shown its own toast.
            if (!isEditing) {
                Toast.makeText(activity, title + " " + getString(R.string.already_exists), Toast.LENGTH_SHORT).show()
            }
            return false
        }

        if (!isEditing) {
            // The next new timer starts from these picker values.
            SettingsPrefs.saveLastHourPicker(hourPicker.value, requireActivity())
            SettingsPrefs.saveLastMinutePicker(minutePicker.value, requireActivity())
            SettingsPrefs.saveLastSecondPicker(secondPicker.value, requireActivity())
        }
        return true
    }

    private fun getTotalMillis(): Int {
        return hourPicker.value * 60 * 60 * 1000 + minutePicker.value * 60 * 1000 + secondPicker.value * 1000
    }

    private fun close() {
        parentFragmentManager.popBackStack()
    }

    private fun setupMusicChoice() {
        val radioGroup = mainView.findViewById<RadioGroup>(R.id.radioGroup)
        defaultSoundRadio = mainView.findViewById(R.id.radioButton)
        customSoundRadio = mainView.findViewById(R.id.radioButton2)

        defaultSoundRadio.setOnClickListener(clickListener)
        customSoundRadio.setOnClickListener(clickListener)

        if (musicData != null && musicData != "default") {
            customSoundRadio.isChecked = true
            textMusic.text = Uri.parse(musicData).lastPathSegment
            textMusic.visibility = View.VISIBLE
        } else {
            radioGroup.check(R.id.radioButton)
            musicData = "default"
        }
    }

    private fun openAudioChooser() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "audio/*"
        startActivityForResult(Intent.createChooser(intent, "Select Audio"), requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            // Stores the resolved file path, not the content URI.
            musicData = PathResolver.getRealPath(activity, data?.data)
            textMusic.text = Uri.parse(musicData).lastPathSegment
            textMusic.visibility = View.VISIBLE
        }

        // A cancelled chooser puts the check back on the radio that matches musicData.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (musicData == "default") {
                defaultSoundRadio.isChecked = true
            } else {
                customSoundRadio.isChecked = true
            }
        }
    }

    private fun initPickerScroll() {
        pickersEnabled = false
        val millis = 100
        ValueRepeater(hourPicker, SettingsPrefs.getLastHourPicker(requireActivity())).start(millis)
        ValueRepeater(minutePicker, SettingsPrefs.getLastMinutePicker(requireActivity())).start(millis)
        ValueRepeater(secondPicker, SettingsPrefs.getLastSecondPicker(requireActivity())).start(millis)

        Handler().postDelayed({ pickersEnabled = true }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        position = args?.getInt(positionKey) ?: 0
        timerData = Gson().fromJson(args?.getString(timerDataKey), TimerData::class.java) ?: TimerData()

        originalName = timerData.name ?: ""
        isEditing = originalName != ""
        if (isEditing && timerData.tickTockUri != null) {
            musicData = timerData.tickTockUri
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = inflater.inflate(R.layout.fragment_timer_add, container, false)

        val toolbarAction = mainView.findViewById<CustomToolbarActionText>(R.id.toolbar)
        toolbarAction.setClickListener(object : CustomToolbarActionText.CustomToolbarActionTextListener {
            override fun onActionClick(view: View) {
            }

            override fun onCloseClick() {
                close()
            }
        })

        val pickerView = mainView.findViewById<CustomTimePicker>(R.id.custom_time_picker_custom)
        hourPicker = pickerView.findViewById(R.id.numberPickerHour)
        minutePicker = pickerView.findViewById(R.id.numberPickerMinute)
        secondPicker = pickerView.findViewById(R.id.numberPickerSecond)
        hourPicker.setOnValueChangedListener(pickerSoundListener)
        minutePicker.setOnValueChangedListener(pickerSoundListener)
        secondPicker.setOnValueChangedListener(pickerSoundListener)

        editTextTitle = mainView.findViewById(R.id.edit_title)
        textMusic = mainView.findViewById(R.id.text_music)

        if (isEditing) {
            editTextTitle.setText(originalName)
            val count = timerData.count ?: 0
            hourPicker.value = count / (1000 * 60 * 60)
            minutePicker.value = count / (1000 * 60) % 60
            secondPicker.value = count / 1000 % 60
        } else {
            // A new timer starts from the last used picker values.
            initPickerScroll()
        }

        setupMusicChoice()

        val okButton = mainView.findViewById<Button>(R.id.okButton)
        val cancelButton = mainView.findViewById<Button>(R.id.cancelButton)

        okButton.setOnClickListener(clickListener)
        cancelButton.setOnClickListener(clickListener)

        return mainView
    }
}
