/*
 * Tests of the launch screen through MainActivity: the recording list, its sort menu and search
 * box, the help page in English and German, and the ad banner for unpaid and paid starts. Each
 * test starts from a fresh Globals and adds its recordings before start, so the screen loads them
 * on creation.
 */
package com.synotra.pk.tapeit;

import static com.synotra.pk.tapeit.AppTestSupport.addRecording;
import static com.synotra.pk.tapeit.AppTestSupport.back;
import static com.synotra.pk.tapeit.AppTestSupport.idleUntil;
import static com.synotra.pk.tapeit.AppTestSupport.openHelp;
import static com.synotra.pk.tapeit.AppTestSupport.start;
import static com.synotra.pk.tapeit.AppTestSupport.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetGlobals();
    }

    @After
    public void tearDown() {
        // boughtPremiumHidesTheBanner marks the premium item bought; clearing it here keeps the
        // later tests unpaid.
        InAppBilling.setPurchasedForTest("premium", false);
    }

    private void addThree() throws Exception {
        // Dates run against the names: newest first gives Alpha (3e12), Bravo (2e12), Charlie
        // meeting (1e12), the same as title ascending, while title descending and date ascending
        // both reverse it.
        addRecording("Bravo", 2_000_000_000_000L);
        addRecording("Charlie meeting", 1_000_000_000_000L);
        addRecording("Alpha", 3_000_000_000_000L);
    }

    @Test
    public void startListsRecordingsNewestFirst() throws Exception {
        addThree();
        MainActivity activity = start();

        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie meeting"), titles());
        assertEquals(View.GONE, activity.findViewById(R.id.txtnorecording).getVisibility());
    }

    @Test
    public void startWithoutRecordingsShowsTheEmptyLabel() {
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtnorecording).getVisibility());
        assertEquals(0, titles().size());
    }

    @Test
    public void eachSortItemOrdersTheList() throws Exception {
        addThree();
        MainActivity activity = start();

        // For these three rows, title and date orders coincide, so the clicks show that the
        // direction is applied but not which column; DatabaseTapeItTest checks the column.
        shadowOf(activity).clickMenuItem(R.id.sort_by_title_asc);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie meeting"), titles());
        shadowOf(activity).clickMenuItem(R.id.sort_by_title_desc);
        assertEquals(Arrays.asList("Charlie meeting", "Bravo", "Alpha"), titles());
        shadowOf(activity).clickMenuItem(R.id.sort_by_date_asc);
        assertEquals(Arrays.asList("Charlie meeting", "Bravo", "Alpha"), titles());
        shadowOf(activity).clickMenuItem(R.id.sort_by_date_desc);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie meeting"), titles());
    }

    @Test
    public void searchNarrowsTheListAndClearingRestoresIt() throws Exception {
        addThree();
        MainActivity activity = start();
        SearchView search = (SearchView) activity.getWindow().getDecorView().findViewById(R.id.action_search);

        // The match ignores case and finds text inside a title, so "MEET" keeps only "Charlie
        // meeting".
        search.setQuery("MEET", false);
        // The filter publishes its result from a background thread, so the list is polled until it
        // settles.
        idleUntil(() -> titles().size() == 1);
        assertEquals(Arrays.asList("Charlie meeting"), titles());

        search.setQuery("", false);
        idleUntil(() -> titles().size() == 3);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie meeting"), titles());
    }

    @Test
    public void helpShowsTheEnglishPageAndBackReturns() {
        MainActivity activity = start();

        // Help loads the English asset page when the device language is not German.
        assertEquals("file:///android_asset/help_en.html", openHelp(activity));

        // Popping the back stack removes help and unhides the recording screen, so the list is
        // visible again.
        assertTrue(back(activity));
        assertTrue(activity.findViewById(R.id.listrecordings).isShown());
    }

    @Test
    @Config(qualifiers = "de")
    public void helpShowsTheGermanPageUnderAGermanLocale() {
        // The de qualifier sets the default locale, so MainActivity switches Globals to German
        // before help is opened.
        MainActivity activity = start();

        assertEquals("file:///android_asset/help_de.html", openHelp(activity));
    }

    @Test
    public void unpaidStartShowsTheBanner() {
        LinearLayout ads = (LinearLayout) start().findViewById(R.id.linAdds);

        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void boughtPremiumHidesTheBanner() {
        // Set before start, because MainActivity reads the purchase only once, in onCreate.
        InAppBilling.setPurchasedForTest("premium", true);
        LinearLayout ads = (LinearLayout) start().findViewById(R.id.linAdds);

        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
    }
}
