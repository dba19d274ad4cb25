/*
 * Handles taps on the timer notification's buttons. Each action string set by the
 * TimerNotifications builders selects one branch. The branch updates the shared
 * MainActivity.timerState, and some branches also save it through SettingsPrefs. It then starts a
 * thread running a DelayedMessageRunnable with a handler and a message code: TimerService's main
 * handler for the single timer, or the TimerProgramService controller's handler for programs.
 * Several branches then refresh the matching activity's buttons, and the two stop branches also
 * send a stop action to their service and finish the open activity.
 */
package co.cyrovio.flattimer.noti

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import co.cyrovio.flattimer.MainActivity
import co.cyrovio.flattimer.prefs.DelayedMessageRunnable
import co.cyrovio.flattimer.prefs.SettingsPrefs
import co.cyrovio.flattimer.prefs.TimerState
import co.cyrovio.flattimer.running_interval.TimerProgramActivity
import co.cyrovio.flattimer.running_timer.TimerActivity
import co.cyrovio.flattimer.service.TimerProgramService
import co.cyrovio.flattimer.service.TimerService

class TimerNotificationActionReceiver : BroadcastReceiver() {
    /**
     * Actions for intents sent to the services; onReceive only sends the two stop actions.
     */
    private val startServiceAction = "ACTION_START_FOREGROUND_SERVICE"
    private val stopServiceAction = "ACTION_STOP_FOREGROUND_SERVICE"

    private val startProgramAction = "ACTION_START_FOREGROUND_PROGRAM_SERVICE"
    private val stopProgramAction = "ACTION_STOP_FOREGROUND_PROGRAM_SERVICE"

    /**
     * Message codes handed to the handlers; onReceive sends pauseCode, stopCode and resumeCode,
     * while program and interval skips take their codes from the controller instead.
     */
    private var preparedCode = 2
    private var startCode = 3
    private var pauseCode = 4
    private var endCode = 5
    private var stopCode = 6
    private var resumeCode = 7
    private var nextCode = 8
    private var previousCode = 9
    private var skipIntervalCode = 10
    private var backIntervalCode = 11

    /**
     * An action matching no branch falls through the when and does nothing. That includes a null
     * action from a pause, resume or stop intent built in a state its builder doesn't cover.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action){
            "resume" -> {
                MainActivity.timerState = TimerState.Running
                // Saved before the message is sent, because the TimerNotifications builders read
                // the saved state when choosing which actions to put on the buttons.
                SettingsPrefs.saveTimerState(MainActivity.timerState,context)

                val delayedMessageRunnable = DelayedMessageRunnable( TimerService.getMainHandler(),resumeCode,50,0 )
                // The runnable gets its own thread, so onReceive returns without waiting for it.
                Thread(delayedMessageRunnable).start()
                TimerActivity.updateButtonVisibility()
            }
            "pause"     -> {
                MainActivity.timerState = TimerState.Paused
                SettingsPrefs.saveTimerState(MainActivity.timerState,context)

                val delayedMessageRunnable = DelayedMessageRunnable( TimerService.getMainHandler(),pauseCode,50,0 )
                Thread(delayedMessageRunnable).start()
                TimerActivity.updateButtonVisibility()
            }
            "stop"      -> {
                MainActivity.timerState = TimerState.Stopped
                SettingsPrefs.saveTimerState(MainActivity.timerState,context)

                // The stop message is handed off first, then the service gets stopServiceAction;
                // the local intent below shadows the received one.
                val delayedMessageRunnable = DelayedMessageRunnable( TimerService.getMainHandler(),stopCode,50,0 )
                Thread(delayedMessageRunnable).start()
                val intent = Intent(context, TimerService::class.java)
                intent.action = stopServiceAction
                context.startService(intent)


                (TimerActivity.currentActivity as TimerActivity).finish()
            }

                "pause_program" -> {
                    // Only the in-memory state is set in this branch; the saved state in
                    // SettingsPrefs is left as it was.
                    MainActivity.timerState = TimerState.Paused_Program
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),pauseCode,50,0 )
                    Thread(delayedMessageRunnable).start()

                    TimerProgramActivity.updateButtons()
                }

                "resume_program" -> {
                    MainActivity.timerState = TimerState.Running_Program
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),resumeCode,50,0 )
                    Thread(delayedMessageRunnable).start()

                    TimerProgramActivity.updateButtons()
                }

                "stop_program"  -> {
                    MainActivity.timerState = TimerState.Stopped_Program
                    SettingsPrefs.saveTimerState(MainActivity.timerState,context)

                    // The program stop reuses the same stopCode as the single timer, but on the
                    // controller's handler.
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),stopCode,50,0 )
                    Thread(delayedMessageRunnable).start()

                    // Sends stopProgramAction to TimerProgramService, matching the single-timer
                    // stop path.
                    val intent = Intent(context, TimerProgramService::class.java)
                    intent.action = stopProgramAction
                    context.startService(intent)

                    (TimerProgramActivity.currentActivity as TimerProgramActivity).finish()
                }


                "program_start_next"  -> {
                    // Next and back leave the state untouched and take their message codes from
                    // controller getters rather than the fields above.
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),TimerProgramService.controller.getMsgNext(),50,0 )
                    Thread(delayedMessageRunnable).start()
                }

                "program_start_back"  -> {

                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),TimerProgramService.controller.getMsgPrevious(),50,0 )
                    Thread(delayedMessageRunnable).start()
                }

                "intaval_start_next"  -> {
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),TimerProgramService.controller.getMsgSkipInterval(),50,0 )
                    Thread(delayedMessageRunnable).start()
                }

                "intaval_start_back"  -> {
                    // Unlike the other skip branches, this one also marks the program as running
                    // and refreshes the activity's buttons.
                    MainActivity.timerState = TimerState.Running_Program
                    val delayedMessageRunnable = DelayedMessageRunnable( TimerProgramService.controller.getHandler(),TimerProgramService.controller.getMsgBackIntervalValue(),50,0 )
                    Thread(delayedMessageRunnable).start()
                    TimerProgramActivity.updateButtons()
                }

            }
        }
}
