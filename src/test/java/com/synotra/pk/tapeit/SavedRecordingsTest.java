/*
 * Drives the saved-recordings screen under Robolectric. Each test starts MainActivity over a
 * database seeded with two recordings, Lecture and then Meeting, and acts on the list through its
 * rows, dialogs, contextual action items and the PlayRecording activity that a row starts. Meeting
 * carries the larger date value and shows as row 0, which the position-based helpers rely on.
 * Playback tests give ShadowMediaPlayer a duration or an exception for Meeting's file path before
 * play() builds the player. The Visualizers shadow counts releases in a static counter that setUp
 * zeroes. Edits are checked three ways: in the database, in the audio file's tags and in the rows
 * shown.
 */
package com.synotra.pk.tapeit;

import static com.synotra.pk.tapeit.AppTestSupport.addRecording;
import static com.synotra.pk.tapeit.AppTestSupport.idle;
import static com.synotra.pk.tapeit.AppTestSupport.idleUntil;
import static com.synotra.pk.tapeit.AppTestSupport.start;
import static com.synotra.pk.tapeit.AppTestSupport.texts;
import static com.synotra.pk.tapeit.AppTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.SearchView;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Config line installs the Visualizers shadow for every Visualizer the app creates, so the
 * tests can count releases.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavedRecordingsTest.Visualizers.class)
public class SavedRecordingsTest {
    private MainActivity activity;
    /**
     * Meeting as added in setUp. The tests use its file path and id, which are still valid after
     * the edit test retitles and refiles it.
     */
    private RecordingBean meeting;
    /**
     * Controller of the last PlayRecording that play() built, kept so a test can recreate it or
     * run it through teardown.
     */
    private ActivityController<PlayRecording> playing;

    /** Counts the visualizers that the app releases. */
    @Implements(Visualizer.class)
    public static class Visualizers extends ShadowVisualizer {
        /**
         * Static, because Robolectric makes a new shadow for each Visualizer. setUp zeroes it,
         * since it outlives a single test.
         */
        static int released;

        /**
         * Adds only the count and still delegates to ShadowVisualizer, so the release otherwise
         * behaves as before.
         */
        @Implementation
        @Override
        protected void native_release() {
            released++;
            super.native_release();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs before anything is added or started, so each test begins from the same shared
        // state.
        AppTestSupport.resetGlobals();
        Visualizers.released = 0;
        // Meeting gets the larger date value and comes first in the list, as the assertions show.
        // Lecture is row 1.
        addRecording("Lecture", 1_000_000_000_000L);
        meeting = addRecording("Meeting", 2_000_000_000_000L);
        // Started last, so the list is built after both recordings exist.
        activity = start();
    }

