/*
 * Polls the shared MediaPlayer every 100 ms on ChatAdapter.mainHandler, pushing its percentage to
 * one row's audio button and to pendingProgress; holder and message must be set before it first
 * runs.
 */
package info.teldano.android.Chats;

class ProgressUpdater implements Runnable {
	ChatAdapter.ViewHolder holder;
	ChatMessage message;

	@Override
	public void run() {
		ChatAdapter.playbackPercent = (int) (ChatAdapter.player.getCurrentPosition() * 100) / ChatAdapter.player.getDuration();
		holder.audioButton.setProgress((int)ChatAdapter.playbackPercent);
		ChatAdapter.pendingProgress.put(message.getId(), (int) ChatAdapter.playbackPercent);
		if (ChatAdapter.player.getCurrentPosition() == ChatAdapter.player.getDuration()) {
			ChatAdapter.mainHandler.removeCallbacksAndMessages(this);
			ChatAdapter.pendingProgress.remove(message.getId());
		} else {
			ChatAdapter.mainHandler.postDelayed(this, 100);
		}
	}
}
