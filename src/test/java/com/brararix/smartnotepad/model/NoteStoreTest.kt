/*
 * Checks the queries the browse list and editors use on Application.db: the sort strings passed to
 * Note.list, Note.search, and that deleting a note removes its check items and attachments. note()
 * saves through persist and then overwrites both timestamps with plain SQL, so every order is
 * fixed by the test rather than the clock. titles() reads the title column of a cursor in its
 * order and closes it.
 */
package com.brararix.smartnotepad.model

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.brararix.smartnotepad.application.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data rules the browse list and the editors rest on, on the app's own SmartPad.db. */
@RunWith(RobolectricTestRunner::class)
class NoteStoreTest {
    private val db: SQLiteDatabase get() = Application.db

    private fun note(title: String, content: String, created: Long, modified: Long): Note {
        val n = Note()
        n.title = title
        n.content = content
        n.type = "basic"
        n.persist(db)
        // The values are bound as arguments, and n.id is set by persist on the line above.
        db.execSQL("UPDATE notes SET created_time = ?, modified_time = ? WHERE _id = ?", arrayOf(created, modified, n.id))
        return n
    }

    private fun titles(c: Cursor): List<String> = c.use {
        generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow("title")) else null }.toList()
    }

    @Test
    fun notesComeInEachSortOrderOfTheBrowseList() {
        // Traced: modified_time DESC gives banana 3000, cherry 2000, Apple 1000; created_time ASC
        // gives banana 1000, cherry 2000, Apple 3000; the title orders give Apple, banana, cherry
        // and its reverse.
        note("banana", "", 1000, 3000)
        note("Apple", "", 3000, 1000)
        note("cherry", "", 2000, 2000)
        // The four orders of FragmentBrowse.getOrderBy, in sort_options_arr order
        assertEquals(listOf("banana", "cherry", "Apple"), titles(Note.list(db, null, "modified_time DESC")))
        assertEquals(listOf("Apple", "banana", "cherry"), titles(Note.list(db, null, "title COLLATE NOCASE ASC")))
        assertEquals(listOf("cherry", "banana", "Apple"), titles(Note.list(db, null, "title COLLATE NOCASE DESC")))
        assertEquals(listOf("banana", "cherry", "Apple"), titles(Note.list(db, null, "created_time ASC")))
    }

    @Test
    fun searchFindsTitleOrContentOnly() {
        note("Shopping", "milk", 1, 3)
        note("Work", "buy milk too", 1, 2)
        note("Ideas", "none", 1, 1)
        // milk sits in Shopping's content and in Work's longer content, not in Ideas; Shopping
        // comes first, matching modified_time 3 against Work's 2.
        assertEquals(listOf("Shopping", "Work"), titles(Note.search(db, "milk")))
        // Lowercase "wor" finds the title Work, so matching ignores ASCII case, and it is not in
        // any content.
        assertEquals(listOf("Work"), titles(Note.search(db, "wor")))
        // A term holding a quote and SQL words comes back empty instead of matching every row, so
        // the term is matched as plain text.
        assertEquals(emptyList<String>(), titles(Note.search(db, "' OR 1=1 --")))
    }

    @Test
    fun itemsAndAttachmentsBelongToTheirNoteAndGoWithIt() {
        val kept = note("kept", "", 1, 1)
        val gone = note("gone", "", 1, 1)
        // Gives each note one check item and one attachment, named after the note so rows can be
        // told apart.
        for ((n, name) in listOf(kept to "keep item", gone to "gone item")) {
            val item = CheckItem()
            item.noteId = n.id
            item.name = name
            item.persist(db)
            val pic = Attachment()
            pic.noteId = n.id
            pic.name = "$name.jpg"
            pic.uri = "/pics/$name.jpg"
            pic.persist(db)
        }
        CheckItem.list(db, kept.id.toString()).use { assertEquals(1, it.count) }
        Attachment.list(db, gone.id.toString()).use {
            it.moveToFirst()
            assertEquals("gone item.jpg", it.getString(it.getColumnIndexOrThrow("name")))
        }

        // After this only the kept note's item and attachment may remain.
        gone.delete(db)

        assertEquals(listOf("kept"), titles(Note.list(db, null, null)))
        CheckItem.list(db, gone.id.toString()).use { assertFalse(it.moveToFirst()) }
        Attachment.list(db, gone.id.toString()).use { assertFalse(it.moveToFirst()) }
        Attachment.list(db, kept.id.toString()).use { assertEquals(1, it.count) }
    }
}
