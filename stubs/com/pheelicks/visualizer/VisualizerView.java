// Working replacement for the com.pheelicks.visualizer library (not served by any registry):
// links an android.media.audiofx.Visualizer to a player's audio session and draws each FFT capture
// through the added renderers.
package com.pheelicks.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    /** A power of two inside the capture size range that every device supports, 128 to 1024. */
    private static final int CAPTURE_SIZE = 512;

    private final List<Renderer> renderers = new ArrayList<Renderer>();
    private final Rect rect = new Rect();
    private Visualizer visualizer;
    private byte[] fft;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void link(MediaPlayer player) {
        visualizer = new Visualizer(player.getAudioSessionId());
        visualizer.setCaptureSize(CAPTURE_SIZE);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
                fft = data;
                invalidate();
            }
        }, Visualizer.getMaxCaptureRate() / 2, false, true);
        visualizer.setEnabled(true);
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
    }

    public void release() {
        visualizer.release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fft == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (Renderer renderer : renderers) {
            renderer.render(canvas, fft, rect);
        }
    }
}
