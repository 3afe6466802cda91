// Stand-in for the Play services pending result used by the Cast framework (not served here).
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import unnamed.ApiResult;
import unnamed.ResultListener;

/**
 * The answer to a call, arriving later: once both the result and the callback are set, the callback
 * gets the result on the main looper, once.
 */
public class BasePendingResult {
	public final Handler handler = new Handler(Looper.getMainLooper());

	public ApiResult result;

	public ResultListener callback;

	/**
	 * A second result is accepted here, whereas Play services' BasePendingResult throws
	 * IllegalStateException then.
	 */
	public final void setResult(ApiResult result) {
		this.result = result;
		deliver();
	}

	public final void setResultCallback(ResultListener callback) {
		this.callback = callback;
		deliver();
	}

	private void deliver() {
		ResultListener listener = callback;
		ApiResult outcome = result;
		if (listener != null && outcome != null) {
			callback = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onResult(outcome);
				}
			});
		}
	}
}
