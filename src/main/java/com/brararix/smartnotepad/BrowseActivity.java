/*
 * Lists notes from the app database in a ListView; each row shows a title, a type icon, a date or
 * time, and a colored edge chosen by the note's category position. onResume rebuilds the
 * category-to-position map and the note cursor every time, so preferences for date format, clock
 * style, time column and sort take effect on return. Taps and the context menu go through
 * openNote, which sends locked notes to AuthActivity unless the session is already authenticated.
 * The new-note button opens a type picker and counts clicks in preferences to time an interstitial
 * ad. Back asks before finishing.
 */
package com.brararix.smartnotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.brararix.smartnotepad.model.Category;
import com.brararix.smartnotepad.model.Note;
import com.brararix.smartnotepad.note.BasicActivity;
import com.brararix.smartnotepad.note.ChecklistActivity;
import com.brararix.smartnotepad.note.SnapshotActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BrowseActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int			DIALOG_NEW			= 1;
	private static final int			DIALOG_SORT			= 2;
	/**
	 * These formatters are shared across instances, and their patterns come from preferences in
	 * each onResume before any row is bound.
	 */
	private static final SimpleDateFormat	dateSdf				= new SimpleDateFormat();
	private static final SimpleDateFormat	timeSdf				= new SimpleDateFormat();
	/**
	 * cal is reused by every row bind to turn epoch milliseconds into a Date. today is captured
	 * once, when the activity object is built.
	 */
	private final Calendar				cal					= Calendar.getInstance();
	private final Date					today				= new Date();
	private SimpleCursorAdapter			adapter;
	private ListView noteList;
	private TextView					emptyView;
	private Resources					res;
	static BrowseActivity instance;
	Cursor c;
	Cursor gc;
	private SQLiteDatabase db;
	private InterstitialAd mInterstitial;
	/**
	 * Maps a category _id to its zero-based position in Category.list order, and getEdgeColor uses
	 * that position to index the edge color array.
	 */
	private Map<Long, Integer>			categoryMap			= new HashMap<Long, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_browse);
		findViews();
		db = SmartPad.db;
		res = getResources();
		noteList.setOnItemClickListener(this);
		noteList.setEmptyView(emptyView);
		registerForContextMenu(noteList);
		mInterstitial = new InterstitialAd(this);
		mInterstitial.setAdUnitId(getResources().getString(
				R.string.admob_publisher_interstitial_id));
		mInterstitial.setAdListener(new AdListener() {
			public void onAdClosed() {
				requestNewInterstitial();
			}

		});
		requestNewInterstitial();
	}
	public static BrowseActivity getInstance(){
		return instance;

}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("On Resume", " called");
		
         
		// Re-applied on each resume, so format preferences changed elsewhere show without a
		// restart. The 24-hour setting gives " HH:mm", otherwise " h:mm a".
		dateSdf.applyPattern(SmartPad.getDateFormat());
		timeSdf.applyPattern(SmartPad.is24Hours() ? " HH:mm" : " h:mm a");
		categoryMap.clear();
		// Detaches the previous adapter and lets changeCursor(null) close its cursor before a new
		// one is made. stopManagingCursor comes first so the activity no longer tracks the cursor
		// that is about to be closed.
		if (adapter != null) {
			noteList.setAdapter(null);
			stopManagingCursor(adapter.getCursor());
			adapter.changeCursor(null);
			adapter.notifyDataSetChanged();		
			}
		
		// Walks the categories in list order, so the first row maps to 0, the second to 1, and so
		// on. The cursor is closed right after, because only the map is needed afterwards.
		gc = Category.list(db);
		int count = gc.getCount();
		int id_idx = gc.getColumnIndex("_id");
		for (int i = 0; i<count; i++){
			gc.moveToNext();
			categoryMap.put(gc.getLong(id_idx), i);
		}
		stopManagingCursor(gc);
		gc.close();
		// Lists all notes with no filter, ordered by the ORDER BY that getOrderBy builds from the
		// default sort. The cursor is managed so the activity handles it along with its own
		// lifecycle.
		c = Note.list(db, null, getOrderBy(SmartPad.getDefaultSort()));
		startManagingCursor(c);

		// The four columns bind in order to the title text, type icon, date text and edge view.
		// Time option 0 shows modified_time, and any other value shows created_time.
		adapter = new SimpleCursorAdapter(this, R.layout.row_note, c, new String[] {
				"title", "type",
				(SmartPad.getTimeOption() == 0		? "modified_time"
															: "created_time"),
				"category_id" }, new int[] { android.R.id.text1, R.id.icon,
				android.R.id.text2, R.id.edge });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Returning true means the binder has set the view itself. Returning false lets
			// SimpleCursorAdapter apply its default text binding, which is how a non-empty title
			// gets shown.
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				switch (view.getId()) {
				case android.R.id.text1: {
					String title = cursor.getString(columnIndex);
					if (TextUtils.isEmpty(title)){
						((TextView) view).setText(getString(R.string.dummy_title));
						return true;
					}
					break;
				}
				case android.R.id.text2: {
					Date date;
					cal.setTimeInMillis(cursor.getLong(columnIndex));
					date = cal.getTime();
					// Compares day of month, month and year with today. A note from the same day
					// shows only its time, such as " 14:05"; any other note shows the date pattern
					// alone.
					if (date.getDate() == today.getDate()
							&& date.getMonth() == today.getMonth()
							&& date.getYear() == today.getYear()){
						((TextView) view).setText(timeSdf.format(date));
					}
					else{
						((TextView) view).setText(dateSdf.format(date));
					}
					return true;
				}
				case R.id.icon: {
					String type = cursor.getString(columnIndex);
					// Any type other than the three listed leaves resId at 0, and that 0 is passed
					// to setImageResource.
					int resId = 0;
					if ("basic".equals(type)){
						resId = R.drawable.document;
					}
					else if ("checklist".equals(type)){
						resId = R.drawable.checklist;
					}
					else if ("snapshot".equals(type)){
						resId = R.drawable.pictures;
					}
					((ImageView) view).setImageResource(resId);
					return true;
				}
				case R.id.edge: {
					long id = cursor.getLong(columnIndex);
					view.setBackgroundColor(getEdgeColor(id));
					return true;
				}
				}
				return false;
			}

			

			private int getEdgeColor(long id) {
				// Categories missing from the map fall back to position 0. Positions past the end
				// of the array wrap around: with 7 colors, position 9 gives index 9 % 7 = 2.
				Integer i = categoryMap.get(id);
				if (i == null){
					i = 0;
				}
				String[] colors = res.getStringArray(R.array.edge_clr_arr);
				if (i < colors.length){
					return Color.parseColor(colors[i]);
				}
				else{
					return Color.parseColor(colors[i % colors.length]);
				}
			}
		});
		noteList.setAdapter(adapter);
	}

	
	private void findViews() {
		noteList = (ListView) findViewById(R.id.note_list);
		emptyView = (TextView) findViewById(android.R.id.empty);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SORT:
			return new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.sortby))
					.setItems(R.array.sort_options_arr, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// Saves the chosen index as a string under defaultSort, then replaces
							// the list's cursor with one sorted the same way. The old cursor is
							// unmanaged first, and changeCursor then closes it.
							SmartPad.sp
									.edit()
									.putString("defaultSort", String.valueOf(which))
									.apply();
							SimpleCursorAdapter adapter = (SimpleCursorAdapter) noteList.getAdapter();
							stopManagingCursor(adapter.getCursor());
							Cursor c = Note.list(db, null, getOrderBy(which));
							startManagingCursor(c);
							adapter.changeCursor(c);
						}
					}).create();
		case DIALOG_NEW:
			// Positions 0 to 2 of new_note_arr get the basic, checklist and snapshot icons, in the
			// same order the click handler below maps positions to activities.
			ArrayAdapter<String> category_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					res.getStringArray(R.array.new_note_arr)) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view.findViewById(android.R.id.text1);
					text1.setTextColor(Color.BLACK);
					switch (position) {
					case 0:
						text1.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.document, 0, 0, 0);
						break;
					case 1:
						text1.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.checklist, 0, 0, 0);
						break;
					case 2:
						text1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pictures,
								0, 0, 0);
						break;

					}
					text1.setCompoundDrawablePadding(10);
					return view;
				}
			};
			return new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.chooseoption))
					.setAdapter(category_adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 0 - basic
							// 1 - Checklist
							// 2 - Snapshot
							Intent cintent = new Intent();
							// Any other position leaves the intent with no target class.
							switch (which) {
							case 0:
								cintent.setClass(BrowseActivity.this, BasicActivity.class);
								break;
							case 1:
								cintent.setClass(BrowseActivity.this,
										ChecklistActivity.class);
								break;
							case 2:
								cintent.setClass(BrowseActivity.this,
										SnapshotActivity.class);
								break;
							}
							startActivity(cintent);
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.note_list) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.contextmenu_browse, menu);
			menu.setHeaderTitle(getResources().getString(R.string.chooseoption));
			menu.setHeaderIcon(R.drawable.ic_dialog_menu_generic);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the _id of the long-pressed row, taken from the cursor's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_edit:
			openNote(info.id, BrowseActivity.this);
			break;
		case R.id.menu_delete:
			// Deletes the note from the database, then requeries the current cursor so the row
			// disappears without rebuilding the adapter.
			new Note(info.id).delete(db);
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) noteList.getAdapter();

			adapter.getCursor().requery();

			adapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_btn:
			// showDialog runs first, so the picker opens whatever the ad state is.
			showDialog(DIALOG_NEW);
			SharedPreferences sp = getSharedPreferences("Interstit",0);
		// The counter starts at 1 when absent. Clicks one to four read 1, 2, 3, 4 and store 2 to
		// 5. The fifth click reads 5, resets the counter to 1 and shows the ad only if one has
		// finished loading; an unloaded ad is skipped until the next cycle.
		int count_inter = sp.getInt("counter",1);
		// Show the interstitial on every fifth new-note click
		if(count_inter == 5){
			sp.edit().putInt("counter",1).apply();
			
			if (mInterstitial.isLoaded()) {
				mInterstitial.show();
			} 
		}
		else{
			sp.edit().putInt("counter",count_inter+1).apply();
		}
			break;
		case R.id.sort_btn:
			showDialog(DIALOG_SORT);
			break;
		}
	}

	
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		openNote(id, this);
	}

	/**
	 * Static and takes any Context. It loads the note from SmartPad.db itself and picks the editor
	 * activity by the note's type.
	 */
	static void openNote(long id, Context context) {
		Note note = new Note(id);
		note.load(SmartPad.db);

		String type = note.getType();
		Class<?> noteClass = null;
		if ("basic".equals(type)){
			noteClass = BasicActivity.class;
		}
		else if ("checklist".equals(type)){
			noteClass = ChecklistActivity.class;
		}
		else if ("snapshot".equals(type)){
			noteClass = SnapshotActivity.class;
		}

		// A note counts as locked if it or its category is locked. The category is loaded only
		// when the note itself is not locked.
		boolean locked = note.isLocked();
		if (!locked){
			Category category = new Category(note.getCategoryId());
			category.load(SmartPad.db);
			locked = category.isLocked();
		}

		Intent intent = new Intent();
		// A locked note without an authenticated session goes to AuthActivity, which carries the
		// editor class in the "class" extra. _id is added in both cases.
		if (locked && !SmartPad.isAuth()){
			intent.setClass(context, AuthActivity.class);
			intent.putExtra("class", noteClass);
		}
		else{	
			intent.setClass(context, noteClass);
		}
		intent.putExtra("_id", id);
		context.startActivity(intent);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("Restarted", " ");
		// Reattaches the cursor held in c. Unlike changeCursor, swapCursor does not close the
		// cursor it replaces.
		if(adapter != null)
		adapter.swapCursor(c);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back is consumed and replaced by an exit confirmation. The menu key returns false
	    // without calling super, so it is reported as unhandled.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	
	    	showAlertMessage(BrowseActivity.this,R.drawable.ic_launcher, getResources().getString(R.string.exitapp), getResources().getString(R.string.exitapp1));
	        return  true;
	        
	    }
	    else if(keyCode == KeyEvent.KEYCODE_MENU ){
	    	
	    	Log.e("KeycodeMenu", "clicked");
	    	return false;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
	private void showAlertMessage(Context context, int icon, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(icon);
		// The dialog is not cancelable, so it closes only through its buttons. The negative
		// button, labelled with exitappyes, finishes the activity; the positive one, labelled with
		// exitappno, just dismisses the dialog.
		builder.setMessage(message).setCancelable(false)
				.setIcon(R.drawable.ic_launcher)

				.setNegativeButton(getResources().getString(R.string.exitappyes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						 
						 finish();
					}
				}).setPositiveButton(getResources().getString(R.string.exitappno), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.setTitle(title);

		alert.show();
	}
	/**
	 * Called at creation and after each ad is closed, so a fresh ad is loading in time for the
	 * next fifth click.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		mInterstitial.loadAd(adRequest);
	}

	/**
	 * Index 0 sorts newest modified first, 1 sorts by title ignoring case, and 2 sorts oldest
	 * created first. Any other index returns null.
	 */
	private String getOrderBy(int order_index) {
		String orderBy = null;
		switch (order_index) {
		case 0:
			orderBy = "modified_time DESC";
			break;
		case 1:
			orderBy = "title COLLATE NOCASE ASC";
			break;
		case 2:
			orderBy = "created_time ASC";
			break;
		}
		return orderBy;
	}
}
