package com.brararix.smartnotepad.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the notes table. type is "basic", "checklist" or "snapshot"; times are epoch millis.
 */
public class Note {
	static final String TABLE = "notes";

	private long id;
	private String title;
	private String content;
	private String type;
	private long categoryId;
	private long createdTime;
	private long modifiedTime;

	public Note() {
	}

	public Note(long id) {
		this.id = id;
	}

	/** All notes, or those of one category when categoryId is not null, in orderBy order. */
	public static Cursor list(SQLiteDatabase db, String categoryId, String orderBy) {
		if (categoryId == null) {
			return db.query(TABLE, null, null, null, null, null, orderBy);
		}
		return db.query(TABLE, null, "category_id = ?", new String[] { categoryId }, null, null, orderBy);
	}

	/** Notes whose title or content contains query, newest change first. */
	public static Cursor search(SQLiteDatabase db, String query) {
		String like = "%" + query + "%";
		return db.query(TABLE, null, "title LIKE ? OR content LIKE ?", new String[] { like, like },
				null, null, "modified_time DESC");
	}

	public void load(SQLiteDatabase db) {
		Cursor c = db.query(TABLE, null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (c.moveToFirst()) {
			title = c.getString(c.getColumnIndexOrThrow("title"));
			content = c.getString(c.getColumnIndexOrThrow("content"));
			type = c.getString(c.getColumnIndexOrThrow("type"));
			categoryId = c.getLong(c.getColumnIndexOrThrow("category_id"));
			createdTime = c.getLong(c.getColumnIndexOrThrow("created_time"));
			modifiedTime = c.getLong(c.getColumnIndexOrThrow("modified_time"));
		}
		c.close();
	}

	/** Inserts a new note (id <= 0) or updates this one; stamps the times and returns the id. */
	public long persist(SQLiteDatabase db) {
		modifiedTime = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("content", content);
		values.put("type", type);
		values.put("category_id", categoryId);
		values.put("modified_time", modifiedTime);
		if (id > 0) {
			db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			createdTime = modifiedTime;
			values.put("created_time", createdTime);
			id = db.insert(TABLE, null, values);
		}
		return id;
	}

	/** Deletes the note with its check items and attachment records. */
	public void delete(SQLiteDatabase db) {
		String[] args = { String.valueOf(id) };
		db.delete(CheckItem.TABLE, "note_id = ?", args);
		db.delete(Attachment.TABLE, "note_id = ?", args);
		db.delete(TABLE, "_id = ?", args);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}
}
