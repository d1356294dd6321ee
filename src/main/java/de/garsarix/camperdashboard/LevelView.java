/*
 * Draws a circular bubble level. `set` stores the bubble's horizontal and vertical offset and its
 * colour, then requests a redraw. `onDraw` paints the ring, rim ticks, crosshair and centre box,
 * then the bubble. The bubble's offset is scaled by the radius and held inside 80% of it.
 */
package de.garsarix.camperdashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * Digital bubble level: a bubble slides around inside a circular ring,
 * offset from the centre by the values passed to {@link #set}.
 */
public class LevelView extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Offsets are measured so that 1 moves the bubble a third of the radius, and a positive dy
     * moves it up.
     */
    private float dx = 0, dy = 0;
    private int bubbleColor = 0xFF7CF2A0;

    public LevelView(Context c) { super(c); }

    void set(float dx, float dy, int color) {
        // `invalidate` schedules `onDraw`, so the new position shows on the next frame.
        this.dx = dx; this.dy = dy; bubbleColor = color; invalidate();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // Subtracting 3 keeps the 2px ring stroke inside the view's bounds.
        float r = Math.min(w, h) / 2f - 3;

        // outer ring
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2f);
        p.setColor(0xFF22303F);
        c.drawCircle(cx, cy, r, p);

        // degree ticks around the rim (every 7°)
        p.setStrokeCap(Paint.Cap.ROUND);
        // Steps of 0 to 357 give 52 ticks; the last gap, just left of the top, spans only 3
        // degrees.
        for (int deg = 0; deg < 360; deg += 7) {
            // Subtracting 90 puts the first tick at the top rather than at the right.
            double a = Math.toRadians(deg - 90);
            float in = r - 10, out = r - 2;
            p.setStrokeWidth(2f);
            p.setColor(0x476B7787);
            c.drawLine(cx + in * (float) Math.cos(a), cy + in * (float) Math.sin(a),
                    cx + out * (float) Math.cos(a), cy + out * (float) Math.sin(a), p);
        }

        // crosshair lines (vertical + horizontal axis)
        p.setStrokeWidth(1.5f);
        p.setColor(0xFF2A3648);
        c.drawLine(cx, cy - r * .9f, cx, cy + r * .9f, p);
        c.drawLine(cx - r * .9f, cy, cx + r * .9f, cy, p);

        // inner target box (the classic level zone)
        float box = r * .29f;
        p.setStrokeWidth(1.5f);
        p.setColor(0x5C4F8DFF);
        c.drawRoundRect(new RectF(cx - box, cy - box, cx + box, cy + box),
                r * .06f, r * .06f, p);

        // gravity bubble
        float scale = r / 3f;
        float bx = cx + dx * scale;
        // Screen y grows downward, so dy is subtracted to move the bubble up for positive values.
        float by = cy - dy * scale;
        // clamp inside tube
        float dist = (float) Math.hypot(bx - cx, by - cy);
        float maxDist = r * .8f;
        // With r=100 and dx=3, the offset is 100, which is over maxDist 80, so both components
        // scale by 0.8 and the direction is kept.
        if (dist > maxDist) { bx = cx + (bx - cx) * maxDist / dist; by = cy + (by - cy) * maxDist / dist; }

        float br = r * .17f;
        // gradient fill
        p.setStyle(Paint.Style.FILL);
        // The gradient centre is shifted up and left of the bubble, giving it an off-centre
        // highlight.
        p.setShader(new RadialGradient(bx - br * .3f, by - br * .35f, br * 1.4f,
                0xFFC7FBD8, bubbleColor, Shader.TileMode.CLAMP));
        c.drawCircle(bx, by, br, p);
        // Clearing the shader lets the outline stroke use the plain colour set below.
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.5f);
        // Keeps the bubble's RGB and replaces its alpha with 0xA6.
        p.setColor((bubbleColor & 0x00FFFFFF) | 0xA6000000);
        c.drawCircle(bx, by, br, p);
    }
}
