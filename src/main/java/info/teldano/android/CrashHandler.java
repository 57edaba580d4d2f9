package info.teldano.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes an uncaught exception's stack trace to a file under StoragePaths.logDir, then hands the
 * exception on to the handler that was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashHandler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen installs a new handler; chaining to an older CrashHandler would log twice.
		this.previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			File dir = new File(StoragePaths.logDir);
			dir.mkdirs();
			PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + System.currentTimeMillis() + ".txt")));
			out.println(new Date() + " " + context.getClass().getName() + " thread " + thread.getName());
			throwable.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "could not write the crash log", e);
		}
		if (previous != null)
			previous.uncaughtException(thread, throwable);
	}
}
