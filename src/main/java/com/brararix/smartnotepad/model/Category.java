package com.brararix.smartnotepad.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A note category. Its position in list() picks its edge colour from edge_clr_arr.
 */
public class Category {
	static final String TABLE = "categories";

	private long id;
	private String name;

	public Category() {
	}

	public Category(long id) {
		this.id = id;
	}

	/** All categories in the order they were added. */
	public static Cursor list(SQLiteDatabase db) {
		return db.query(TABLE, null, null, null, null, null, "_id ASC");
	}

	public void load(SQLiteDatabase db) {
		Cursor c = db.query(TABLE, null, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		if (c.moveToFirst()) {
			name = c.getString(c.getColumnIndexOrThrow("name"));
		}
		c.close();
	}

	/** Inserts a new category (id <= 0) or renames this one; returns the id. */
	public long persist(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		if (id > 0) {
			db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
		} else {
			id = db.insert(TABLE, null, values);
		}
		return id;
	}

	/** Deletes the category; its notes are left without a category (0). */
	public void delete(SQLiteDatabase db) {
		String[] args = { String.valueOf(id) };
		ContentValues values = new ContentValues();
		values.put("category_id", 0);
		db.update(Note.TABLE, values, "category_id = ?", args);
		db.delete(TABLE, "_id = ?", args);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
