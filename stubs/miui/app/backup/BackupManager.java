/*
 * Stand-in for the system's backup manager (a host service): it logs what it is given.
 */
package miui.app.backup;

import android.content.Context;
import android.util.Log;

public class BackupManager {
    private static final String TAG = "BackupManager";

    private final Context mContext;

    private BackupManager(Context context) {
        mContext = context;
    }

    public static BackupManager getBackupManager(Context context) {
        return new BackupManager(context);
    }

    public void setIsNeedBeKilled(boolean needBeKilled) {
        Log.i(TAG, "setIsNeedBeKilled " + needBeKilled + " for " + mContext.getPackageName());
    }
}
