/*
 * Draws simple outline pictograms onto an Android Canvas, choosing the shape from a key string.
 * drawGlyph first sets up the caller's Paint as a round-capped, round-joined stroke whose width
 * scales with the smaller side of the box. It then tests the key against a fixed chain of
 * substring and exact-string checks, and the first match decides the shape. Positions are
 * fractions of w and h, so a glyph stretches with a non-square box, while stroke widths and radii
 * use min(w, h) and stay round. The Paint keeps the color, width, style, cap and join set here
 * after the call returns. Most weather keys draw their cloud through the shared drawCloud helper.
 */
package de.garsarix.camperdashboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Static-only holder for the glyph drawing code; the private constructor stops instances from
 * being made.
 */
final class LineIcons {
    private LineIcons() {
    }

    /**
     * Draws the glyph for key inside a box from (0,0) to (w,h) in the canvas's current
     * coordinates, so the caller must translate the canvas to place it. For w=100 and h=80 this
     * gives cx=50, cy=40, s=80 and a stroke width of 4.8.
     */
    static void drawGlyph(Canvas canvas, Paint paint, String key, int color, float w, float h) {
        float cx = w / 2f;
        float cy = h / 2f;
        float s = Math.min(w, h);
        paint.setColor(color);
        paint.setStrokeWidth(s * 0.06f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A null key becomes "app", which matches none of the checks below and so draws the
        // default glyph in the final else branch.
        String k = key == null ? "app" : key;

        // Checks run in this order and most of them use contains, so an earlier match wins. A key
        // containing both "nav" and "radio" draws the navigation arrow. "camper" takes the "camp"
        // branch, and "internet" or "router" takes the wifi branch. Reorder branches only with
        // care.
        if (k.contains("van360")) {
            // This glyph uses a thinner stroke than the default 0.06 of s. The width stays on the
            // Paint after the call.
            paint.setStrokeWidth(s * 0.045f);
            RectF body = new RectF(w * 0.36f, h * 0.22f, w * 0.64f, h * 0.78f);
            canvas.drawRoundRect(body, s * 0.08f, s * 0.08f, paint);
            // Android arc angles are in degrees, with 0 at three o'clock and positive values
            // turning clockwise. Starting at -35 with a 70 sweep brackets the right side, and the
            // next arc from 145 to 215 mirrors it on the left.
            canvas.drawArc(new RectF(w * 0.10f, h * 0.10f, w * 0.90f, h * 0.90f), -35, 70, false, paint);
            canvas.drawArc(new RectF(w * 0.10f, h * 0.10f, w * 0.90f, h * 0.90f), 145, 70, false, paint);
            canvas.drawCircle(cx, cy, s * 0.09f, paint);
        } else if (k.contains("nav")) {
            Path p = new Path();
            p.moveTo(cx, h * 0.14f);
            p.lineTo(w * 0.76f, h * 0.82f);
            p.lineTo(cx, h * 0.64f);
            p.lineTo(w * 0.24f, h * 0.82f);
            // close() adds the edge from the lower-left corner back to the tip, which finishes the
            // arrowhead.
            p.close();
            canvas.drawPath(p, paint);
        } else if (k.contains("radio")) {
            canvas.drawRoundRect(new RectF(w * 0.16f, h * 0.30f, w * 0.84f, h * 0.76f), s * 0.08f, s * 0.08f, paint);
            canvas.drawLine(w * 0.24f, h * 0.30f, w * 0.68f, h * 0.12f, paint);
            canvas.drawCircle(w * 0.34f, h * 0.54f, s * 0.11f, paint);
            canvas.drawLine(w * 0.52f, h * 0.50f, w * 0.74f, h * 0.50f, paint);
            canvas.drawLine(w * 0.52f, h * 0.62f, w * 0.68f, h * 0.62f, paint);
        } else if (k.contains("spotify")) {
            canvas.drawCircle(cx, cy, s * 0.33f, paint);
            // The three arcs start near 205 degrees and sweep about 100, so each forms a curve
            // that bows upward. They narrow and shorten from top to bottom inside the circle.
            canvas.drawArc(new RectF(w * 0.28f, h * 0.34f, w * 0.74f, h * 0.54f), 205, 105, false, paint);
            canvas.drawArc(new RectF(w * 0.31f, h * 0.45f, w * 0.70f, h * 0.62f), 205, 100, false, paint);
            canvas.drawArc(new RectF(w * 0.35f, h * 0.56f, w * 0.65f, h * 0.70f), 205, 95, false, paint);
        } else if (k.contains("youtube")) {
            canvas.drawRoundRect(new RectF(w * 0.18f, h * 0.30f, w * 0.82f, h * 0.70f), s * 0.09f, s * 0.09f, paint);
            Path p = new Path();
            p.moveTo(w * 0.45f, h * 0.40f);
            p.lineTo(w * 0.45f, h * 0.60f);
            p.lineTo(w * 0.62f, h * 0.50f);
            p.close();
            canvas.drawPath(p, paint);
        } else if (k.contains("apple")) {
            canvas.drawCircle(cx, cy, s * 0.26f, paint);
            canvas.drawArc(new RectF(w * 0.46f, h * 0.10f, w * 0.70f, h * 0.34f), 170, 120, false, paint);
        } else if (k.contains("music")) {
            canvas.drawLine(w * 0.38f, h * 0.22f, w * 0.38f, h * 0.68f, paint);
            canvas.drawLine(w * 0.38f, h * 0.22f, w * 0.72f, h * 0.16f, paint);
            canvas.drawLine(w * 0.72f, h * 0.16f, w * 0.72f, h * 0.58f, paint);
            canvas.drawCircle(w * 0.30f, h * 0.72f, s * 0.10f, paint);
            canvas.drawCircle(w * 0.64f, h * 0.62f, s * 0.10f, paint);
        } else if (k.contains("bluetooth")) {
            Path p = new Path();
            p.moveTo(cx, h * 0.16f);
            p.lineTo(w * 0.68f, h * 0.32f);
            p.lineTo(cx, h * 0.50f);
            p.lineTo(w * 0.68f, h * 0.68f);
            p.lineTo(cx, h * 0.84f);
            // The path returns to its start with lineTo instead of close(), so it stays open and
            // draws a continuous stroke. The two separate lines that follow add the left-hand
            // diagonals meeting at the center.
            p.lineTo(cx, h * 0.16f);
            canvas.drawPath(p, paint);
            canvas.drawLine(w * 0.30f, h * 0.34f, cx, h * 0.50f, paint);
            canvas.drawLine(w * 0.30f, h * 0.66f, cx, h * 0.50f, paint);
        } else if (k.contains("phone")) {
            // The arc starts at 130 degrees and sweeps 280 to end at 50. That leaves an 80-degree
            // gap centered on 90, which is the bottom of the oval because y grows downward.
            canvas.drawArc(new RectF(w * 0.24f, h * 0.18f, w * 0.76f, h * 0.82f), 130, 280, false, paint);
        } else if (k.contains("camp")) {
            canvas.drawLine(w * 0.20f, h * 0.72f, w * 0.80f, h * 0.72f, paint);
            canvas.drawLine(w * 0.30f, h * 0.72f, w * 0.50f, h * 0.34f, paint);
            canvas.drawLine(w * 0.50f, h * 0.34f, w * 0.70f, h * 0.72f, paint);
        } else if (k.contains("home")) {
            canvas.drawLine(w * 0.20f, h * 0.48f, cx, h * 0.22f, paint);
            canvas.drawLine(cx, h * 0.22f, w * 0.80f, h * 0.48f, paint);
            canvas.drawRoundRect(new RectF(w * 0.30f, h * 0.45f, w * 0.70f, h * 0.78f), s * 0.04f, s * 0.04f, paint);
        } else if (k.contains("light")) {
            canvas.drawCircle(cx, h * 0.38f, s * 0.18f, paint);
            canvas.drawLine(cx, h * 0.56f, cx, h * 0.72f, paint);
            canvas.drawLine(w * 0.40f, h * 0.72f, w * 0.60f, h * 0.72f, paint);
        } else if (k.contains("fan")) {
            canvas.drawCircle(cx, cy, s * 0.06f, paint);
            canvas.drawArc(new RectF(w * 0.24f, h * 0.16f, w * 0.62f, h * 0.54f), 210, 180, false, paint);
            canvas.drawArc(new RectF(w * 0.38f, h * 0.46f, w * 0.76f, h * 0.84f), 30, 180, false, paint);
            canvas.drawArc(new RectF(w * 0.20f, h * 0.44f, w * 0.58f, h * 0.82f), 300, 180, false, paint);
        } else if (k.contains("battery")) {
            canvas.drawRoundRect(new RectF(w * 0.18f, h * 0.34f, w * 0.74f, h * 0.66f), s * 0.05f, s * 0.05f, paint);
            canvas.drawRoundRect(new RectF(w * 0.75f, h * 0.43f, w * 0.84f, h * 0.57f), s * 0.02f, s * 0.02f, paint);
            canvas.drawLine(w * 0.30f, cy, w * 0.58f, cy, paint);
        } else if (k.contains("plug")) {
            canvas.drawLine(w * 0.38f, h * 0.18f, w * 0.38f, h * 0.38f, paint);
            canvas.drawLine(w * 0.62f, h * 0.18f, w * 0.62f, h * 0.38f, paint);
            canvas.drawRoundRect(new RectF(w * 0.32f, h * 0.34f, w * 0.68f, h * 0.60f), s * 0.05f, s * 0.05f, paint);
            canvas.drawLine(cx, h * 0.60f, cx, h * 0.82f, paint);
        } else if (k.contains("gas")) {
            Path p = new Path();
            p.moveTo(cx, h * 0.14f);
            // Four cubic curves trace a closed outline from the top point and back to it. The
            // inner curves cut into the shape to form a flame with an inner tongue.
            p.cubicTo(w * 0.72f, h * 0.40f, w * 0.36f, h * 0.45f, w * 0.58f, h * 0.64f);
            p.cubicTo(w * 0.48f, h * 0.76f, w * 0.28f, h * 0.66f, w * 0.34f, h * 0.46f);
            p.cubicTo(w * 0.22f, h * 0.62f, w * 0.34f, h * 0.86f, cx, h * 0.86f);
            p.cubicTo(w * 0.78f, h * 0.86f, w * 0.84f, h * 0.54f, cx, h * 0.14f);
            canvas.drawPath(p, paint);
        } else if (k.contains("water") || k.contains("waste")) {
            Path p = new Path();
            p.moveTo(cx, h * 0.16f);
            // The two curves meet at the top point and the bottom point, giving a symmetric drop.
            // Keys with "waste" draw the same drop with a bar added across its lower part.
            p.cubicTo(w * 0.72f, h * 0.44f, w * 0.78f, h * 0.60f, cx, h * 0.82f);
            p.cubicTo(w * 0.22f, h * 0.60f, w * 0.28f, h * 0.44f, cx, h * 0.16f);
            canvas.drawPath(p, paint);
            if (k.contains("waste")) {
                canvas.drawLine(w * 0.30f, h * 0.70f, w * 0.70f, h * 0.70f, paint);
            }
        } else if (k.contains("service") || k.contains("settings")) {
            canvas.drawCircle(cx, cy, s * 0.18f, paint);
            // Eight spokes at 45-degree steps (i·π/4 radians) run from radius 0.26·s to 0.36·s
            // around the center. With s=80 each spoke spans 20.8 to 28.8 pixels, and using s keeps
            // the ring round when w and h differ.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0;
                canvas.drawLine(cx + (float) Math.cos(a) * s * 0.26f, cy + (float) Math.sin(a) * s * 0.26f,
                        cx + (float) Math.cos(a) * s * 0.36f, cy + (float) Math.sin(a) * s * 0.36f, paint);
            }
        } else if (k.contains("wifi") || k.contains("router") || k.contains("net")) {
            // Both arcs start at 220 degrees and sweep 100, which centers them on 270 (straight
            // up). They form nested bands above the small dot at 0.76·h.
            canvas.drawArc(new RectF(w * 0.18f, h * 0.28f, w * 0.82f, h * 0.92f), 220, 100, false, paint);
            canvas.drawArc(new RectF(w * 0.32f, h * 0.42f, w * 0.68f, h * 0.78f), 220, 100, false, paint);
            canvas.drawCircle(cx, h * 0.76f, s * 0.035f, paint);
        } else if (k.contains("gps") || k.contains("ip")) {
            canvas.drawCircle(cx, cy, s * 0.27f, paint);
            canvas.drawLine(cx, h * 0.14f, cx, h * 0.28f, paint);
            canvas.drawLine(w * 0.14f, cy, w * 0.28f, cy, paint);
            canvas.drawLine(w * 0.72f, cy, w * 0.86f, cy, paint);
        } else if (k.contains("vpn")) {
            canvas.drawRoundRect(new RectF(w * 0.25f, h * 0.42f, w * 0.75f, h * 0.80f), s * 0.08f, s * 0.08f, paint);
            canvas.drawArc(new RectF(w * 0.33f, h * 0.18f, w * 0.67f, h * 0.58f), 200, 140, false, paint);
        } else if (k.contains("car") || k.contains("dvr") || k.contains("aux") || k.contains("camera")) {
            canvas.drawRoundRect(new RectF(w * 0.18f, h * 0.42f, w * 0.82f, h * 0.68f), s * 0.07f, s * 0.07f, paint);
            canvas.drawLine(w * 0.30f, h * 0.42f, w * 0.38f, h * 0.28f, paint);
            canvas.drawLine(w * 0.62f, h * 0.28f, w * 0.70f, h * 0.42f, paint);
            canvas.drawCircle(w * 0.32f, h * 0.72f, s * 0.06f, paint);
            canvas.drawCircle(w * 0.68f, h * 0.72f, s * 0.06f, paint);
            // Camera and dvr keys reuse the car body and add a lens circle in its middle. Plain
            // car and aux keys stop at the wheels.
            if (k.contains("camera") || k.contains("dvr")) {
                canvas.drawCircle(cx, h * 0.55f, s * 0.08f, paint);
            }
        } else if (k.contains("apps")) {
            canvas.drawRoundRect(new RectF(w * 0.22f, h * 0.22f, w * 0.42f, h * 0.42f), s * 0.03f, s * 0.03f, paint);
            canvas.drawRoundRect(new RectF(w * 0.58f, h * 0.22f, w * 0.78f, h * 0.42f), s * 0.03f, s * 0.03f, paint);
            canvas.drawRoundRect(new RectF(w * 0.22f, h * 0.58f, w * 0.42f, h * 0.78f), s * 0.03f, s * 0.03f, paint);
            canvas.drawRoundRect(new RectF(w * 0.58f, h * 0.58f, w * 0.78f, h * 0.78f), s * 0.03f, s * 0.03f, paint);
        } else if (k.contains("browser") || k.contains("dashboard")) {
            canvas.drawCircle(cx, cy, s * 0.31f, paint);
            canvas.drawArc(new RectF(w * 0.25f, h * 0.35f, w * 0.75f, h * 0.65f), 180, 180, false, paint);
            canvas.drawLine(w * 0.20f, cy, w * 0.80f, cy, paint);
        } else if (k.contains("terminal")) {
            canvas.drawRoundRect(new RectF(w * 0.16f, h * 0.24f, w * 0.84f, h * 0.76f), s * 0.05f, s * 0.05f, paint);
            canvas.drawLine(w * 0.28f, h * 0.42f, w * 0.40f, h * 0.50f, paint);
            canvas.drawLine(w * 0.40f, h * 0.50f, w * 0.28f, h * 0.58f, paint);
            canvas.drawLine(w * 0.50f, h * 0.60f, w * 0.70f, h * 0.60f, paint);
        } else if (k.equals("wx_sun")) {
            canvas.drawCircle(cx, cy, s * 0.17f, paint);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0;
                canvas.drawLine(cx + (float) Math.cos(a) * s * 0.26f, cy + (float) Math.sin(a) * s * 0.26f,
                        cx + (float) Math.cos(a) * s * 0.34f, cy + (float) Math.sin(a) * s * 0.34f, paint);
            }
        } else if (k.equals("wx_moon")) {
            // The outer arc sweeps 232 degrees clockwise from 58. The inner arc, with its negative
            // sweep, runs counterclockwise from 300 to 150, and together they close the crescent's
            // open side.
            canvas.drawArc(new RectF(w * 0.28f, h * 0.20f, w * 0.72f, h * 0.80f), 58, 232, false, paint);
            canvas.drawArc(new RectF(w * 0.40f, h * 0.22f, w * 0.82f, h * 0.78f), 300, -150, false, paint);
        } else if (k.equals("wx_cloud")) {
            drawCloud(canvas, paint, w, h, 0f);
        } else if (k.equals("wx_partly")) {
            // The small sun sits at (0.38·w, 0.35·h), up and to the left. The cloud is then drawn
            // over it, shifted down by 0.12·h so that it only partly covers the sun.
            canvas.drawCircle(w * 0.38f, h * 0.35f, s * 0.12f, paint);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0;
                canvas.drawLine(w * 0.38f + (float) Math.cos(a) * s * 0.18f, h * 0.35f + (float) Math.sin(a) * s * 0.18f,
                        w * 0.38f + (float) Math.cos(a) * s * 0.24f, h * 0.35f + (float) Math.sin(a) * s * 0.24f, paint);
            }
            drawCloud(canvas, paint, w, h, h * 0.12f);
        } else if (k.equals("wx_rain")) {
            // A negative offset raises the cloud by 0.06·h to make room for the rain streaks below
            // it, which are angled lines reaching down to 0.86·h.
            drawCloud(canvas, paint, w, h, -h * 0.06f);
            canvas.drawLine(w * 0.36f, h * 0.72f, w * 0.32f, h * 0.86f, paint);
            canvas.drawLine(w * 0.50f, h * 0.72f, w * 0.46f, h * 0.86f, paint);
            canvas.drawLine(w * 0.64f, h * 0.72f, w * 0.60f, h * 0.86f, paint);
        } else if (k.equals("wx_snow")) {
            drawCloud(canvas, paint, w, h, -h * 0.06f);
            // With a round cap, drawPoint renders each flake as a dot as wide as the stroke, which
            // is 0.06·s here.
            canvas.drawPoint(w * 0.37f, h * 0.80f, paint);
            canvas.drawPoint(w * 0.50f, h * 0.86f, paint);
            canvas.drawPoint(w * 0.63f, h * 0.80f, paint);
        } else if (k.equals("wx_fog")) {
            drawCloud(canvas, paint, w, h, -h * 0.12f);
            canvas.drawLine(w * 0.26f, h * 0.72f, w * 0.74f, h * 0.72f, paint);
            canvas.drawLine(w * 0.32f, h * 0.83f, w * 0.68f, h * 0.83f, paint);
        } else if (k.equals("wx_storm")) {
            drawCloud(canvas, paint, w, h, -h * 0.08f);
            // The bolt is an open zigzag with no close() and hangs below a cloud raised by 0.08·h.
            // Its last point reaches 0.94·h, close to the bottom edge.
            Path p = new Path();
            p.moveTo(w * 0.52f, h * 0.64f);
            p.lineTo(w * 0.42f, h * 0.80f);
            p.lineTo(w * 0.52f, h * 0.80f);
            p.lineTo(w * 0.44f, h * 0.94f);
            canvas.drawPath(p, paint);
        } else if (k.equals("volume") || k.contains("laut")) {
            Path p = new Path();
            p.moveTo(w * 0.18f, h * 0.40f);
            p.lineTo(w * 0.32f, h * 0.40f);
            p.lineTo(w * 0.46f, h * 0.27f);
            p.lineTo(w * 0.46f, h * 0.73f);
            p.lineTo(w * 0.32f, h * 0.60f);
            p.lineTo(w * 0.18f, h * 0.60f);
            p.close();
            canvas.drawPath(p, paint);
            canvas.drawArc(new RectF(w * 0.48f, h * 0.34f, w * 0.68f, h * 0.66f), -52, 104, false, paint);
            canvas.drawArc(new RectF(w * 0.54f, h * 0.25f, w * 0.82f, h * 0.75f), -52, 104, false, paint);
        } else if (k.equals("compass") || k.contains("radar")) {
            canvas.drawCircle(cx, cy, s * 0.34f, paint);
            Path p = new Path();
            p.moveTo(cx, cy);
            p.lineTo(w * 0.62f, h * 0.38f);
            p.lineTo(cx, cy);
            p.lineTo(w * 0.38f, h * 0.62f);
            canvas.drawPath(p, paint);
            canvas.drawCircle(cx, cy, s * 0.05f, paint);
        } else {
            // Fallback for null or unmatched keys, drawn as a rounded tile with a small circle
            // near its top.
            canvas.drawRoundRect(new RectF(w * 0.24f, h * 0.20f, w * 0.76f, h * 0.80f), s * 0.08f, s * 0.08f, paint);
            canvas.drawCircle(cx, h * 0.34f, s * 0.08f, paint);
        }
    }

    /**
     * Draws a closed cloud outline whose flat bottom sits at 0.66·h plus yOffset. A positive
     * offset moves the whole shape down and a negative one moves it up, and every control point is
     * shifted by the same amount, so the cloud keeps its shape. For h=80 and yOffset=-4.8 the
     * bottom edge is at 48.
     */
    private static void drawCloud(Canvas canvas, Paint paint, float w, float h, float yOffset) {
        Path p = new Path();
        float y = h * 0.66f + yOffset;
        p.moveTo(w * 0.32f, y);
        // The three curves trace the left lobe, the tall middle lobe and the right lobe. Each
        // curve starts where the last one ended.
        p.cubicTo(w * 0.13f, y, w * 0.15f, h * 0.43f + yOffset, w * 0.34f, h * 0.45f + yOffset);
        p.cubicTo(w * 0.38f, h * 0.29f + yOffset, w * 0.63f, h * 0.29f + yOffset, w * 0.65f, h * 0.45f + yOffset);
        p.cubicTo(w * 0.83f, h * 0.43f + yOffset, w * 0.85f, h * 0.66f + yOffset, w * 0.66f, y);
        // close() draws the straight bottom edge from (0.66·w, y) back to the start at (0.32·w,
        // y).
        p.close();
        canvas.drawPath(p, paint);
    }
}
