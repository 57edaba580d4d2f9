package info.teldano.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import org.jivesoftware.smack.packet.Presence;

/**
 * Status icons: a coloured dot with a white ring for a presence, drawn once per colour and kept.
 */
public class AvatarFactory {
	private static final int COLOR_ONLINE = 0xFF4CAF50;
	private static final int COLOR_CHAT = 0xFF2196F3;
	private static final int COLOR_AWAY = 0xFFFFC107;
	private static final int COLOR_XA = 0xFFFF9800;
	private static final int COLOR_DND = 0xFFF44336;
	private static final int COLOR_OFFLINE = 0xFF9E9E9E;

	private final int size;
	private final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();

	public AvatarFactory(Context context) {
		size = (int) (16 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The icon of a presence: green available, blue free for chat, yellow away, orange extended
	 * away, red do not disturb, grey unavailable (also for null).
	 */
	public Bitmap createStatusBitmap(Presence presence) {
		int color = colorOf(presence);
		Bitmap icon = icons.get(color);
		if (icon == null) {
			icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			float radius = size / 2f;
			paint.setColor(Color.WHITE);
			canvas.drawCircle(radius, radius, radius, paint);
			paint.setColor(color);
			canvas.drawCircle(radius, radius, radius * 0.75f, paint);
			icons.put(color, icon);
		}
		return icon;
	}

	/** The same icon as createStatusBitmap. */
	public Bitmap getPresenceIcon(Presence presence) {
		return createStatusBitmap(presence);
	}

	private static int colorOf(Presence presence) {
		if (presence == null || presence.getType() != Presence.Type.available)
			return COLOR_OFFLINE;
		Presence.Mode mode = presence.getMode();
		if (mode == null || mode == Presence.Mode.available)
			return COLOR_ONLINE;
		if (mode == Presence.Mode.chat)
			return COLOR_CHAT;
		if (mode == Presence.Mode.away)
			return COLOR_AWAY;
		if (mode == Presence.Mode.xa)
			return COLOR_XA;
		return COLOR_DND;
	}
}