    /**
     * getChildAt counts the visible children, so position equals the adapter position only while
     * the list starts at its first row.
     */
    private static View row(int position, int id) {
        return RecordingFragment.list_recordings.getChildAt(position).findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A new DatabaseTapeIt on each call, so checks read what is stored rather than what the app
     * holds in its views.
     */
    private static DatabaseTapeIt db() {
        return new DatabaseTapeIt(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the tag back from the audio file with jaudiotagger, so a check passes only if the edit
     * reached the file itself and not just the database.
     */
    private static String tag(String path, FieldKey key) throws Exception {
        return AudioFileIO.read(new File(path)).getTag().getFirst(key);
    }

    /**
     * The done action is sent after setText, so the editor-action handler sees the new text.
     * idle() then runs whatever that handler posted.
     */
    private static void type(View parent, int field, String text) {
        EditText edit = (EditText) parent.findViewById(field);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Passing false to setQuery changes the query without submitting it. idleUntil then waits on
     * the row count rather than a single idle pass, so the check holds however many passes the
     * filter takes.
     */
    private void search(String text, int rows) throws InterruptedException {
        ((SearchView) activity.getWindow().getDecorView().findViewById(R.id.action_search)).setQuery(text, false);
        idleUntil(() -> titles().size() == rows);
    }

    private static ListView categories(AlertDialog dialog) {
        return (ListView) dialog.findViewById(R.id.listcategories);
    }

    /**
     * Reads the laid-out child views, so only rows that exist on screen are counted. The dialog's
     * list is looked up again on each pass.
     */
    private static List<String> categoryNames(AlertDialog dialog) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < categories(dialog).getChildCount(); i++) {
            names.add(text(categories(dialog).getChildAt(i), R.id.txtcategories));
        }
        return names;
    }

    @Test
    public void editRenamesAndRefilesARecording() throws Exception {
        // A search before the edit, cleared again, keeps the list as it was before the edit.
        search("EE", 1);
        // Clearing the query must bring both rows back before the click, so row 0 is Meeting
        // again.
        search("", 2);
        // A plain tap on the row's left part opens the edit dialog for that row, as the title
        // check below shows.
        row(0, R.id.linlistviewleftitems).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meeting", text(dialog.getWindow().getDecorView(), R.id.txtuserdefinedtitle));

        dialog.findViewById(R.id.imgaddtitle).performClick();
        type(dialog.getWindow().getDecorView(), R.id.edttitle, "Board meeting");
        dialog.findViewById(R.id.imgaddcategory).performClick();
        type(dialog.getWindow().getDecorView(), R.id.edtcategory, "Work");
        // A new category is listed after Standard, and the list is kept in name order.
        assertEquals(Arrays.asList("Standard", "Work"), categoryNames(dialog));
        View work = categories(dialog).getChildAt(1);
        work.findViewById(R.id.imgedit).performClick();
        type(work, R.id.edtcategory, "Art");
        // Renaming Work to Art moves it ahead of Standard, so the dialog list is re-sorted after
        // each change and Art is now row 0.
        assertEquals(Arrays.asList("Art", "Standard"), categoryNames(dialog));
        // The click position must follow the re-sorted list: position 0 picks Art, not the first
        // category added.
        categories(dialog).performItemClick(categories(dialog).getChildAt(0), 0, 0);
        // OK saves the title and category. The next checks read them from the database, the file's
        // tags and the list.
        dialog.findViewById(R.id.txtok).performClick();
        idle();

        // The third argument false reads recordings not in the trash, since the trash test reads
        // trashed ones with true. Meeting's date keeps it first in DESC order.
        RecordingBean edited = db().getSortedRecording("date", "DESC", false).get(0);
        assertEquals("Board meeting", edited.getTitle());
        assertEquals("Art", edited.getCategory_name());
        // The title is written to the TITLE tag and the category to ALBUM, both at the unchanged
        // path.
        assertEquals("Board meeting", tag(meeting.getFile_path(), FieldKey.TITLE));
        assertEquals("Art", tag(meeting.getFile_path(), FieldKey.ALBUM));
        assertEquals(Arrays.asList("Board meeting", "Lecture"), titles());
        assertEquals("Art", text(RecordingFragment.list_recordings.getChildAt(0), R.id.txtcategory));

        // Search and selection then see the edited row as it is stored.
        search("board", 1);
        // The filtered row must show the stored category, not one held from before the edit.
        assertEquals("Art", text(AppTestSupport.row(0), R.id.txtcategory));
        search("", 2);
        // Trashing row 1, Lecture, must remove that row and leave the edited one, so selection
        // maps positions onto the stored rows.
        startSelection(1);
        clickAction("Trash");
        assertEquals(Arrays.asList("Board meeting"), titles());
    }

    /**
     * Tapping the play area only requests PlayRecording. Robolectric records the intent without
     * launching it, so the activity is built here from that intent and taken through create, start
     * and resume by setup().
     */
    private PlayRecording play() {
        row(0, R.id.rltplayrecording).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        playing = Robolectric.buildActivity(PlayRecording.class, intent).setup();
        idle();
        return playing.get();
    }

    @Test
    public void playShowsTheRecordingAndEndsAtTheEndOfTheFile() {
        // The 1000 ms duration with no preparation delay lets playback end inside the two seconds
        // idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(meeting.getFile_path()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayRecording player = play();

        List<String> shown = texts(player.findViewById(android.R.id.content));
        // The date is taken from the list row rather than written out, so the check holds whatever
        // format the app uses. "Ad" comes from the AdView banner.
        assertEquals(Arrays.asList("Meeting", text(RecordingFragment.list_recordings.getChildAt(0), R.id.date), "Standard", "00:03", "Ad"), shown);
        assertTrue(player.isPlaying());

        // Advancing the main looper's clock past the 1000 ms end fires completion, which finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(player.isFinishing());
        playing.pause().stop().destroy();
        // After completion and a full teardown the count is exactly one, so the visualizer is
        // released once and not again on destroy.
        assertEquals(1, Visualizers.released);
    }

    @Test
    public void turningThePlayerReleasesTheOldPlayer() {
        // A 60 s duration keeps playback going for the whole test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(meeting.getFile_path()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayRecording old = play();
        // recreate destroys the old instance and builds a new one, as a configuration change
        // would.
        playing.recreate();

        // The old instance reports a duration of 0, and only one visualizer has been released, yet
        // the new instance plays. So the teardown let go of the old player and left the new one
        // alone.
        assertEquals(0, old.getDuration());
        assertEquals(1, Visualizers.released);
        assertTrue(playing.get().isPlaying());
    }

    @Test
    public void playEndsOnTheBackItemAndOnTheBackKey() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(meeting.getFile_path()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayRecording player = play();
        // The back menu item alone must finish the activity.
        shadowOf(player).clickMenuItem(R.id.action_back);
        assertTrue(player.isFinishing());

        // A second play builds a new activity from the row's next intent.
        player = play();
        // While the controller shows, its window takes the keys.
        ShadowWindowManagerImpl windows = Shadow.extract(player.getWindowManager());
        MediaController controller = null;
        for (View window : windows.getViews()) {
            // Keeps the first MediaController found across all windows the window manager holds.
            controller = controller != null ? controller : find(window, MediaController.class);
        }
        // The key goes to the controller rather than the activity, because its window receives
        // keys while it shows. The player must still finish and stop.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        assertFalse(player.isPlaying());
    }

    /**
     * A depth-first search that returns the view itself if it matches, otherwise the first match
     * among its children in order, or null. A non-group view ends the loop at once.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void playOfAMissingFileSaysSoAndCloses() {
        // What the device's player does with a path that has no file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(meeting.getFile_path()), new FileNotFoundException());
        // The activity is still built. The exception is thrown when the player's data source is
        // set to Meeting's path.
        PlayRecording player = play();

        // Compared with the app's own string resource, so the check holds in any locale.
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }

    /** A long press on a row, then a tap on it, starts the selection with that row. */
    private static void startSelection(int position) {
        row(position, R.id.linlistviewleftitems).performLongClick();
        row(position, R.id.linlistviewleftitems).performClick();
        idle();
    }

    /** During the selection, the list itself takes the taps on its rows. */
    private static void tapWhileSelecting(int position) {
        ListView list = RecordingFragment.list_recordings;
        // Goes through the ListView's item-click path, passing the child view and its position as
        // both position and id.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private void clickAction(String title) {
        ArrayList<View> found = new ArrayList<View>();
        // Matches the action by its visible text and takes the first match, so the title must be
        // unique on screen. An absent title throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    @Test
    public void selectedRecordingsAreCountedAndSharedToTheChosenApp() {
        PackageManager pm = activity.getPackageManager();
        // Registers two apps that accept ACTION_SEND_MULTIPLE for audio, so the share dialog has
        // exactly two entries.
        for (String app : new String[] {"org.example.mail", "org.example.player"}) {
            ComponentName component = new ComponentName(app, app + ".Send");
            ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
            info.processName = app;
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("audio/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // The MIME type is fixed, so this only turns the checked exception into an
                // unchecked one.
                throw new IllegalStateException(e);
            }
            shadowOf(pm).addIntentFilterForActivity(component, filter);
        }

        // A list that scrolls hands a row's view on to another position.
        ListView list = RecordingFragment.list_recordings;
        // Row 0's view is bound again for position 1, so its listeners must act on position 1,
        // Lecture, and not on the row the view was first built for.
        View recycled = list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.linlistviewleftitems);
        recycled.performLongClick();
        recycled.performClick();
        idle();
        assertTrue(list.isItemChecked(1));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("One recording selected"));
        tapWhileSelecting(0);
        // The title counts the selection: singular wording for one, a number for more.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("2 recordings selected"));

        clickAction("Share");
        AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, apps.getListView().getAdapter().getCount());
        // The dialog's items are package names. Item 1 is the player, which was registered second.
        assertEquals("org.example.player", apps.getListView().getAdapter().getItem(1));
        shadowOf(apps).clickOnItem(1);

        // Choosing the item must send the intent straight to that package.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("org.example.player", sent.getComponent().getPackageName());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Meeting sits at position 0 but was picked second, and it is the second file.
        assertTrue(files.get(1).getPath().endsWith(meeting.getFile_path()));
    }

