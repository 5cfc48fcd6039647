/*
 * Finishes itself during onCreate, so it never shows a layout of its own.
 */
package com.synotra.pk.tapeit;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}
