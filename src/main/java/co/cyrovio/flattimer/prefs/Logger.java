/*
 * Logging sink whose log method has an empty body, so calls do nothing.
 */
package co.cyrovio.flattimer.prefs;

public class Logger {
    public static void log(String message) {
    }
}
