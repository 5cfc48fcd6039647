/*
 * Backs a list of categories: each row shows a name with edit and delete icons, and the adapter
 * writes changes straight to the database through its own DatabaseTapeIt. Deleting removes the
 * category from the list and the category table, first asking for confirmation when recordings use
 * it and then moving those recordings to category id 0. Editing swaps the label for an edit box;
 * the editor action saves the new name, then reloads the whole list from the database so rows stay
 * sorted by name. Each row's holder keeps the position it was last bound to, and the listeners
 * read that position rather than a captured one.
 */
package com.synotra.pk.tapeit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CategoriesAdaptor extends BaseAdapter{

    private LayoutInflater inflater = null;
    private Context ctx;

    /**
     * Backing rows. After a rename this is replaced by a fresh database query, so from then on it
     * is no longer the list the constructor received.
     */
    private ArrayList<CategoriesBean> list;

    private DatabaseTapeIt db;
    /**
     * Set to the bean of the row being bound in getView; the rename listener uses its own local
     * bean instead.
     */
    private CategoriesBean categories = null;

    private InputMethodManager action_keyboard;

    /**
     * Sort order for the reload after a rename. It is never reassigned here, so categories reload
     * in ascending name order.
     */
    private String current_sort_order = DatabaseTapeIt.SORT_ASC;

    public CategoriesAdaptor(Context c, ArrayList<CategoriesBean> list)
    {
        this.ctx = c;
        this.list = list;
        this.inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Separate database helper used for every read and write this adapter makes.
        db = new DatabaseTapeIt(c);

        action_keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public int getCount()
    {
        // Reports the list size, so an empty list yields zero rows.
        if (list.size() <= 0)
            return 0;
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Always returns null; rows take their beans from list directly.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position itself, not the category's database id.
        return position;
    }

    @Override
    public  View getView(final int position, View convertView, ViewGroup parent)
    {
        final View vi;
        final ViewHolder viewHolder;

        // Listeners and the holder are set up only when a row is first inflated. A recycled view
        // keeps them, and they act on the position that the holder was last bound to.
        if (convertView == null)
        {

            vi = inflater.inflate(R.layout.categories_items, null);
            viewHolder = new ViewHolder();
            viewHolder.txt_categories = (TextView) vi.findViewById(R.id.txtcategories);

            viewHolder.img_delete = (ImageView) vi.findViewById(R.id.imgdelete);
            viewHolder.img_edit = (ImageView) vi.findViewById(R.id.imgedit);

            viewHolder.edt_categories = (EditText) vi.findViewById(R.id.edtcategory);

            viewHolder.hidden_id = (TextView) vi.findViewById(R.id.txthiddenid);

            viewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from the holder, so a recycled row deletes the category it
                    // currently shows.
                    if (list.size() != 0) {
                        final int index = viewHolder.position;
                        final CategoriesBean category = list.get(index);
                        // Counts recordings whose category_id matches the row's hidden id text. A
                        // count of zero skips the dialog and deletes at once.
                        int category_count = db.getRecordingCount(viewHolder.hidden_id.getText().toString());
                        if(category_count != 0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                            builder.setMessage(ctx.getResources().getString(R.string.delete_category_text));
                            builder.setCancelable(true);
                            builder.setPositiveButton(ctx.getResources().getString(R.string.dialog_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The category row and the list entry are removed
                                            // first, and then recordings are reassigned to
                                            // category id 0 before the list is refreshed.
                                            db.deleteCategory(category);
                                            list.remove(index);

                                            // Move category recordings to default category
                                            db.updateRecordingCategories(viewHolder.hidden_id.getText().toString(), 0);

                                            CategoriesAdaptor.this.notifyDataSetChanged();
                                            dialog.cancel();
                                        }
                                    });

                            builder.setNegativeButton(ctx.getResources().getString(R.string.dialog_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }else{
                            // No recordings reference this category, so nothing needs moving.
                            db.deleteCategory(category);
                            list.remove(index);
                            CategoriesAdaptor.this.notifyDataSetChanged();
                        }
                    }
                }
            });

            viewHolder.img_edit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Shows the edit box filled with the current name, hides the label, and opens
                    // the keyboard on the box.
                    viewHolder.edt_categories.setVisibility(View.VISIBLE);
                    viewHolder.edt_categories.setText(viewHolder.txt_categories.getText().toString());
                    viewHolder.txt_categories.setVisibility(View.GONE);

                    viewHolder.edt_categories.requestFocus();
                    action_keyboard.showSoftInput(viewHolder.edt_categories, InputMethodManager.SHOW_IMPLICIT);

                }
            });

            // The row's own bean gets its id and name from this row's hidden id and edit box
            // before saving.
            viewHolder.edt_categories.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            CategoriesBean categories = list.get(viewHolder.position);
                            CharSequence id = viewHolder.hidden_id.getText();
                            // The hidden id text was written from categories.getId() in getView,
                            // so it parses back to a long.
                            categories.setId(Long.parseLong(id.toString()));
                            categories.setCategory_name(viewHolder.edt_categories.getText().toString());
                            viewHolder.txt_categories.setVisibility(View.VISIBLE);
                            viewHolder.txt_categories.setText(categories.getCategory_name().toString());
                            viewHolder.edt_categories.setVisibility(View.GONE);
                            // Saves only the name, matched on the category id.
                            db.updateCategory(categories);
                            // hide Virtual keyboard after done with enter key
                            action_keyboard.hideSoftInputFromWindow(viewHolder.edt_categories.getWindowToken(), 0);
                            list = db.getAllCategories(current_sort_order); // Reload the list from database to maintain sort order.
                            CategoriesAdaptor.this.notifyDataSetChanged();
                    // Returning false leaves the event unhandled, so the editor's default action
                    // handling still runs.
                    return false;
                }
            });

            vi.setTag(viewHolder);
        } else
        {
            vi = convertView;
            viewHolder = (ViewHolder) vi.getTag();
        }
        // With an empty list the row only gets placeholder text, and its holder position is not
        // updated.
        if (list.size() <= 0)
        {
            viewHolder.txt_categories.setText("No Category");
        } else
        {
            categories = null;
            categories = list.get(position);
            // Stored so that the listeners attached at inflation act on this row's current
            // position.
            viewHolder.position = position;

            // hide delete and edit option for default category
            if(position == 0){
                viewHolder.img_delete.setVisibility(View.GONE);
                viewHolder.img_edit.setVisibility(View.GONE);
            }else{
                viewHolder.img_delete.setVisibility(View.VISIBLE);
                viewHolder.img_edit.setVisibility(View.VISIBLE);
            }

            // The id is kept in a hidden view so the delete and rename listeners can read it back
            // as text.
            viewHolder.hidden_id.setText(String.valueOf(categories.getId()));
            viewHolder.txt_categories.setText(String.valueOf(categories.getCategory_name()));
        }

        return vi;
    }

    /**
     * Caches a row's child views plus the position it was last bound to; it is stored as the row
     * view's tag.
     */
    private class ViewHolder
    {
        private TextView txt_categories;
        private TextView hidden_id;
        private ImageView img_delete;
        private ImageView img_edit;
        private EditText edt_categories;
        private int position;
    }
}
