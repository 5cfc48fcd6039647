// Working replacement for the com.pheelicks.visualizer library (not served by any registry):
// keeps the recorder's latest amplitudes, as many as fit across, and draws each as a vertical line
// around the middle, the newest on the right.
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class VisualizerViewRecording extends View {
    /** The largest value that MediaRecorder.getMaxAmplitude returns. */
    private static final int MAX_AMPLITUDE = 32767;
    private static final int LINE_SPACING = 4;

    private final LinkedList<Integer> amplitudes = new LinkedList<Integer>();
    private final Paint paint = new Paint();

    public VisualizerViewRecording(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
    }

    public void addAmplitude(int amplitude) {
        amplitudes.add(amplitude);
        while (amplitudes.size() * LINE_SPACING > getWidth()) {
            amplitudes.removeFirst();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float x = getWidth() - amplitudes.size() * LINE_SPACING;
        for (int amplitude : amplitudes) {
            float half = middle * amplitude / MAX_AMPLITUDE;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
            x += LINE_SPACING;
        }
    }
}
