/*
 * Holds the editor state every note screen shares. onCreate binds the common views of
 * activity_note and builds a Note from the "_id" extra, loading it when the id is positive. Each
 * resume refreshes the note before handing it to the subclass's reset(), and each pause writes it
 * through persist() unless the note was deleted or isDirty() reports no change. Subclasses supply
 * the change check, sharing, export and their type number; the menu routes to those hooks and to
 * the category and delete dialogs.
 */
package com.brararix.smartnotepad.note

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.model.Attachment
import com.brararix.smartnotepad.model.Category
import com.brararix.smartnotepad.model.Note

/**
 * The editor the three note screens share: loads the note named by the `_id` extra (or starts a
 * new one), fills the screen in reset(), saves through persist() when left while isDirty(), and
 * offers share, export, category and delete in its menu.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * This is null only until onCreate; every !! below relies on onCreate having run first.
     */
    protected var note: Note? = null
    protected var db: SQLiteDatabase? = null
    protected var titleEdit: EditText? = null
    protected var contentEdit: EditText? = null
    protected var checklistLL: LinearLayout? = null
    protected var gridview: GridView? = null
    protected var addItemBtn: ImageButton? = null
    protected var cameraBtn: ImageButton? = null
    protected var mikeBtn: ImageButton? = null
    protected var space: View? = null
    protected var font: Typeface? = null
    protected var inflater: LayoutInflater? = null
    protected var datas: ArrayList<String>? = null
    protected var datasattach: ArrayList<Attachment>? = null
    /**
     * Set by the delete dialog, so the onPause caused by finish() does not write the note back.
     * For a new note that write would insert it.
     */
    private var deleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        db = Application.db
        inflater = layoutInflater
        font = Typeface.SANS_SERIF
        titleEdit = findViewById(R.id.title_edit)
        contentEdit = findViewById(R.id.content_edit)
        checklistLL = findViewById(R.id.checklist_ll)
        gridview = findViewById(R.id.gridview)
        addItemBtn = findViewById(R.id.additem_btn)
        cameraBtn = findViewById(R.id.camera_btn)
        mikeBtn = findViewById(R.id.mike_btn)
        space = findViewById(R.id.space)
        // A missing extra gives 0, which marks a new note that persist() will insert.
        note = Note(intent.getLongExtra("_id", 0))
        if (note!!.id > 0) {
            note!!.load(db)
        }
    }

    /** A stored note is read again, so results saved meanwhile show; a new one keeps what the screen holds. */
    override fun onResume() {
        super.onResume()
        if (note!!.id > 0) {
            // load() leaves the in-memory fields untouched when the row is gone, so the screen
            // keeps the last text it had.
            note!!.load(db)
        } else {
            note!!.title = titleEdit!!.text.toString()
            note!!.content = contentEdit!!.text.toString()
        }
        reset()
    }

    override fun onPause() {
        super.onPause()
        // After a delete, saving would write the note back. Without isDirty, merely opening and
        // leaving a note would rewrite its modified time, because Note.persist stamps it on every
        // call.
        if (!deleted && isDirty()) {
            persist()
        }
    }

    open fun reset() {
        // Fills only title and content; subclasses override this to fill their own views.
        titleEdit!!.setText(note!!.title)
        contentEdit!!.setText(note!!.content)
    }

    open fun persist() {
        note!!.title = titleEdit!!.text.toString()
        note!!.content = contentEdit!!.text.toString()
        // Keeps the returned id, so later saves of a new note update the inserted row instead of
        // inserting again.
        note!!.id = note!!.persist(db)
    }

    abstract fun isDirty(): Boolean

    /**
     * Returning null makes the share item show a toast instead of a chooser.
     */
    abstract fun getShareIntent(): Intent?

    abstract fun openDocFile()

    /**
     * Like openDocFile, this is reached only from a menu item that is visible when
     * activeActivity() returns 1.
     */
    abstract fun savePdfFile()

    /** 1 basic, 2 checklist, 3 snapshot. */
    abstract fun activeActivity(): Int

    /** Target of the android:onClick attributes of the editor's buttons. */
    open fun onClick(v: View) {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_note, menu)
        // PDF and DOCX export are for basic notes only
        menu.findItem(R.id.menu_pdf).isVisible = activeActivity() == 1
        menu.findItem(R.id.menu_docx).isVisible = activeActivity() == 1
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up just finishes the activity; saving happens in onPause, as it does for any other
            // exit.
            android.R.id.home -> finish()
            R.id.menu_share -> {
                val shareIntent = getShareIntent()
                if (shareIntent == null) {
                    Toast.makeText(this, R.string.nothing_to_share, Toast.LENGTH_SHORT).show()
                } else {
                    startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share)))
                }
            }
            R.id.menu_pdf -> savePdfFile()
            R.id.menu_docx -> openDocFile()
            R.id.menu_category -> showCategoryDialog()
            R.id.menu_delete -> showDeleteDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item reports true, including share when there is nothing to share.
        return true
    }

    private fun showCategoryDialog() {
        val ids = ArrayList<Long>()
        val names = ArrayList<String>()
        // Index 0 is "no category" with id 0, the value Category.delete gives orphaned notes. This
        // keeps ids and names aligned with the dialog rows.
        ids.add(0)
        names.add(getString(R.string.no_category))
        val cursor = Category.list(db)
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")))
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
        }
        cursor.close()
        // indexOf returns -1 when the note's categoryId has no row, for example 7 after that
        // category was deleted elsewhere. max(0, -1) then preselects "no category". The pick only
        // changes note.categoryId in memory; it reaches the database when persist() runs.
        AlertDialog.Builder(this)
            .setTitle(R.string.category)
            .setSingleChoiceItems(names.toTypedArray(), Math.max(0, ids.indexOf(note!!.categoryId))) { dialog, which ->
                note!!.categoryId = ids[which]
                dialog.dismiss()
            }
            .show()
    }

    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_title)
            .setMessage(R.string.delete_summary)
            .setIcon(R.drawable.alert_icon)
            .setPositiveButton(R.string.exitappyes) { _, _ ->
                if (note!!.id > 0) {
                    // Only a note with a positive id has rows to remove; a new one is simply
                    // abandoned.
                    note!!.delete(db)
                }
                // Set before finish(), so the coming onPause skips saving.
                deleted = true
                finish()
            }
            .setNegativeButton(R.string.exitappno) { dialog, _ -> dialog.cancel() }
            .show()
    }
}
