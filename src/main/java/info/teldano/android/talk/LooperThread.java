/*
 * Starts a named worker thread with its own message loop and queues runnables onto it. Posting
 * blocks on a latch until run has created the handler, which forwards each message to onMessage.
 */
package info.teldano.android.talk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
	private volatile Handler handler = null;
	private CountDownLatch readyLatch = new CountDownLatch(1);
	
	public LooperThread(String name) {
		super();
		setName(name);
		start();
	}
	public void onMessage(Message msg) {
		
	}
	
	public void post(Runnable r) {
		postDelayed(r, 0);
	}
	
	public void postDelayed(Runnable r, long delay) {
		try {
			readyLatch.await();
			if (delay <= 0) {
				handler.post(r);
			} else {
				handler.postDelayed(r, delay);
			}
		} catch (Exception ex) {}
	}

	@Override
	public void run() {
		// Preparing the looper first lets the Handler bind to this thread rather than to the
		// caller's.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onMessage(msg);
			}
		};
		readyLatch.countDown();
		Looper.loop();
	}
}
