// Working replacement for the com.pheelicks.visualizer library (not served by any registry):
// draws a bar for every divisions-th frequency bin, its height the bin's magnitude on a log scale.
package com.pheelicks.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BarGraphRenderer extends Renderer {
    /** The largest magnitude of a bin whose parts are signed bytes. */
    private static final double MAX_MAGNITUDE = Math.hypot(128, 128);

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    /**
     * @param divisions draw every divisions-th bin
     * @param paint     the bars' paint
     * @param top       bars hang from the top edge instead of standing on the bottom edge
     */
    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        this.divisions = divisions;
        this.paint = paint;
        this.top = top;
    }

    @Override
    public void render(Canvas canvas, byte[] fft, Rect rect) {
        for (int i = 2; i + 1 < fft.length; i += 2 * divisions) {
            double magnitude = Math.hypot(fft[i], fft[i + 1]);
            float height = (float) (Math.log1p(magnitude) / Math.log1p(MAX_MAGNITUDE)) * rect.height();
            float x = rect.left + rect.width() * i / (float) fft.length;
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + height, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
            }
        }
    }
}
