/*
 * Feeds a ListView with one row per recording, caching each row's child views in a ViewHolder
 * stored as the row's tag. Tapping a row's left area opens a dialog where the user can rename the
 * recording and assign it a category. Title edits go to the database and the file's MP4 TITLE tag;
 * a confirmed category goes to the database and the ALBUM tag. After either edit, data is reloaded
 * from the database in the current sort order and filteredData is cleared, so the next search
 * captures the fresh list. Tapping the play area logs an analytics event and starts PlayRecording
 * with the row's displayed text.
 */
package com.synotra.pk.tapeit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

/**
 * Filterable through getFilter, which swaps data for the matching subset while filteredData keeps
 * the list that was searched.
 */
public class RecordingAdaptor extends BaseAdapter implements Filterable
{
	private Context ctx = null;
	private LayoutInflater inflater = null;
	private Resources res;
	
	/**
	 * When true, rows are built without any click or long-click listeners.
	 */
	private boolean isTrash;

	private RecordingBean recording_values = null;

	/**
	 * Categories shown in the dialog, read from the database with current_sort_order_categories
	 * whenever the dialog opens, a category is added or an item is picked. Re-reading keeps its
	 * indexes aligned with the adapter's rows.
	 */
	private ArrayList<CategoriesBean> bean_category_list = new ArrayList<CategoriesBean>();

	/**
	 * Set to true by any long press on a row, and never set back to false in this class. Once
	 * true, row clicks check the row in RecordingFragment.list_recordings instead of opening the
	 * dialog or the player.
	 */
	private boolean isActionMode;
	private Activity parentActivity;
	private CategoriesAdaptor cat_adaptor;

	private InputMethodManager action_keyboard;

	private DatabaseTapeIt db;

	/**
	 * Pattern used to parse a row's date text back into a Date when a bean is rewritten. A parse
	 * failure is ignored and the bean keeps its previous date.
	 */
	private SimpleDateFormat date_formatted;

	/**
	 * Sort column and order used to reload data from the database after each title or category
	 * edit.
	 */
	private String current_sort_col = DatabaseTapeIt.DATE_TIME;
	private String current_sort_order = DatabaseTapeIt.SORT_DESC;
	private String current_sort_order_categories = DatabaseTapeIt.SORT_ASC;

	/**
	 * Null means pressing OK in the dialog changes nothing.
	 */
	private CategoriesBean selected_category = null;
	
	/**
	 * Counts play taps and travels to PlayRecording as the "counter" extra. It is reset to 0 once
	 * it passes 3, so successive plays send 1, 2, 3, 4, 1, and so on.
	 */
	private int ads_counter = 0;

	// Filter data
	private ArrayList<RecordingBean> data;
	/**
	 * The full list that searches run against. Null means the next filter call takes the current
	 * data.
	 */
	private ArrayList<RecordingBean> filteredData;

	/**
	 * The list is kept by reference, and the adapter later replaces it with filter results or
	 * database reloads.
	 */
	public RecordingAdaptor(Context ctx, ArrayList<RecordingBean> arry, Resources resLocal, boolean isTrash,
			Activity parentActivity, boolean isActionMode)
	{
		this.ctx = ctx;
		this.data = arry;
		this.res = resLocal;

		this.isTrash = isTrash;

		this.db = new DatabaseTapeIt(ctx);

		this.parentActivity = parentActivity;

		this.isActionMode = isActionMode;

		action_keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		date_formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}

