/*
 * Application subclass that, when created, stores itself and opens the writable SQLite database in
 * companion fields. Every companion getter depends on those fields, so none may run before
 * onCreate. DbHelper creates the four tables at version 1. The date and time getters read default
 * shared preferences through the stored app. isAuth lives only in memory and is set by comparing a
 * password with Prefs.
 */
package com.brararix.smartnotepad.application

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.format.DateFormat
import androidx.preference.PreferenceManager
import com.brararix.smartnotepad.prefs.Prefs

/**
 * Opens SmartPad.db once for the whole app and answers the display settings and the password
 * check the screens share.
 */
class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        // Opening the database for writing creates the file and runs DbHelper.onCreate on the
        // first launch. The backup and restore workers read this db field directly.
        db = DbHelper(this).writableDatabase
    }

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // category_id defaults to 0. checkitems and attachments point to notes only by
            // note_id, without a foreign key constraint.
            db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, type TEXT, category_id INTEGER NOT NULL DEFAULT 0, created_time INTEGER, modified_time INTEGER)")
            db.execSQL("CREATE TABLE checkitems (_id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL, name TEXT, status INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT, note_id INTEGER NOT NULL, name TEXT, uri TEXT)")
            db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private const val DB_NAME = "SmartPad.db"
        private const val DB_VERSION = 1
        private const val DEFAULT_DATE_FORMAT = "dd.MM.yyyy"
        /**
         * lateinit, so a getter that reads app before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var app: Application

        lateinit var db: SQLiteDatabase

        /** True after doAuth got the app password, until clearAuth. */
        @JvmStatic
        var isAuth = false
            private set

        /** SimpleDateFormat pattern from the setting date_format. */
        @JvmStatic
        val dateFormat: String
            get() = PreferenceManager.getDefaultSharedPreferences(app)
                .getString("date_format", DEFAULT_DATE_FORMAT)!!

        /** Setting timeOpt: 0 shows the modified time, any other value the created time. */
        @JvmStatic
        val timeOption: Int
            get() = PreferenceManager.getDefaultSharedPreferences(app).getString("timeOpt", "0")!!.toInt()

        /**
         * Follows the device's 12 or 24 hour system setting, not an app preference.
         */
        @JvmStatic
        fun is24Hours(): Boolean = DateFormat.is24HourFormat(app)

        @JvmStatic
        fun doAuth(password: String): Boolean {
            // Uses exact string equality. A wrong password also sets isAuth back to false, ending
            // an earlier successful check.
            isAuth = password == Prefs(app).passwordApp
            return isAuth
        }

        @JvmStatic
        fun clearAuth() {
            isAuth = false
        }
    }
}
