/*
 * Adapts `LineIcons.drawGlyph` to the Android `Drawable` API, so a glyph chosen by a type string
 * can be used wherever a `Drawable` is expected.
 */
package de.garsarix.camperdashboard;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Draws a line glyph icon of the given type. */
class LineIconDrawable extends Drawable {
    String type; int color;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    LineIconDrawable(String t, int color) {
        // A null type falls back to "app".
        this.type = t != null ? t : "app";
        this.color = color;
    }
    @Override public void draw(Canvas canvas) {
        RectF b = new RectF(getBounds());
        canvas.save();
        // Translating to the bounds' origin lets the glyph be drawn from 0,0 at the bounds' size,
        // and `restore` undoes the shift.
        canvas.translate(b.left, b.top);
        LineIcons.drawGlyph(canvas, paint, type, color, b.width(), b.height());
        canvas.restore();
    }
    /**
     * Alpha and colour filter go onto the one paint handed to `drawGlyph` on every draw.
     */
    @Override public void setAlpha(int a) { paint.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
