/*
 * Queues each incoming file-transfer offer on the MelodyService singleton, then shows a
 * file-request notification.
 */
package info.teldano.android.listeners;

import info.teldano.android.NotificationHelper;
import info.teldano.android.nawrs.MelodyService;

import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

public class FileTransferHandler implements FileTransferListener {
    @Override
    public void fileTransferRequest(FileTransferRequest request) {

        // Stored before the notification is shown, so the request already exists when it appears.
        MelodyService.getInstance().addFileTransferRequest(request);

        NotificationHelper.showFileRequestNotification();

    }


}
