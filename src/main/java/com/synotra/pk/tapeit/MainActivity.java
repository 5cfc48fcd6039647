/*
 * Launch activity: it sets the global language from the device locale, records whether the premium
 * item was bought, and only then builds the recording screen, whose list the search box filters as
 * the user types. Menu picks other than help fall through to the screen's fragment. Help is
 * layered over the recording screen on the back stack, so that going back reveals the hidden
 * screen as it was left.
 */
package com.synotra.pk.tapeit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Filterable;
import android.widget.SearchView;

import com.android.vending.billing.InAppBilling;

import java.util.Locale;

/**
 * The launcher: checks the purchase, then shows the recording screen. Its menu sorts, searches,
 * edits the categories and opens the help page.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Globals globals = Globals.getInstance(this);
        // Only the language code is compared, so any German locale such as de_DE or de_AT switches
        // to German; other languages leave Globals untouched.
        if (Locale.getDefault().getLanguage().equals("de")) {
            globals.setLanguageGerman();
        }

        // The banner and the interstitials need the purchase state, so it is checked before the
        // recording screen is built.
        InAppBilling billing = new InAppBilling(this, globals.getPublicKey());
        globals.setPremiumPurchased(billing.isPurchased(globals.getSkuPremium()));
        globals.setPurchasesChecked();

        // On recreation the fragment manager restores the existing fragment, so a new one is put
        // in only on a first start; replacing it again would discard the restored screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new RecordingFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // The list has no adapter while there are no recordings.
                Filterable adapter = (Filterable) RecordingFragment.list_recordings.getAdapter();
                if (adapter != null) {
                    // Filter.filter works off the main thread and publishes its result later, so
                    // the list changes a moment after the text does.
                    adapter.getFilter().filter(text);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Help is handled here; every other item goes on to RecordingFragment.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // Help goes over the recording screen, which keeps its views and a running take.
            getFragmentManager().beginTransaction()
                    .hide(getFragmentManager().findFragmentById(android.R.id.content))
                    .add(android.R.id.content, new Help()).addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
