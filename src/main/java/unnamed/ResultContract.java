/*
 * One class serves both uses, and kind picks the branch in each method; any kind other than 1
 * behaves as kind 2. createIntent builds the request, getSynchronousResult may answer without one,
 * and parseResult turns the returned code and data into the callback's value. A permission request
 * is written as an intent with this action and extra, which ResultLauncher recognises.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

/**
 * What a result launcher starts and how the answer reads (like androidx's ActivityResultContracts).
 * Kind 1 asks for one runtime permission (input: its name; result: Boolean granted, at once when
 * already held); kind 2 starts an activity for its result (input: the Intent; result: an
 * {@link ActivityResult} with the result code and data).
 */
public final class ResultContract {
    /**
     * ResultLauncher compares an intent's action with this string to pick the permission path.
     */
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public final int kind;

    public ResultContract(int kind) {
        this.kind = kind;
    }

    public final Intent createIntent(Object input) {
        switch (kind) {
            case 1:
                return new Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, new String[] {(String) input});
            default:
                return (Intent) input;
        }
    }

    /** The result known without starting anything, or null. */
    public final Object getSynchronousResult(Context context, Object input) {
        switch (kind) {
            case 1:
                // Only a permission already held is answered at once; a missing one gives null so
                // the request is made, never an immediate FALSE.
                return ContextCompat.checkSelfPermission(context, (String) input) == PackageManager.PERMISSION_GRANTED
                        ? Boolean.TRUE : null;
            default:
                return null;
        }
    }

    public final Object parseResult(int resultCode, Intent data) {
        switch (kind) {
            case 1: {
                // -1 is Activity.RESULT_OK.
                int[] grantResults = data == null || resultCode != -1 ? null : data.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS);
                // Any granted entry gives TRUE; a failed result code, missing data or an empty
                // array gives FALSE, so results [-1, 0] give TRUE.
                if (grantResults != null) {
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            return Boolean.TRUE;
                        }
                    }
                }
                return Boolean.FALSE;
            }
            default:
                return new ActivityResult(resultCode, data);
        }
    }
}
