/*
 * Wraps one DriveBackupManager.backupText call for a key and its text as a Callable that returns
 * null, so the upload can be submitted as a task.
 */
package co.cyrovio.flattimer.google_login;

import java.util.concurrent.Callable;

public final class BackupCallable implements Callable {

    public BackupCallable(DriveBackupManager helper, String key, String data) {
        this.helper = helper;
        this.key = key;
        this.data = data;
    }

    @Override
    public final Object call() {
        this.helper.backupText(this.key, this.data);
        return null;
    }

    public final DriveBackupManager helper;
    public final String key;
    public final String data;

}