    @Test
    public void trashedRecordingsLeaveTheList() {
        // Under a title sort, a new take lists the rows by date: Meeting, the take, Lecture.
        shadowOf(activity).clickMenuItem(R.id.sort_by_title_asc);
        // The first tap starts a recording and the second stops it, which produces the new take.
        activity.findViewById(R.id.rltstartrecordingaudio).performClick();
        activity.findViewById(R.id.rltstartrecordingaudio).performClick();
        idle();
        // Rows 0 and 1 are Meeting and the take, so only Lecture is left.
        startSelection(0);
        tapWhileSelecting(1);
        clickAction("Trash");
        assertEquals(activity.getString(R.string.action_saved_in_trash), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Lecture"), titles());
        // Trashed recordings stay in the database, and the true argument reads them back, with
        // Meeting first.
        assertEquals("Meeting", db().getSortedRecording("date", "DESC", true).get(0).getTitle());

        startSelection(0);
        clickAction("Trash");
        assertEquals(0, titles().size());
        // Trashing the last row empties the list and shows the no-recordings text instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtnorecording).getVisibility());
    }

    @Test
    public void categoriesAreAddedRenamedAndDeleted() {
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The settings item opens a dialog with the same ids as the edit dialog, but with the
        // title row gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.rltaddtitle).getVisibility());
        for (String name : new String[] {"Work", "Zoo"}) {
            dialog.findViewById(R.id.imgaddcategory).performClick();
            type(dialog.getWindow().getDecorView(), R.id.edtcategory, name);
        }
        // Both new names are listed in name order after Standard.
        assertEquals(Arrays.asList("Standard", "Work", "Zoo"), categoryNames(dialog));

        View work = categories(dialog).getChildAt(1);
        work.findViewById(R.id.imgedit).performClick();
        type(work, R.id.edtcategory, "Voice");
        assertEquals(Arrays.asList("Standard", "Voice", "Zoo"), categoryNames(dialog));
        long voice = db().getAllCategories("ASC").get(1).getId();
        // Files Meeting under Voice directly in the database, so Voice is in use when it is
        // deleted below. Index 1 follows the ascending order the dialog shows.
        db().updateRecording(String.valueOf(voice), "category_id", String.valueOf(meeting.getId()));

        // A list that scrolls hands a row's view on to another position.
        ListView list = categories(dialog);
        // Binding Standard into Zoo's old view must hide the delete icon, so a reused view cannot
        // keep a stale visibility.
        assertEquals(View.GONE, list.getAdapter().getView(0, list.getChildAt(2), list).findViewById(R.id.imgdelete).getVisibility());
        View zoo = list.getAdapter().getView(2, list.getChildAt(0), list).findViewById(R.id.imgdelete);
        // Zoo bound into Standard's old view must show the icon again.
        assertEquals(View.VISIBLE, zoo.getVisibility());
        zoo.performClick();
        idle();
        // Zoo holds no recordings, so it goes without a confirmation dialog.
        assertEquals(Arrays.asList("Standard", "Voice"), categoryNames(dialog));

        categories(dialog).getChildAt(1).findViewById(R.id.imgdelete).performClick();
        idle();
        // Voice holds Meeting, so deleting it asks first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Standard"), categoryNames(dialog));

        dialog.findViewById(R.id.txtok).performClick();
        idle();
        // Meeting's category_id becomes 0 and its row shows Standard, so a deleted category's
        // recordings fall back to Standard.
        assertEquals(0, db().getSortedRecording("date", "DESC", false).get(0).getCategory_id());
        assertEquals("Standard", text(RecordingFragment.list_recordings.getChildAt(0), R.id.txtcategory));
    }
}
