/*
 * Draws a horizontal rainbow behind the hue slider: onDraw samples the static hueToColor at seven
 * evenly spaced hues and stretches them across the width, so hue t sits at t times the width.
 */
package camera.tiltshift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The hue spectrum drawn behind the hue slider, left to right from hue 0 to 1. */

public class ColorHueView extends View {
    Paint paint = new Paint();

    public ColorHueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The fully saturated colour at a hue of 0..1; both 0 and 1 give pure red. */
    public static int hueToColor(float hue) {
        // Only the fractional part counts, so 1.25 acts as 0.25; scaled to 0..6, hue 0.25 gives h
        // = 1.5, sector 1, up = round(127.5) = 128, down = 127, so rgb(127, 255, 0).
        double h = (hue - Math.floor(hue)) * 6;
        int sector = (int) h;
        int up = (int) Math.round((h - sector) * 255);
        int down = 255 - up;
        switch (sector) {
            case 0: return Color.rgb(255, up, 0);
            case 1: return Color.rgb(down, 255, 0);
            case 2: return Color.rgb(0, 255, up);
            case 3: return Color.rgb(0, down, 255);
            case 4: return Color.rgb(up, 0, 255);
            default: return Color.rgb(255, 0, down);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] colors = new int[7];
        // Stops at 0, 1/6, ... 1 put a pure primary or secondary at each sector boundary, and the
        // last stop wraps to red.
        for (int z = 0; z < colors.length; z++) {
            colors[z] = hueToColor(z / 6f);
        }
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, colors, null, android.graphics.Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
