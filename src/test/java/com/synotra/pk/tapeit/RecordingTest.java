/*
 * End-to-end tests of recording on the main screen, with MediaRecorder run through the Recorder
 * shadow. They cover one take, merging by pause and resume, failed starts and stops, the title and
 * category dialog, the notification, leaving the screen, and help during a take. Each test taps
 * the real views and advances the main looper as the clock, then checks the database rows, the
 * files in the TapeIt folder and their MP4 tags. Recorder's static fields are reset before each
 * test, since they outlive a single one.
 */
package com.synotra.pk.tapeit;

import static com.synotra.pk.tapeit.AppTestSupport.back;
import static com.synotra.pk.tapeit.AppTestSupport.idle;
import static com.synotra.pk.tapeit.AppTestSupport.openHelp;
import static com.synotra.pk.tapeit.AppTestSupport.start;
import static com.synotra.pk.tapeit.AppTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.Recorder.class)
public class RecordingTest {

    /**
     * The device's part: prepare opens the output file, the microphone gives a loud signal, and
     * stop leaves an AAC take in the file, or fails when no data came in yet.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static because the test reads them while the app owns the MediaRecorder instance.
         */
        static int amplitudeReads;
        /**
         * When true, stop throws, as MediaRecorder.stop does on a device when no audio has
         * arrived.
         */
        static boolean noData;

        @Implementation
        @Override
        protected void prepare() {
            try {
                // Opening with "rw" creates the output file, so a missing or unwritable path fails
                // here, as preparing does on a device.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // raise throws the IOException itself even though prepare declares none: E is
                // inferred as RuntimeException and the cast is erased, so the caller sees the
                // original exception.
                Recorder.<RuntimeException>raise(e);
            }
            super.prepare();
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }

        @Implementation
        protected int getMaxAmplitude() {
            amplitudeReads++;
            // A fixed loud level, so the visualizer always has something to draw.
            return 20000;
        }

