/*
 * Lists saved DVR hosts, keeps them in a SQLite table named dvr, and sends the user to the edit,
 * menu and live-view screens. The hosts list is shared with DvrHostAdapter, so each change to it
 * is followed by notifyDataSetChanged. A long press records the touched row in selectedIndex, and
 * the context menu then reads it to find its host; a single tap opens live view for the tapped row
 * directly. Edit and add screens are started for a result, and onActivityResult writes the
 * returned host to the table before updating the list. The database is opened in onCreate and
 * closed on Back or Exit.
 */
package kr.co.quadania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class DvrClient extends Activity implements GestureDetector.OnGestureListener{
	DvrDbHelper dbHelper;
	/**
	 * The same list instance is handed to the adapter in onCreate, so it is changed in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	ArrayList hosts = null;
	DvrHostAdapter adapter;
	GestureDetector gestureDetector;
	private ListView listView;

	/**
	 * Position of the long-pressed row, or -1 for none. pointToPosition also returns -1 off any
	 * row, and getItemAtPosition yields null for -1, which the context-menu code checks.
	 */
	int selectedIndex = -1;
	SQLiteDatabase database = null;
	boolean editMode = false;

	/**
	 * Appends every row of dvr, ordered by dvrID, to hosts without clearing it first, so callers
	 * clear the list beforehand to avoid duplicates. Column indices are resolved once before the
	 * loop, and an empty table adds nothing.
	 */
	private void loadHosts() {
		String[] columns = { "dvrID", "name", "address", "port", "id", "pass", "email", "phone" };
		Cursor cursor = database.query("dvr", columns, null, null, null, null, "dvrID");

		int dvrID = cursor.getColumnIndex("dvrID");
		int name = cursor.getColumnIndex("name");
		int address = cursor.getColumnIndex("address");
		int port = cursor.getColumnIndex("port");
		int id = cursor.getColumnIndex("id");
		int pass = cursor.getColumnIndex("pass");
		int email = cursor.getColumnIndex("email");
		int phone = cursor.getColumnIndex("phone");
		while (cursor.moveToNext()) {
			DvrHost dvr = new DvrHost();
			dvr.dvrId = cursor.getInt(dvrID);
			dvr.name = cursor.getString(name);
			dvr.address = cursor.getString(address);
			dvr.port = cursor.getInt(port);
			dvr.loginId = cursor.getString(id);
			dvr.password = cursor.getString(pass);
			dvr.email = cursor.getString(email);
			dvr.phone = cursor.getString(phone);
			System.out.println("SQLiteDatabase.initDatabase2222");
			hosts.add(dvr);
		}
		cursor.close();
	}

	private void insertHost(DvrHost host) {
		// Each write method runs one statement in a transaction; if execSQL throws,
		// setTransactionSuccessful is skipped, endTransaction rolls the change back and the
		// exception goes no further.
		database.beginTransaction();
		try {
			final DvrHost item = new DvrHost(host);
			
			// dvrID is not in the column list, so the new row's id exists only in the table;
			// onActivityResult reloads the whole list to pick it up.
			database.execSQL("insert into dvr(name,address,port,id,pass,email,phone)values(?,?,?,?,?,?,?);",
				     new Object[] { item.name, item.address, item.port,
				     item.loginId, item.password, item.email, item.phone });
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	private void updateHost(DvrHost host) {
		database.beginTransaction();
		try {
			final DvrHost item = new DvrHost(host);
			// dvrID binds last, to the WHERE clause, so the row changed is the one whose id the
			// edit screen returned.
			database.execSQL("UPDATE dvr SET name=?, address=?, port=?, id=?, pass=?,"
					+ " email=?, phone=? WHERE dvrID=?;",
					new Object[] { item.name, item.address, item.port, item.loginId,
					item.password, item.email, item.phone, item.dvrId });
			System.out.println("UPDATE dvr SET name='" + item.name + "', address='" + item.address
					+ "', port=" + item.port + ", id='" + item.loginId + "', pass='****',"
					+ " email='" + item.email + "', phone='" + item.phone + "' WHERE dvrID=" + item.dvrId
					+ ";");
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	final void deleteHost(DvrHost host) {
		database.beginTransaction();
		try {
			final DvrHost item = new DvrHost(host);
			database.execSQL("DELETE FROM dvr WHERE dvrID=" + item.dvrId + ";");
			database.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			database.endTransaction();
		}
	}

	void openAddHost() {
		// Clears any long-press selection before leaving the list.
		selectedIndex = -1;
		adapter.notifyDataSetChanged();

		Intent i = new Intent(getBaseContext(), DvrEdit.class);
		// With three hosts this passes 3, the position the new host would take when appended.
		i.putExtra("selIndex", hosts.size());		// array index;
		startActivityForResult(i, 0);
	}

	void openEditHost(DvrHost host) {
		System.out.println("edit this : " + selectedIndex);
		Intent i = new Intent(getBaseContext(), DvrEdit.class);
		// selectedIndex is copied into the Intent here, before the reset below, so the edit screen
		// can return the right position to onActivityResult.
		i.putExtra("selIndex", selectedIndex);			// array index;
		i.putExtra("dvrHost", host);
		startActivityForResult(i, 1);

		selectedIndex = -1;
		adapter.notifyDataSetChanged();
	}

	void confirmDelete(DvrHost host) {
		System.out.println("delete this : " + selectedIndex);
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getString(R.string.str_dvrclient_dvr_list))
		.setMessage(getString(R.string.str_dvrclient_dvr_delete_question))
		.setPositiveButton(getString(R.string.str_dvrclient_yes), new DeleteConfirmListener(this, host))
		.setNegativeButton(getString(R.string.str_dvrclient_no), null).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled child screens change nothing. Results for request code 2, from live view,
		// match neither branch below and are ignored.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == 1) {
			final DvrHost host = data.getParcelableExtra("dvrHost");
			// The row is updated in the table and then replaced in the list at the position the
			// edit screen was given, so no reload is needed.
			final int pos = data.getIntExtra("selIndex", hosts.size());
			updateHost(host);
			hosts.set(pos, host);
			adapter.notifyDataSetChanged();
		} else if (requestCode == 0){
			DvrHost host = data.getParcelableExtra("dvrHost");
			insertHost(host);
			// Clear first, because loadHosts only appends.
			hosts.clear();
			loadHosts();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// selectedIndex was set by onLongPress before the menu opened; for -1 getItemAtPosition
		// returns null and the item is reported as not handled.
		final DvrHost host = (DvrHost) listView.getItemAtPosition(selectedIndex);
		if (host == null) {
			return false;
		}

		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.dvr_del:
			confirmDelete(host);
			break;
		case R.id.dvr_edit:
			openEditHost(host);
			break;
		case R.id.dvr_menu:
			// The menu screen is started without a result, so nothing here changes when it closes.
			Intent i = new Intent(getBaseContext(), DvrMenu.class);
			i.putExtra("dvrHost", host);
			startActivity(i);
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
     // PORTRAIT ONLY
     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);
        
        final Button toggle = (Button) findViewById(R.id.btnEditDvr);
		toggle.setOnClickListener(new EditToggleClickListener(this, toggle));
		final Button addButton = (Button) findViewById(R.id.btnAddDvr);
		addButton.setOnClickListener(new AddHostClickListener(this));
		
        // display logo screen
		startActivity(new Intent(this, SplashActivity.class));
        
        listView = (ListView) findViewById(android.R.id.list);
        registerForContextMenu(listView);
        // This activity is its own gesture listener, so detected gestures arrive at onLongPress
        // and onSingleTapUp, which drive selection and opening.
        gestureDetector = new GestureDetector(this );
        
        hosts = new ArrayList();
        adapter = new DvrHostAdapter(this, this, R.layout.row, hosts);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.listLineColor)));
        listView.setDividerHeight(1);
        listView.setOnTouchListener(new ListTouchListener(this   ));
        
        // initialize DB
        dbHelper = new DvrDbHelper(this, this );
        // getWritableDatabase opens the database through DvrDbHelper; the handle stays open until
        // Back or Exit closes it.
        database = dbHelper.getWritableDatabase();        
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Menu items are inflated only when a long press landed on a row; otherwise nothing is
		// added.
		final DvrHost dvrHost = (DvrHost) listView.getItemAtPosition(selectedIndex);
		if (dvrHost != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_dvr, menu);
			menu.setHeaderTitle(dvrHost.getName());
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * onFling and onScroll report those gestures as consumed without acting on them.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event acts; auto-repeats from a held key fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (database != null) {
				database.close();
			}
			super.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e) {
    	final int x = (int) e.getX();
    	final int y = (int) e.getY();
    	// A press between or below rows gives -1, which clears the selection.
    	selectedIndex = listView.pointToPosition(x, y);
    	adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.exit:
			database.close();
			// Setting the handle to null lets onKeyDown's null check skip a second close.
			database = null;
			super.finish();
			break;
		case R.id.info:
	    	// prepare custom view
	    	LayoutInflater inflater = getLayoutInflater();
	        View layout = inflater.inflate(R.layout.info_dialog,
	                                       null);

	        // create dialog and show it
	    	new AlertDialog.Builder(this)
                            .setIcon(R.drawable.icon)
                            .setTitle(getString( R.string.app_name ))
                            .setPositiveButton(getString(R.string.str_dvrclient_ok), null)
                            .setView(layout)
                            .show();
			break;
		case R.id.dvr_add:
			openAddHost();
			break;
		default:
			handled= false;
			break;
		}

		return handled;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Any long-press selection is cleared first, then live view opens for the row under the
		// finger, if there is one, with request code 2.
		selectedIndex = -1;
		adapter.notifyDataSetChanged();

		final int x = (int) e.getX();
		final int y = (int) e.getY();
		int index = listView.pointToPosition(x, y);
		final DvrHost host = (DvrHost) listView.getItemAtPosition(index);
		if (host != null) {
			Intent intent = new Intent(getBaseContext(), DvrLiveView.class);
			intent.putExtra("dvrHost", host);
			startActivityForResult(intent, 2);
		}
		return false;
	}
}
