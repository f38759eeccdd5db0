package com.brararix.smartnotepad.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A picture of a snapshot note; uri is the stored file's path (or a content URI).
 */
public class Attachment {
	static final String TABLE = "attachments";

	private long id;
	private long noteId;
	private String name;
	private String uri;

	public Attachment() {
	}

	public Attachment(long id) {
		this.id = id;
	}

	/** The attachments of one note in the order they were added. */
	public static Cursor list(SQLiteDatabase db, String noteId) {
		return db.query(TABLE, null, "note_id = ?", new String[] { noteId }, null, null, "_id ASC");
	}

	public void load(SQLiteDatabase db) {
		Cursor c = db.query(TABLE, null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (c.moveToFirst()) {
			noteId = c.getLong(c.getColumnIndexOrThrow("note_id"));
			name = c.getString(c.getColumnIndexOrThrow("name"));
			uri = c.getString(c.getColumnIndexOrThrow("uri"));
		}
		c.close();
	}

	/** Inserts a new attachment (id <= 0) or updates this one; returns the id. */
	public long persist(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("note_id", noteId);
		values.put("name", name);
		values.put("uri", uri);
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

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
