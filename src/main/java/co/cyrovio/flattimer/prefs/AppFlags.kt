/*
 * Holds two process-wide flags in memory, enabled starting true and running starting false, read
 * and written through static accessors; nothing is persisted, so both reset when the process
 * restarts.
 */
package co.cyrovio.flattimer.prefs

class AppFlags {

    companion object {

        private var enabled = true
            fun isEnabled(): Boolean {
                return enabled
            }
            fun setEnabled(enabled: Boolean) {
                AppFlags.enabled = enabled
            }


        private var running = false
            fun isRunning(): Boolean {
                return running
            }
            fun setRunning(running: Boolean) {
                AppFlags.running = running
            }
    }
}
