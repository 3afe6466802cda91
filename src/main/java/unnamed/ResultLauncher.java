/*
 * launch first asks the contract for an immediate answer, and only without one does it build the
 * intent and hand it to the host. The later answer comes back through dispatchResult, which the
 * host must call for this launcher's request code.
 */
package unnamed;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts what its contract describes for the activity that registered it (like androidx's
 * ActivityResultLauncher). The answer, as the contract reads it, goes to the callback registered
 * with it; an answer known at once is still delivered later on the main thread.
 */
public final class ResultLauncher {
    public final ActivityHost host;
    public final int requestCode;
    public final ResultContract contract;
    public final ActivityResultCallback callback;

    public ResultLauncher(ActivityHost host, int requestCode, ResultContract contract, ActivityResultCallback callback) {
        this.host = host;
        this.requestCode = requestCode;
        this.contract = contract;
        this.callback = callback;
    }

    public final void launch(Object input) {
        Object result = contract.getSynchronousResult(host, input);
        if (result != null) {
            // Posting instead of calling directly means the callback always runs after launch
            // returns, on the main thread, as a real result would.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onActivityResult(result);
                }
            });
            return;
        }
        Intent intent = contract.createIntent(input);
        // Permission intents are never started as activities; their permission names go to
        // requestPermissions under the same request code.
        if (ResultContract.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            host.requestPermissions(intent.getStringArrayExtra(ResultContract.EXTRA_PERMISSIONS), requestCode);
        } else {
            host.startActivityForResult(intent, requestCode);
        }
    }

    /** Delivers an answer that came back for this launcher's request code. */
    public final void dispatchResult(int resultCode, Intent data) {
        callback.onActivityResult(contract.parseResult(resultCode, data));
    }
}
