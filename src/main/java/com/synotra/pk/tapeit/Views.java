/*
 * Holder for the category dialog's views, filled once from the inflated layout so that the dialog
 * code can reach them through fields instead of repeated lookups.
 */
package com.synotra.pk.tapeit;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The views of the category dialog (layout dialog_categories) and the builder that shows it.
 */
public class Views {
    /**
     * Not set by initializeViews; the code that shows the dialog assigns it.
     */
    public AlertDialog.Builder dialog;
    public View dialog_main;
    public TextView txt_user_defined_title;
    public EditText edt_title;
    public ImageView img_add_title;
    public TextView txt_user_defined_category;
    public EditText edt_category;
    public ImageView img_add_category;
    public ListView list_categories;
    public TextView txt_ok;

    /**
     * Must be called with the inflated dialog view before any field is read; until then every
     * field is null, and an id missing from the given view also leaves its field null.
     */
    public void initializeViews(View view) {
        dialog_main = view.findViewById(R.id.dialogmain);
        txt_user_defined_title = (TextView) view.findViewById(R.id.txtuserdefinedtitle);
        edt_title = (EditText) view.findViewById(R.id.edttitle);
        img_add_title = (ImageView) view.findViewById(R.id.imgaddtitle);
        txt_user_defined_category = (TextView) view.findViewById(R.id.txtuserdefinedcategory);
        edt_category = (EditText) view.findViewById(R.id.edtcategory);
        img_add_category = (ImageView) view.findViewById(R.id.imgaddcategory);
        list_categories = (ListView) view.findViewById(R.id.listcategories);
        txt_ok = (TextView) view.findViewById(R.id.txtok);
    }
}
