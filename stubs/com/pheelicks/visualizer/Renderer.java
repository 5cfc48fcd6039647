// Working replacement for the com.pheelicks.visualizer library (not served by any registry):
// a renderer draws one capture of FFT data into the visualizer's area.
package com.pheelicks.visualizer;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Renderer {
    /**
     * fft is laid out as android.media.audiofx.Visualizer.getFft gives it: bytes 2k and 2k + 1
     * are the real and imaginary parts of frequency bin k.
     */
    public abstract void render(Canvas canvas, byte[] fft, Rect rect);
}
