/*
 * Runs one of two deferred callbacks chosen by kind, casting target and payload to match. Kind 0
 * takes the outcome of an update check on an AppUpdateChecker: it sets the next check time, stores
 * the found update and reschedules the checker's prompt runnable. Any other kind takes an
 * ActivityResult for a NativeImageSaver and copies the pending transfer's file into the chosen
 * URI. It then clears the saved reply callback and completes it with saved true, saved false or a
 * Failure.
 */
package com.valbeza.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.activity.result.ActivityResult;

import org.json.JSONObject;

import unnamed.ReplyCallback;
import unnamed.Failure;
import unnamed.CommandResult;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AppUpdateChecker self = (AppUpdateChecker) target;
                if (self.downloading) return;
                self.prompted = false;
                long now = SystemClock.elapsedRealtime();
                boolean failed = payload instanceof Failure;
                // A failed check waits 15 minutes and a successful one waits 6 hours; e.g. a
                // failure at elapsed time 1,000 ms stores 900,000 + 1,000 = 901,000.
                self.lastCheckTime = now + (failed ? 15 * 60_000L : 6 * 60 * 60_000L);
                if (failed || self.ready) return;
                self.pendingUpdate = failed ? null : (AppUpdateChecker.Update) payload;
                self.ready = false;
                Handler handler = self.mainHandler;
                UpdatePromptRunnable prompter = self.bridge;
                // Drops any queued prompt first so at most one stays pending, and reposts it only
                // while checking is on.
                handler.removeCallbacks(prompter);
                if (self.checking) handler.postDelayed(prompter, 2_000);
            }
            default /* case 1 */ -> {
                NativeImageSaver self = (NativeImageSaver) target;
                ActivityResult result = (ActivityResult) payload;
                ReplyCallback callback = self.resultCallback;
                MainActivity activity = self.activity;
                if (callback == null) return;
                // Cleared before any work, so a repeated result finds null and returns at the
                // check above.
                self.resultCallback = null;
                NativeImageSaver.Transfer transfer = self.activeTransfer;
                Intent data = result.getData();
                Uri uri = data == null ? null : data.getData();
                Object response;
                try {
                    // Any result but RESULT_OK, or no URI, reports saved false
                    // rather than an error.
                    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
                        response = new JSONObject().put("saved", false);
                    } else {
                        if (transfer == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        try {
                            self.copyToUri(transfer.file, uri);
                        } catch (Exception error) {
                            // Deletes the partly written destination before rethrowing, so the
                            // outer catch reports a Failure.
                            try {
                                activity.getContentResolver().delete(uri, null, null);
                            } catch (Throwable ignored) {
                            }
                            throw error;
                        }
                        ((TransferNotifications) activity.auxLazy.getValue()).showSavedFile(transfer.mimeType, uri, transfer.uriString);
                        response = new JSONObject().put("saved", true);
                    }
                } catch (Throwable error) {
                    response = new Failure(error);
                }
                // Runs on every path past the null callback check, whether the save succeeded or
                // failed.
                self.cancelTransfer();
                callback.complete(new CommandResult(response));
            }
        }
    }
}
