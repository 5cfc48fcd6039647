package com.synotra.pk.tapeit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and reads its screens. */
class AppTestSupport {

    /** Globals is a process-wide singleton; each test gets a fresh one for its own database. */
    static void resetGlobals() throws Exception {
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Lets background work, such as the list filter's thread, post its results. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static RecordingBean addRecording(String title, long time) {
        RecordingBean recording = new RecordingBean();
        recording.setTitle(title);
        recording.setDate(new Date(time));
        recording.setDuration("00:03");
        recording.setFile_path("/sdcard/TapeIt/" + title + ".mp4");
        recording.setId(new DatabaseTapeIt(RuntimeEnvironment.getApplication()).addRecording(recording));
        return recording;
    }

    static View row(int position) {
        ListView list = RecordingFragment.list_recordings;
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = RecordingFragment.list_recordings.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
