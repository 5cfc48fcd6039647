/*
 * Tests of the database layer alone, with no activity: sorting, the trash flag, category joins and
 * moves, and category edits. Each test adds rows through add and compares the titles joined into
 * one string, so an order reads at a glance, such as "cab" for c, then a, then b.
 */
package com.synotra.pk.tapeit;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTapeItTest {
    private DatabaseTapeIt db;

    @Before
    public void setUp() {
        db = new DatabaseTapeIt(RuntimeEnvironment.getApplication());
    }

    /**
     * The title also names a file under /tmp, but no file is created; only the row matters here.
     */
    private RecordingBean add(String title, long time, long category_id) {
        RecordingBean recording = new RecordingBean();
        recording.setTitle(title);
        recording.setDate(new Date(time));
        recording.setDuration("00:01");
        recording.setCategory_id(category_id);
        recording.setFile_path("/tmp/" + title + ".mp4");
        recording.setId(db.addRecording(recording));
        return recording;
    }

    private static String titles(ArrayList<RecordingBean> list) {
        StringBuilder titles = new StringBuilder();
        for (RecordingBean recording : list) {
            titles.append(recording.getTitle());
        }
        return titles.toString();
    }

    /**
     * Untrashed rows only; passing true as the third argument lists the trash instead.
     */
    private ArrayList<RecordingBean> list(String column, String order) {
        return db.getSortedRecording(column, order, false);
    }

    @Test
    public void sortsByTitleAndByDateBothWays() {
        // Dates run against title order: by date ascending, c (1e12) comes before a (2e12) and b
        // (3e12), giving "cab", and descending gives "bac", so a sort that ignored the column
        // would fail.
        add("b", 3_000_000_000_000L, 0);
        add("c", 1_000_000_000_000L, 0);
        add("a", 2_000_000_000_000L, 0);

        assertEquals("abc", titles(list(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_ASC)));
        assertEquals("cba", titles(list(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_DESC)));
        assertEquals("cab", titles(list(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_ASC)));
        assertEquals("bac", titles(list(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_DESC)));
    }

    @Test
    public void trashedRecordingsLeaveTheListUntilRestored() {
        RecordingBean kept = add("kept", 1_000_000_000_000L, 0);
        RecordingBean trashed = add("trashed", 2_000_000_000_000L, 0);

        // The result is the number of rows changed, so 1 means exactly this recording was marked.
        assertEquals(1, db.updateTrashRecording(trashed, true));
        assertEquals("kept", titles(list(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_ASC)));
        assertEquals("trashed", titles(db.getSortedRecording(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_ASC, true)));

        db.updateTrashRecording(trashed, false);
        assertEquals("kepttrashed", titles(list(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_ASC)));

        // Deleting removes the row itself, not just its trash flag; the restored recording stays.
        assertEquals(1, db.deleteRecording(kept));
        assertEquals("trashed", titles(list(DatabaseTapeIt.TITLE, DatabaseTapeIt.SORT_ASC)));
    }

    @Test
    public void recordingsJoinTheirCategoryAndMoveWithIt() {
        long work = db.addCategory(new CategoriesBean(0, "Work"));
        long home = db.addCategory(new CategoriesBean(0, "Home"));
        add("one", 1_000_000_000_000L, work);
        add("two", 2_000_000_000_000L, work);
        add("three", 3_000_000_000_000L, home);

        // The category id is passed as a string; two of the three recordings belong to Work.
        assertEquals(2, db.getRecordingCount(String.valueOf(work)));
        assertEquals("Work", list(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_ASC).get(0).getCategory_name());

        // Moves every recording of the first category to the second and returns how many moved,
        // here the two Work ones, which leaves Home with 3.
        assertEquals(2, db.updateRecordingCategories(String.valueOf(work), home));
        assertEquals(0, db.getRecordingCount(String.valueOf(work)));
        assertEquals(3, db.getRecordingCount(String.valueOf(home)));

        // updateRecording takes the new value, the column and the row id as a string; the renamed
        // oldest row must keep its moved category and its joined name.
        db.updateRecording("Renamed", DatabaseTapeIt.TITLE, String.valueOf(list(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_ASC).get(0).getId()));
        RecordingBean first = list(DatabaseTapeIt.DATE_TIME, DatabaseTapeIt.SORT_ASC).get(0);
        assertEquals("Renamed", first.getTitle());
        assertEquals(home, first.getCategory_id());
        assertEquals("Home", first.getCategory_name());
    }

    @Test
    public void categoriesAreRenamedDeletedAndListedByName() {
        CategoriesBean zoo = new CategoriesBean(0, "Zoo");
        zoo.setId(db.addCategory(zoo));
        db.addCategory(new CategoriesBean(0, "Band"));

        // Renaming Zoo to Art moves it ahead of Band, so ascending order by name puts the renamed
        // row first while its id stays the same.
        zoo.setCategory_name("Art");
        assertEquals(1, db.updateCategory(zoo));
        ArrayList<CategoriesBean> categories = db.getAllCategories(DatabaseTapeIt.SORT_ASC);
        assertEquals("Art", categories.get(0).getCategory_name());
        assertEquals(zoo.getId(), categories.get(0).getId());
        assertEquals("Band", categories.get(1).getCategory_name());

        assertEquals(1, db.deleteCategory(zoo));
        // With one category left, descending order only checks that the deleted one is gone.
        categories = db.getAllCategories(DatabaseTapeIt.SORT_DESC);
        assertEquals(1, categories.size());
        assertEquals("Band", categories.get(0).getCategory_name());
    }
}