        @Implementation
        @Override
        protected void stop() {
            // The base shadow is stopped first, so the recorder's state changes even when this
            // stop then fails.
            super.stop();
            if (noData) {
                throw new RuntimeException("stop failed");
            }
            try {
                // Each successful stop writes the whole fixture, so a merge of N segments holds N
                // times its sample count.
                Files.copy(Paths.get("src/test/fixtures/take.mp4"), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetGlobals();
        Recorder.amplitudeReads = 0;
        Recorder.noData = false;
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted before the test reads the screen.
        idle();
    }

    private void recordFor(int seconds) {
        // Advances the looper clock by whole seconds and runs the duration and visualizer updates
        // that fall due, which is how three seconds reads as "00:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "TapeIt");
    }

    private static List<RecordingBean> rows() {
        // Newest first and untrashed only, so get(0) is the latest take.
        return new DatabaseTapeIt(RuntimeEnvironment.getApplication()).getSortedRecording("date", "DESC", false);
    }

    private static Mp4Tag tag(String path) throws Exception {
        return (Mp4Tag) AudioFileIO.read(new File(path)).getTag();
    }

    private static int samples(String path) throws Exception {
        // Counts the samples in the first track, which tells a merged take from a single segment.
        return MovieCreator.build(path).getTracks().get(0).getSamples().size();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void oneTakeIsTaggedStoredAndListed() throws Exception {
        activity = start();

        tap(R.id.rltstartrecordingaudio);
        assertEquals(1, notifications().size());
        assertEquals(activity.getResources().getColor(R.color.red),
                ((ColorDrawable) activity.findViewById(R.id.linrecordingbartop).getBackground()).getColor());
        recordFor(3);
        // The count after three seconds is kept so the test can check below that no reads happen
        // once the take has stopped.
        int reads = Recorder.amplitudeReads;
        assertTrue("the visualizer reads the amplitude", reads > 10);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.txtduration)).getText().toString());

        tap(R.id.rltstartrecordingaudio);
        // A second of idle after stop must add no amplitude reads, so the visualizer's repeating
        // task has ended.
        recordFor(1);
        assertEquals("the visualizer stops with the recorder", reads, Recorder.amplitudeReads);
        assertEquals(0, notifications().size());

        List<RecordingBean> rows = rows();
        assertEquals(1, rows.size());
        RecordingBean take = rows.get(0);
        assertEquals("00:03", take.getDuration());
        // With no title chosen, the title is the start time as yyyy-MM-dd HH:mm:ss, and the file
        // name is the same with an underscore and dashes, ending in .mp4.
        assertTrue(take.getTitle().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(new File(take.getFile_path()).getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertEquals(folder(), new File(take.getFile_path()).getParentFile());
        assertEquals(Arrays.asList(take.getTitle()), titles());

        Mp4Tag tag = tag(take.getFile_path());
        assertEquals(take.getTitle(), tag.getFirst(Mp4FieldKey.TITLE));
        assertEquals("tape it", tag.getFirst(Mp4FieldKey.ALBUM_ARTIST));
        // The album holds the category name, "Standard" when none was chosen in the bar.
        assertEquals("Standard", tag.getFirst(Mp4FieldKey.ALBUM));

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The first broadcast asks the media scanner to index the new file by its path.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(take.getFile_path(), broadcasts.get(0).getData().getPath());
    }

    @Test
    public void pauseAndResumeMergeTheSegmentsIntoOneTake() throws Exception {
        activity = start();
        int segment = samples("src/test/fixtures/take.mp4");

        // All within a second, so the segments and the merged file start with the same name.
        tap(R.id.rltstartrecordingaudio);
        tap(R.id.imgpauserecording);
        tap(R.id.imgresumerecording);
        // The segments and the merge share one timestamp name, so exactly one file must remain:
        // the merged take, listed in the single row.
        tap(R.id.rltstartrecordingaudio);

        String[] files = folder().list();
        assertEquals(1, files.length);
        List<RecordingBean> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(new File(folder(), files[0]).getPath(), rows.get(0).getFile_path());
        // Two segments, each a full copy of the fixture, so the merged file holds twice the
        // fixture's samples.
        assertEquals(2 * segment, samples(rows.get(0).getFile_path()));
    }

    @Test
    public void pauseThenStopStoresTheSingleSegment() throws Exception {
        activity = start();

        tap(R.id.rltstartrecordingaudio);
        tap(R.id.imgpauserecording);
        Thread.sleep(1100); // the take stays paused past a second
        // Stopping a paused take stores its one segment as it is, with its own name and tags, and
        // no merged file appears beside it.
        tap(R.id.rltstartrecordingaudio);

        List<RecordingBean> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(Arrays.asList(new File(rows.get(0).getFile_path()).getName()), Arrays.asList(folder().list()));
        assertEquals("Standard", tag(rows.get(0).getFile_path()).getFirst(Mp4FieldKey.ALBUM));
        assertEquals(rows.get(0).getTitle(), tag(rows.get(0).getFile_path()).getFirst(Mp4FieldKey.TITLE));
    }

    @Test
    public void aSegmentThatCannotBeMergedStaysOutOfTheNextTake() throws Exception {
        activity = start();
        tap(R.id.rltstartrecordingaudio);
        tap(R.id.imgpauserecording);
        tap(R.id.imgresumerecording);
        // The second segment's stop now throws, as it would for a segment stopped before any data
        // arrived.
        Recorder.noData = true; // stopped right after the resume
        tap(R.id.rltstartrecordingaudio);
        Recorder.noData = false;

        // After the failure, a plain take must leave exactly one row whose file holds one
        // segment's samples, so the earlier segments are not merged into it.
        tap(R.id.rltstartrecordingaudio);
        tap(R.id.rltstartrecordingaudio);
        List<RecordingBean> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(samples("src/test/fixtures/take.mp4"), samples(rows.get(0).getFile_path()));
    }

    @Test
    public void aTakeThatCannotStartLeavesTheBarIdle() throws Exception {
        // start must already have made the TapeIt folder, or the delete below returns false.
        activity = start();
        // The recordings folder is gone, and a file stands in its place.
        assertTrue(folder().delete() && folder().createNewFile());

        // Opening the output beneath a plain file fails in prepare, so the take must not start: no
        // notification appears and the start button stays shown.
        tap(R.id.rltstartrecordingaudio);
        assertTrue(notifications().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgstartrecording).getVisibility());
    }

    private AlertDialog openBarDialog() {
        // Tapping the title text in the bar opens the dialog, which is read back as the shadow's
        // latest dialog.
        tap(R.id.txtAddRecording);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(AlertDialog dialog, int button, int field, String text) {
        // Clicks the field's add icon, types the text and sends the done action as the keyboard
        // would, then lets the posted work run.
        dialog.findViewById(button).performClick();
        EditText edit = (EditText) dialog.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void titleAndCategoryChosenInTheBarGoToTheNextTake() throws Exception {
        activity = start();
        AlertDialog dialog = openBarDialog();
        type(dialog, R.id.imgaddtitle, R.id.edttitle, "Interview");
        type(dialog, R.id.imgaddcategory, R.id.edtcategory, "Work");
        ListView categories = (ListView) dialog.findViewById(R.id.listcategories);
        // Row 1 must be the new Work category; the click passes position 1 and id 1, as the list
        // would.
        View work = categories.getChildAt(1);
        assertEquals("Work", ((TextView) work.findViewById(R.id.txtcategories)).getText().toString());
        categories.performItemClick(work, 1, 1);
        dialog.findViewById(R.id.txtok).performClick();
        idle();

        assertFalse(dialog.isShowing());
        // The bar shows the chosen title and category before any take starts.
        assertEquals("Interview", ((TextView) activity.findViewById(R.id.txtAddRecording)).getText().toString());
        assertEquals("Work", ((TextView) activity.findViewById(R.id.txtchoosecategories)).getText().toString());

        tap(R.id.rltstartrecordingaudio);
        tap(R.id.rltstartrecordingaudio);

        RecordingBean take = rows().get(0);
        assertEquals("Interview", take.getTitle());
        assertEquals("Work", take.getCategory_name());
        // The chosen title and category also go into the file's title and album tags.
        assertEquals("Interview", tag(take.getFile_path()).getFirst(Mp4FieldKey.TITLE));
        assertEquals("Work", tag(take.getFile_path()).getFirst(Mp4FieldKey.ALBUM));
        // The list row shows the category name from the join.
        TextView rowCategory = (TextView) AppTestSupport.row(0).findViewById(R.id.txtcategory);
        assertEquals("Work", rowCategory.getText().toString());
    }

    @Test
    public void anEmptyTitleFallsBackToTheTimestamp() throws Exception {
        activity = start();
        AlertDialog dialog = openBarDialog();
        // An empty title is typed and confirmed, and the take must then use the timestamp title
        // both in its row and in its tag.
        type(dialog, R.id.imgaddtitle, R.id.edttitle, "");
        dialog.findViewById(R.id.txtok).performClick();

        tap(R.id.rltstartrecordingaudio);
        tap(R.id.rltstartrecordingaudio);

        RecordingBean take = rows().get(0);
        assertTrue(take.getTitle().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(take.getTitle(), tag(take.getFile_path()).getFirst(Mp4FieldKey.TITLE));
    }

    @Test
    public void theNotificationOpensAnActivityThatClosesAtOnce() {
        activity = start();
        tap(R.id.rltstartrecordingaudio);

        // The notification's PendingIntent is unwrapped to the Intent it would send.
        Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        // Created with that intent, the activity is already finishing after onCreate.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void leavingTheScreenStoresTheTakeWhileRecordingOrPaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tap(R.id.rltstartrecordingaudio);
        // Tearing down the activity during a take stores the take and removes the notification.
        controller.pause().stop().destroy();
        assertEquals(1, rows().size());
        assertTrue(notifications().isEmpty());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tap(R.id.rltstartrecordingaudio);
        tap(R.id.imgpauserecording);
        // The same holds when the take is paused, which gives a second row.
        controller.pause().stop().destroy();
        assertEquals(2, rows().size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void helpDuringATakeReturnsToTheSameTake() {
        activity = start();
        tap(R.id.rltstartrecordingaudio);

        // Help hides the recording screen instead of replacing it, so the take keeps running
        // underneath.
        openHelp(activity);
        assertTrue(back(activity));
        // After going back, the stop button is still shown, so the take survived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgstoprecording).getVisibility());

        // One tap stops the take, which stores exactly one row and shows the start button again.
        tap(R.id.rltstartrecordingaudio);
        assertEquals(1, rows().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgstartrecording).getVisibility());
    }
}
