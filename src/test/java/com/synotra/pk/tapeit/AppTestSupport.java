/*
 * Shared helpers for the Robolectric tests. They reset the app's singleton, start MainActivity
 * through its full lifecycle, drive the main looper, and read the recording list and the help
 * page. Most helpers read the static list in RecordingFragment, so an activity must first be
 * started with start in the same test.
 */
package com.synotra.pk.tapeit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and reads its screens. */
class AppTestSupport {

    /** Globals is a process-wide singleton; each test gets a fresh one for its own database. */
    static void resetGlobals() throws Exception {
        // Clearing the static field by reflection makes the next getInstance build a new Globals,
        // so language and purchase state do not leak between tests; it must run before start.
        Field instance = Globals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MainActivity start() {
        // setup runs create, start, post-create and resume, and makes the activity visible, as a
        // launcher start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within 100 ms of Robolectric's clock; tasks due
        // later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Picks Help in the menu and gives the page that the help view loaded. */
    static String openHelp(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        idle();
        return shadowOf((WebView) activity.findViewById(R.id.loadhelp)).getLastLoadedUrl();
    }

    /** What Activity.onBackPressed does on a device; Robolectric's shadow of it only finishes. */
    static boolean back(Activity activity) {
        return activity.getFragmentManager().popBackStackImmediate();
    }

    /** Lets background work, such as the list filter's thread, post its results. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 10 ms real sleep plus a looper idle, about two seconds, after
        // which it returns whether or not done holds, so the caller's assert reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A stored recording whose file is a copy of the AAC fixture. */
    static RecordingBean addRecording(String title, long time) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp4");
        // Files.copy throws if the target already exists, so each title may be added only once per
        // test.
        Files.copy(Paths.get("src/test/fixtures/take.mp4"), file.toPath());
        RecordingBean recording = new RecordingBean();
        recording.setTitle(title);
        recording.setDate(new Date(time));
        recording.setDuration("00:03");
        recording.setFile_path(file.getPath());
        // No category is set, so category_id stays 0.
        recording.setId(new DatabaseTapeIt(RuntimeEnvironment.getApplication()).addRecording(recording));
        return recording;
    }

    /** The texts that the window shows, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // EditTexts and button labels count too, since they are TextViews; hidden or empty ones
        // are skipped.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static View row(int position) {
        ListView list = RecordingFragment.list_recordings;
        // A null convertView makes the adapter build a fresh row, so this works even before the
        // ListView has laid out its children.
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
