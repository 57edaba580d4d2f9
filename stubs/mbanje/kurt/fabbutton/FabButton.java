/*
 * Stand-in for FabButton (mbanje.kurt.fabbutton; no registry serves the library): a round
 * button with an icon in the middle and, while progress is shown, a ring round it that fills
 * with the progress (0 to 100). At 100 the icon turns into the end icon; resetIcon() brings the
 * first one back.
 */
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FabButton extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private Drawable icon;
    private Drawable endIcon;
    private Drawable shownIcon;
    private float progress;
    private boolean progressShown;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the theme's colorAccent is read here, with a fixed blue when it is unset, and none
        // of the library's own XML styling attributes in attrs is applied.
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        circlePaint.setColor(colors.getColor(0, 0xFF2196F3));
        ringPaint.setColor(colors.getColor(0, 0xFF2196F3));
        colors.recycle();
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    public void setIcon(Drawable icon, Drawable endIcon) {
        this.icon = icon;
        this.endIcon = endIcon;
        shownIcon = progress >= 100 ? endIcon : icon;
        invalidate();
    }

    public void resetIcon() {
        shownIcon = icon;
        invalidate();
    }

    public void showProgress(boolean show) {
        progressShown = show;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        if (progress >= 100)
            shownIcon = endIcon;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float ring = size * 0.08f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, size / 2f - ring * 1.5f, circlePaint);
        if (progressShown) {
            ringPaint.setStrokeWidth(ring);
            ringBounds.set(cx - size / 2f + ring / 2f, cy - size / 2f + ring / 2f,
                    cx + size / 2f - ring / 2f, cy + size / 2f - ring / 2f);
            canvas.drawArc(ringBounds, -90f, 360f * Math.max(0f, Math.min(progress, 100f)) / 100f, false, ringPaint);
        }
        if (shownIcon != null) {
            int half = (int) (size * 0.22f);
            shownIcon.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            shownIcon.draw(canvas);
        }
    }
}
