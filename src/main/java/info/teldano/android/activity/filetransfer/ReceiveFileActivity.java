/*
 * Shows one pending incoming file transfer request and lets the user accept or reject it. onCreate
 * takes the next request queued in MelodyService, fills the detail views and wires both buttons,
 * but only when a request exists. Accepting starts a background thread that saves the file under
 * the external Downloads folder and refreshes a notification once a second until the transfer
 * ends. Rejecting declines the request directly; either choice, like the action bar home button,
 * then closes the screen.
 */
package info.teldano.android.activity.filetransfer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.teldano.R;
import info.teldano.android.NotificationHelper;
import info.teldano.android.ThemeColors;
import info.teldano.android.nawrs.MelodyService;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

public class ReceiveFileActivity extends Activity implements View.OnClickListener
{

	/**
	 * Built once at class load from the external storage root plus the standard Downloads folder
	 * name.
	 */
	private static final String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS;

	/**
	 * Null when the service queue was empty; the buttons then stay unassigned and unwired.
	 */
	private FileTransferRequest request;
	private Button acceptButton;
	private Button rejectButton;



	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		// Both buttons share this listener, so the clicked view is told apart by identity.
		if (v == acceptButton)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// Creates any missing folders; an existing folder is fine.
						new File(downloadDir).mkdirs();
						// keep only the last path segment of the sender's file name
						final File target = new File(downloadDir + "/" + new File(String.valueOf(request.getFileName())).getName());
						// accept yields the transfer object, and receiving into the target starts
						// on the next line.
						final IncomingFileTransfer transfer = request.accept();
						transfer.recieveFile(target);
						String filename = request.getFileName();
						// Polls about once a second, reposting the notification with the current
						// status each pass; the post after the loop shows the final status.
						while (!transfer.isDone())
						{
							NotificationHelper.showFileTransferNotification(filename, transfer.getStatus());
							try
							{
								Thread.sleep(1000);
							}
							catch (final InterruptedException e)
							{
							}
						}
						NotificationHelper.showFileTransferNotification(filename, transfer.getStatus());
					}
					catch (final Exception e)
					{
						// Any failure in accepting or receiving is reported as an error
						// notification.
						NotificationHelper.showFileTransferNotification(request.getFileName(), FileTransfer.Status.error);
					}
				}
			}.start();
		}
		else if (v == rejectButton)
		{
			request.reject();
		}
		else
		{
			return;
		}
		// Runs right after the thread starts, so the download continues after the screen closes;
		// views other than the two buttons return above without closing.
		finish();
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(ThemeColors.lightTheme ? R.style.AppThemeLight : R.style.AppThemeDark);
		setContentView(R.layout.receive_file);
		setTitle(R.string.AcceptFile);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.linear));
		linearLayout.setBackgroundColor(ThemeColors.colorWhiteBg);

		Log.e("RECEIVEFILE", "sdfsdf");

		// Each screen takes at most one request off the service queue.
		request = MelodyService.getInstance().pollFileTransferRequest();
		if (request != null)
		{
			((TextView) findViewById(R.id.from)).setText(request.getRequestor() + "");
			((TextView) findViewById(R.id.name)).setText(request.getFileName() + "");
			((TextView) findViewById(R.id.size)).setText(request.getFileSize() + "");
			((TextView) findViewById(R.id.mime)).setText(request.getMimeType() + "");
			((TextView) findViewById(R.id.desc)).setText(request.getDescription() + "");
			acceptButton = (Button) findViewById(R.id.ok);
			acceptButton.setOnClickListener(this);
			rejectButton = (Button) findViewById(R.id.cancel);
			rejectButton.setOnClickListener(this);
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Backing out declines the request rather than leaving it unanswered.
			if (request != null)
				request.reject();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
