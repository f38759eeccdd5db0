/*
 * Edits a note as a checklist: each row, inflated from row_checkitem, holds a hidden id text, a
 * checkbox and an edit text, all inside checklistLL. reset() rebuilds the rows from the stored
 * CheckItem records, and persist() writes them back. The row's id text is the only link between a
 * view and its database record: an empty id means the item has not been stored yet. isDirty() and
 * getShareIntent() read the same rows directly, so they always reflect what is on screen rather
 * than what is stored.
 */
package com.brararix.smartnotepad.note

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.constentstuff.ConsentFunctionsKotlin
import com.brararix.smartnotepad.model.CheckItem
import com.brararix.smartnotepad.prefs.Prefs

import java.text.SimpleDateFormat
import java.util.Calendar

class ChecklistActivity : BaseActivity() {
    private lateinit var prefs: Prefs
    /**
     * Used only to name the PDF file; the pattern puts a space between date and time, which
     * savePdfFile turns into a dash, while the colons remain.
     */
    var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    var readableDateFormat = SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss")
    private var activeActivity = 2
    private lateinit var consentFunctionsKotlin:ConsentFunctionsKotlin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate must already have set note, since !! throws otherwise; the type marks
        // the note as a checklist when it is stored.
        note!!.type = "checklist"
        prefs=Prefs(this)
        consentFunctionsKotlin = ConsentFunctionsKotlin(this)
    }

    /**
     * Appends one empty row with the shared font; the returned row is not used by the callers
     * shown here.
     */
    private fun addCheckItem(): LinearLayout {
        val itemLL =
            inflater!!.inflate(R.layout.row_checkitem, null) as LinearLayout
        val listET = itemLL.findViewById<EditText>(R.id.item_et)
        listET.typeface = font
        checklistLL!!.addView(itemLL)
        return itemLL
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.additem_btn ->run {
                addCheckItem()
            }
            R.id.deleteitem_btn ->run {
                // This relies on the delete button being a direct child of the row LinearLayout.
                val row = v.parent as LinearLayout
                val rowId = row.findViewById<TextView>(R.id.item_id)
                // A stored item is removed from the database right away, not at the next persist;
                // an unsaved row only loses its view.
                if (!TextUtils.isEmpty(rowId.text)) {
                    CheckItem(rowId.text.toString().toLong()).delete(db!!)
                }
                checklistLL!!.removeView(row)
            }
        }
    }

    override fun reset() {
        super.reset()
        contentEdit!!.visibility = View.GONE
        gridview!!.visibility = View.GONE
        checklistLL!!.removeAllViews()

        // Only a note with a positive id loads items; for any other note this method leaves the
        // list empty.
        if (note!!.id > 0) {
            val cursor = CheckItem.list(db!!, note!!.id.toString())!!
            var hasRows = cursor.moveToFirst()
            if (hasRows) {
                do {
                    val itemLL =
                        inflater!!.inflate(R.layout.row_checkitem, null) as LinearLayout
                    val rowId = itemLL.findViewById<TextView>(R.id.item_id)
                    val checkBox = itemLL.findViewById<CheckBox>(R.id.item_cb)
                    val listET = itemLL.findViewById<EditText>(R.id.item_et)
                    // Columns are looked up by name, so the cursor must expose _id, status and
                    // name; a status of exactly 1 means checked, and any other value leaves the
                    // box unchecked.
                    rowId.text = cursor.getString(cursor.getColumnIndex("_id"))
                    val status = cursor.getInt(cursor.getColumnIndex("status"))
                    checkBox.isChecked = status == 1
                    listET.setText(cursor.getString(cursor.getColumnIndex("name")))
                    listET.typeface = font
                    checklistLL!!.addView(itemLL)
                } while (cursor.moveToNext())
            } else {
                // add three rows by default
                for (i in 0..2) {
                    // A stored note with no items gets three blank rows instead of an empty list.
                    addCheckItem()
                }
            }
            cursor.close()
        }

    }

    override fun persist() {
        super.persist()

        val childCount = checklistLL!!.childCount
        for (i in 0 until childCount) {
            val row = checklistLL!!.getChildAt(i) as LinearLayout
            val rowIdET = row.findViewById<TextView>(R.id.item_id)
            val rowCheckBox = row.findViewById<CheckBox>(R.id.item_cb)
            val rowNameET = row.findViewById<EditText>(R.id.item_et)
            val rowId = rowIdET.text
            val name = rowNameET.text
            // A row is skipped only when both its id and its name are empty, so a stored item
            // whose text was cleared is still saved, with an empty name.
            if (!TextUtils.isEmpty(rowId) || !TextUtils.isEmpty(name)) {
                var checkItem: CheckItem
                if (!TextUtils.isEmpty(rowId)) {
                    checkItem = CheckItem(rowId.toString().toLong())
                } else {
                    checkItem = CheckItem()
                }
                checkItem.noteId = note!!.id
                checkItem.status = rowCheckBox.isChecked
                checkItem.name = name.toString()
                // Each item takes the current note id, so super.persist() is called first.
                checkItem.id = checkItem.persist(db)
            }
        }

        // The demo counter drops only for an unpurchased app with no ads serving, and never below
        // zero: a count of 1 becomes 0 and then stays 0.
        if(prefs.isPurchased == false) {
            if (consentFunctionsKotlin.AdsAreServing() == false) {
                if(prefs.demoAppCount > 0) {
                    prefs.setDemoAppCount((prefs.demoAppCount - 1))
                }
            }
        }
    }

    override fun isDirty(): Boolean {
        val childCount = checklistLL!!.childCount
        for (i in 0 until childCount) {
            val row = checklistLL!!.getChildAt(i) as LinearLayout
            val rowNameET = row.findViewById<EditText>(R.id.item_et)
            // Only text counts as a change; toggling a checkbox alone does not make the note
            // dirty.
            if (!TextUtils.isEmpty(rowNameET.text)) {
                return true
            }
        }
        return if (!TextUtils.isEmpty(titleEdit!!.text)) {
            true
        } else false
    }

    override fun getShareIntent(): Intent? {
        val shareContent = StringBuilder()
        var empty = true
        val childCount = checklistLL!!.childCount
        for (i in 0 until childCount) {
            val row = checklistLL!!.getChildAt(i) as LinearLayout
            val box = row.findViewById<CheckBox>(R.id.item_cb)
            val text = row.findViewById<EditText>(R.id.item_et)
            if (!TextUtils.isEmpty(text.text)) {
                shareContent.append(text.text.toString()).append(" - ").append(
                    resources.getString(
                        if (box.isChecked) R.string.done else R.string.Todo
                    )
                ).append("\n")
                empty = false
            }
        }
        // When no row has text there is nothing to share, and the caller receives null.
        if (empty) {
            return null
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, titleEdit!!.text.toString())
        intent.putExtra(Intent.EXTRA_TEXT, shareContent.toString())
        return intent
    }

    override fun openDocFile(){}
    override fun savePdfFile() {
        // The PDF save depends on contentEdit having text, not on the checklist rows.
        if (!TextUtils.isEmpty(contentEdit!!.getText())) {
            val currentDate = sdf.format(Calendar.getInstance().time)
            var fileName = "$currentDate.pdf".replace(" ", "-")
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "application/pdf"
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            // The user picks the location; the result arrives through PDF_WRITE_REQUEST_CODE.
            startActivityForResult(intent, PDF_WRITE_REQUEST_CODE)
        }
    }

    override fun activeActivity(): Int {
        return 2
    }

    companion object {
        val PDF_WRITE_REQUEST_CODE = 9504
    }
}
