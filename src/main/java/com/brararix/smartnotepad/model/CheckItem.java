package com.brararix.smartnotepad.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A row of a checklist note; status is stored as 1 (ticked) or 0.
 */
public class CheckItem {
	static final String TABLE = "checkitems";

	private long id;
	private long noteId;
	private String name;
	private boolean status;

	public CheckItem() {
	}

	public CheckItem(long id) {
		this.id = id;
	}

	/** The items of one note in the order they were added. */
	public static Cursor list(SQLiteDatabase db, String noteId) {
		return db.query(TABLE, null, "note_id = ?", new String[] { noteId }, null, null, "_id ASC");
	}

	/** Inserts a new item (id <= 0) or updates this one; returns the id. */
	public long persist(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("note_id", noteId);
		values.put("name", name);
		values.put("status", status ? 1 : 0);
		if (id > 0) {
			db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			id = db.insert(TABLE, null, values);
		}
		return id;
	}

	public void delete(SQLiteDatabase db) {
		db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNoteId() {
		return noteId;
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