	@Override
	public int getCount()
	{
		// An empty list gives 0 rows; otherwise the row count is the list size.
		return data.size() <= 0 ? 0 : data.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the boxed position, not the bean, so callers needing the recording must index
		// data themselves.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent)
	{
		final ViewHolder holder;

		if (vi == null)
		{
			vi = inflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();

			holder.id = (TextView) vi.findViewById(R.id.hiddenid);
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.date = (TextView) vi.findViewById(R.id.date);
			holder.duration = (TextView) vi.findViewById(R.id.duration);
			holder.category = (TextView) vi.findViewById(R.id.txtcategory);
			holder.file_path = (TextView) vi.findViewById(R.id.hiddenfilepath);
			holder.img_play = (ImageView) vi.findViewById(R.id.imgplay);
			holder.img_stop = (ImageView) vi.findViewById(R.id.imgstop);
			holder.rlt_play_recording = (RelativeLayout) vi.findViewById(R.id.rltplayrecording);
			holder.lin_list_items = (LinearLayout) vi.findViewById(R.id.linlistviewleftitems);

			// Listeners are attached only when a row is first inflated; after the view is recycled
			// they act on the position that the holder was last bound to. Trash and action-mode
			// lists get no listeners at all.
			if (!isTrash && !isActionMode)
			{
				holder.lin_list_items.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						// Returning false leaves the long press unconsumed.
						isActionMode = true;
						return false;
					}
				});

				holder.lin_list_items.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isActionMode)
							RecordingFragment.list_recordings.setItemChecked(holder.position, true);
						else
							manageCategories(holder, holder.position);
					}
				});

				holder.rlt_play_recording.setOnLongClickListener(new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						isActionMode = true;
						return false;
					}
				});

				holder.rlt_play_recording.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (isActionMode)
							RecordingFragment.list_recordings.setItemChecked(holder.position, true);
						else
						{
							// The analytics hit is sent before the player starts, once per play
							// tap.
							Tracker t = ((GoogleAnalyticsImplementation) parentActivity.getApplication())
									.getTracker(GoogleAnalyticsImplementation.TrackerName.APP_TRACKER);

							t.send(new HitBuilders.EventBuilder()
									.setCategory(ctx.getResources().getString(R.string.track_playing))
									.setAction(ctx.getResources().getString(R.string.recording_is_played)).build());
							
							ads_counter++;
							
							Intent intent = new Intent(ctx, PlayRecording.class);
							// Needed because ctx may not be an Activity, and starting an activity
							// from a non-Activity context requires a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// All extras come from the row's TextViews, so the date is the
							// locale-formatted display string, not the stored Date.
							intent.putExtra("filepath", holder.file_path.getText().toString());
							intent.putExtra("recordingname", holder.title.getText().toString());
							intent.putExtra("recordingdate", holder.date.getText().toString());
							intent.putExtra("recordingcategory", holder.category.getText().toString());
							intent.putExtra("recordingduration", holder.duration.getText().toString());

							intent.putExtra("counter", ads_counter);
							
							ctx.startActivity(intent);
							
							if(ads_counter>3)
								ads_counter = 0;
						}
					}
				});

				holder.img_stop.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Only swaps the two icons; it does not reach the player.
						holder.img_stop.setVisibility(View.GONE);
						holder.img_play.setVisibility(View.VISIBLE);
					}
				});
			}

			vi.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) vi.getTag();
		}

		if (data.size() <= 0)
		{
			holder.title.setText("No Recording");
		}
		else
		{
			recording_values = null;
			// Holds the bean of the most recently bound row. The OK handler and editTitle take the
			// bean of their own row instead.
			recording_values = data.get(position);
			// Rebinding updates the position stored on a recycled holder, so its listeners act on
			// the row it currently shows.
			holder.position = position;

			// Setting all values in listview
			holder.id.setText(String.valueOf(recording_values.getId()));
			holder.title.setText(recording_values.getTitle());

			// Short date-time style for the default locale, so the shown text depends on the
			// device's language settings.
			DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
					Locale.getDefault());

			String formattedDate = dateFormat.format(recording_values.getDate());

			holder.date.setText(formattedDate);
			holder.duration.setText(recording_values.getDuration());
			holder.file_path.setText(recording_values.getFile_path());

			// A category id of 0 marks a recording with no category, shown with the default
			// category label.
			if (recording_values.getCategory_id() == 0)
				holder.category.setText(ctx.getResources().getString(R.string.default_category));
			else
				holder.category.setText(recording_values.getCategory_name());
		}

		return vi;
	}

	private class ViewHolder
	{
		private TextView id, title, date, duration, category, file_path;
		private RelativeLayout rlt_play_recording;
		private ImageView img_play, img_stop;
		private LinearLayout lin_list_items;
		/**
		 * Position in the current data list, which is the filtered subset while a search is
		 * active.
		 */
		private int position;
	}

	/**
	 * Builds and shows the edit dialog for one row. Only one editor, title or category, is open at
	 * a time: opening one commits the other first. Tapping the dialog body commits whichever is
	 * open. OK applies the picked category, then closes the dialog.
	 */
	private void manageCategories(final ViewHolder holder, final int position)
	{
		final Views dialog_views = new Views();

		dialog_views.dialog = new AlertDialog.Builder(parentActivity, AlertDialog.THEME_HOLO_LIGHT);

		final View view = inflater.inflate(R.layout.dialog_categories, null, false);

		dialog_views.dialog.setTitle(ctx.getResources().getString(R.string.dialog_header));
		dialog_views.dialog.setView(view);

		// Created before the listeners are attached and shown only at the end, once every view is
		// wired.
		final AlertDialog alertDialog = dialog_views.dialog.create();

		dialog_views.initializeViews(view);

		// Starts from the row's current title text, not from the bean.
		dialog_views.txt_user_defined_title.setText(holder.title.getText().toString());

		dialog_views.img_add_title.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saving previously category if the edit text views are visible.
				if (dialog_views.edt_category.getVisibility() == View.VISIBLE)
					editCategory(dialog_views);

				dialog_views.img_add_title.setVisibility(View.GONE);
				dialog_views.txt_user_defined_title.setVisibility(View.GONE);
				dialog_views.edt_title.setVisibility(View.VISIBLE);
				dialog_views.edt_title.setText(dialog_views.txt_user_defined_title.getText().toString());

				dialog_views.edt_title.requestFocus();

				action_keyboard.showSoftInput(dialog_views.edt_title, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Any editor action, including Enter, commits the title. Returning false leaves the
		// default action handling in place.
		dialog_views.edt_title.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				editTitle(holder, dialog_views, position);
				return false;
			}
		});

		// adding default value to bean list
		final CategoriesBean default_val = new CategoriesBean();
		default_val.setCategory_name(ctx.getResources().getString(R.string.default_category));

		// On an empty table a default category is inserted into both the list and the database, so
		// the list is never empty when the dialog first shows.
		bean_category_list = db.getAllCategories(current_sort_order_categories);

		// if bean list has no data then add default val to the list.
		if (bean_category_list.size() == 0)
		{
			bean_category_list.add(0, default_val);
			db.addCategory(default_val);
		}

		if (bean_category_list.size() != 0)
		{
			cat_adaptor = new CategoriesAdaptor(parentActivity, bean_category_list);
			dialog_views.list_categories.setAdapter(cat_adaptor);
		}

		dialog_views.img_add_category.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saving previously title if the edit text view is visible.
				if (dialog_views.edt_title.getVisibility() == View.VISIBLE)
					editTitle(holder, dialog_views, position);

				dialog_views.img_add_category.setVisibility(View.GONE);
				dialog_views.txt_user_defined_category.setVisibility(View.GONE);
				dialog_views.edt_category.setVisibility(View.VISIBLE);
				dialog_views.edt_category.requestFocus();
				// Cleared each time so a new category name starts empty.
				dialog_views.edt_category.setText("");

				action_keyboard.showSoftInput(dialog_views.edt_category, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		dialog_views.edt_category.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The analytics event is sent after the category is saved.
				editCategory(dialog_views);

				Tracker t = ((GoogleAnalyticsImplementation) parentActivity.getApplication())
						.getTracker(GoogleAnalyticsImplementation.TrackerName.APP_TRACKER);

				t.send(new HitBuilders.EventBuilder().setCategory("track category list")
						.setAction("new category added").setLabel("category").build());

				return false;
			}
		});

		dialog_views.list_categories.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// Kept until OK is pressed, then reset to null so the next dialog starts with no
				// selection. A rename reloads the adapter's list, so the list is read again in the
				// same order.
				bean_category_list = db.getAllCategories(current_sort_order_categories);
				selected_category = bean_category_list.get(pos);
			}
		});

		// Tapping outside the editors commits the open one, title taking precedence.
		dialog_views.dialog_main.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog_views.edt_title.getVisibility() == View.VISIBLE)
				{
					editTitle(holder, dialog_views, position);
				}
				else if (dialog_views.edt_category.getVisibility() == View.VISIBLE)
				{
					editCategory(dialog_views);
				}
			}
		});

		dialog_views.txt_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a picked category, OK only closes the dialog.
				if (selected_category != null)
				{
					long cat_id = selected_category.getId();

					// The recording's database id comes from the hidden TextView bound in getView.
					CharSequence id_hidden = holder.id.getText();
					recording_values = data.get(position);
					recording_values.setId(Long.parseLong(id_hidden.toString()));

					// setting all other values same as the
					// original values
					holder.title.setVisibility(View.VISIBLE);
					// Title, duration and date are copied from the row's text so the bean matches
					// what is displayed.
					recording_values.setTitle(holder.title.getText().toString());

					recording_values.setCategory_id(cat_id);
					recording_values.setCategory_name(selected_category.getCategory_name());
					recording_values.setDuration(holder.duration.getText().toString());

					try
					{
						recording_values.setDate(date_formatted.parse(holder.date.getText().toString()));
					}
					catch (ParseException e)
					{
					}

					holder.category.setText(recording_values.getCategory_name());

					// Updating category id in database
					db.updateRecording(String.valueOf(cat_id), DatabaseTapeIt.FK_CATEGORY_ID, id_hidden.toString());

					try
					{
						// Updating category names in metadata

						AudioFile af = AudioFileIO.read(new File(holder.file_path.getText().toString()));

						Mp4Tag tag = (Mp4Tag) af.getTag();

						tag.setField(Mp4FieldKey.ALBUM, recording_values.getCategory_name());

						AudioFileIO.write(af);
					}
					catch (Exception e)
					{
						Log.e("Rec-Entry", "Error in updating metadata.");
						e.printStackTrace();
					}

					// Reload in the current sort order; clearing filteredData makes the next
					// search start from this list.
					data = db.getSortedRecording(current_sort_col, current_sort_order, false);
					filteredData = null;

					notifyDataSetChanged();
				}

				// Runs on every OK press and clears the pick so the next dialog starts with none.
				alertDialog.cancel();
				selected_category = null;
			}
		});

		alertDialog.show();
	}

	/**
	 * Writes the edited title to the bean, the row, the database and the file's MP4 TITLE tag,
	 * then reloads data and switches the dialog back to display mode. The adapter is not notified
	 * here, so only this row's title changes on screen right away.
	 */
	private void editTitle(ViewHolder holder, Views dialog_views, int position)
	{
		// update editted title in original variable
		CharSequence id_hidden = holder.id.getText();
		String user_edited_title = dialog_views.edt_title.getText().toString();

		// Position indexes the current data list, so during a search it points into the filtered
		// subset.
		recording_values = data.get(position);
		recording_values.setId(Long.parseLong(id_hidden.toString()));

		// setting all other values same as the
		// original values
		holder.title.setVisibility(View.VISIBLE);
		recording_values.setTitle(user_edited_title);

		recording_values.setDuration(holder.duration.getText().toString());

		try
		{
			recording_values.setDate(date_formatted.parse(holder.date.getText().toString()));
		}
		catch (ParseException e)
		{
		}

		holder.title.setText(recording_values.getTitle());

		// The database is updated before the file tag, so a tag failure still leaves the new title
		// stored.
		db.updateRecording(user_edited_title, DatabaseTapeIt.TITLE, id_hidden.toString());

		try
		{
			// Updating title in metadata

			AudioFile af = AudioFileIO.read(new File(holder.file_path.getText().toString()));

			Mp4Tag tag = (Mp4Tag) af.getTag();

			tag.setField(Mp4FieldKey.TITLE, user_edited_title);

			AudioFileIO.write(af);
		}
		catch (Exception e)
		{
			Log.e("Rec-Entry", "Error in updating metadata.");
			e.printStackTrace();
		}

		// update the ArrayList
		data.set(position, recording_values);
		// Hides the keyboard using the editor's window token while the editor is still visible.
		action_keyboard.hideSoftInputFromWindow(dialog_views.edt_title.getWindowToken(), 0);

		data = db.getSortedRecording(current_sort_col, current_sort_order, false);
		filteredData = null;

		dialog_views.img_add_title.setVisibility(View.VISIBLE);
		dialog_views.txt_user_defined_title.setVisibility(View.VISIBLE);

		// The displayed title is copied from the editor so reopening it shows the latest text.
		dialog_views.txt_user_defined_title.setText(dialog_views.edt_title.getText().toString());
		dialog_views.edt_title.setVisibility(View.GONE);
	}

	/**
	 * Inserts the typed name as a new category, reloads the category list so it appears in sorted
	 * position, and puts a fresh adapter on the dialog's list. It then closes the editor and
	 * keyboard.
	 */
	private void editCategory(Views dialog_views)
	{
		String cat_value = dialog_views.edt_category.getText().toString();

		CategoriesBean new_category = new CategoriesBean();
		new_category.setCategory_name(cat_value);
		// The id returned by the database insert is stored on the bean.
		long id = db.addCategory(new_category);
		new_category.setId(id);

		bean_category_list.add(new_category);
		
		bean_category_list = db.getAllCategories(current_sort_order_categories);
		
		// A new adapter is set, so rows picked afterward map to the reloaded list.
		cat_adaptor = new CategoriesAdaptor(ctx, bean_category_list);
		dialog_views.list_categories.setAdapter(cat_adaptor);

		dialog_views.img_add_category.setVisibility(View.VISIBLE);
		dialog_views.txt_user_defined_category.setVisibility(View.VISIBLE);
		dialog_views.edt_category.clearFocus();
		dialog_views.edt_category.setVisibility(View.GONE);

		action_keyboard.hideSoftInputFromWindow(dialog_views.edt_category.getWindowToken(), 0);
	}

	/**
	 * Each call returns a new Filter, but all of them share the adapter's data and filteredData
	 * fields.
	 */
	@Override
	public Filter getFilter()
	{
		return new Filter()
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults oReturn = new FilterResults();
				ArrayList<RecordingBean> results = new ArrayList<RecordingBean>();
				// Captured from data on the first filter call after data is loaded. Later searches
				// run against that list until an edit reloads data.
				if (filteredData == null)
					filteredData = data;
				// With a null constraint no values are set, so publishResults receives null.
				if (constraint != null)
				{
					if (filteredData != null && filteredData.size() > 0)
					{
						for (final RecordingBean recording : filteredData)
						{
							// Case-insensitive substring match on the title; for example "eet"
							// matches "Meeting", while titles without that sequence are dropped.
							if (recording.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()))
								results.add(recording);
						}
					}
					oReturn.values = results;
				}
				return oReturn;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// The matches replace data, while filteredData still holds the full list for the
				// next search.
				data = (ArrayList<RecordingBean>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
