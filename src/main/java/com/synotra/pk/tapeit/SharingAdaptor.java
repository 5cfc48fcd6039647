/*
 * Array adapter over the app names alone. The resource must be a layout whose root is a TextView,
 * because ArrayAdapter's default getView writes each name into it.
 */
package com.synotra.pk.tapeit;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the names of the apps that can take the shared recordings; the caller shares to the
 * ResolveInfo at the chosen position.
 */
public class SharingAdaptor extends ArrayAdapter<String> {

    public SharingAdaptor(Context context, int resource, List<String> apps, List<ResolveInfo> resInfo) {
        super(context, resource, apps);
    }
}
