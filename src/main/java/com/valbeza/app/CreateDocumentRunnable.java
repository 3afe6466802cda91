/*
 * Launches an ACTION_CREATE_DOCUMENT picker through the saver's saveLauncher for a finished
 * transfer. The transfer's uriString is passed as the intent type and its mimeType as the
 * suggested title. If the launch throws, a SaverErrorTask with code 2 carrying the reply and the
 * error is handed to the saver's executor.
 */
package com.valbeza.app;

import android.content.Intent;

import unnamed.ReplyCallback;
import unnamed.SaverErrorTask;

/** Opens the document picker for a finished transfer. */
public final class CreateDocumentRunnable implements Runnable {
    public final NativeImageSaver saver;
    public final NativeImageSaver.Transfer transfer;
    public final ReplyCallback reply;

    public CreateDocumentRunnable(NativeImageSaver nativeImageSaver, NativeImageSaver.Transfer transfer, ReplyCallback reply) {
        this.saver = nativeImageSaver;
        this.transfer = transfer;
        this.reply = reply;
    }

    @Override
    public void run() {
        final NativeImageSaver nativeImageSaver = saver;
        final NativeImageSaver.Transfer transfer = this.transfer;
        final ReplyCallback reply = this.reply;
        try {
            nativeImageSaver.saveLauncher.launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(transfer.uriString).putExtra(Intent.EXTRA_TITLE, transfer.mimeType));
        } catch (final Exception error) {
            nativeImageSaver.executor.execute(new SaverErrorTask(nativeImageSaver, reply, error, 2));
        }
    }
}
