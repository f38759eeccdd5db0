/*
 * These Robolectric tests drive the lock screen and the main screen the way a user would. They
 * cover password entry, bottom navigation, the exit dialog, the trial gate, browsing, sorting,
 * searching, opening and deleting notes, managing categories, and the consent menu item. Small
 * helpers start ActivityMain and run the main looper after each action, so posted fragment
 * transactions and list refreshes finish before the asserts. Other helpers find the fragment in
 * R.id.container and the pages inside HomeFragment's ViewPager2. Notes go straight into
 * Application.db with chosen timestamps, so the expected sort orders and date labels can be worked
 * out from the test itself. Started intents are read from Robolectric's queue, which each read
 * consumes.
 */
package com.brararix.smartnotepad

import android.content.ContentValues
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.fragments.FragmentBrowse
import com.brararix.smartnotepad.fragments.FragmentManage
import com.brararix.smartnotepad.fragments.HomeFragment
import com.brararix.smartnotepad.localbackup.FragmentLocalBackup
import com.brararix.smartnotepad.login.LockActivity
import com.brararix.smartnotepad.model.Category
import com.brararix.smartnotepad.model.Note
import com.brararix.smartnotepad.note.BasicActivity
import com.brararix.smartnotepad.note.ChecklistActivity
import com.brararix.smartnotepad.pdfviewer.MainActivityPdf
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.premiumversion.SubscriptionActivityMulti
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * The getter runs again on every use, so it always returns the application Robolectric made
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Prefs on each access costs little, because each one reads the same shared default
     * preferences.
     */
    private val prefs get() = Prefs(app)
    /**
     * One day in milliseconds, 86,400,000, used to place note times whole days apart.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * Runs every task already posted to the main looper, for example fragment transactions and
     * adapter updates, so their effects can be asserted.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * setup() takes the activity through create, start, resume and visible before the looper is
     * drained.
     */
    private fun main(): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java).setup().get().also { idle() }

    /**
     * Returns whatever fragment currently fills the bottom navigation's content area.
     */
    private fun shown(a: ActivityMain) = a.supportFragmentManager.findFragmentById(R.id.container)

    private fun select(a: ActivityMain, item: Int) {
        // Setting the selected item fires the navigation listener just like a tap.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        idle()
    }

    /**
     * Takes the first child fragment of type T hosted by HomeFragment's pager. It throws if that
     * page has not been created.
     */
    private inline fun <reified T> page(a: ActivityMain): T =
        (shown(a) as HomeFragment).childFragmentManager.fragments.filterIsInstance<T>().first()

    private fun tab(a: ActivityMain, position: Int) {
        (shown(a) as HomeFragment).requireView().findViewById<ViewPager2>(R.id.view_pager).currentItem = position
        idle()
    }

    /**
     * This throws ClassCastException if the latest dialog is not an AppCompat AlertDialog, such as
     * the platform dialog used for the long-click menu.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Skips queued intents that have no component, such as implicit ones, and returns the class
     * name of the first explicit activity start. It returns null once the queue is empty. Each
     * call consumes what it reads.
     */
    private fun startedClass(a: android.app.Activity): String? {
        var intent = shadowOf(a).nextStartedActivity
        while (intent != null && intent.component == null) intent = shadowOf(a).nextStartedActivity
        return intent?.component?.className
    }

    private fun typeIntoDialog(text: String) {
        // A depth-first search returns the first EditText found in the view tree, or null if there
        // is none.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val d = dialog()
        // Text is typed into the dialog's field and confirmed with the positive button, as a user
        // entering a name would.
        find(d.window!!.decorView)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Saves a note through the model, then overwrites its created and modified times with a direct
     * update, so the test controls how notes sort. A category of 0 is the default when none is
     * given.
     */
    private fun note(title: String, type: String, created: Long, modified: Long, category: Long = 0): Long {
        val n = Note()
        n.title = title
        n.type = type
        n.categoryId = category
        val id = n.persist(Application.db)
        val values = ContentValues()
        values.put("created_time", created)
        values.put("modified_time", modified)
        // The timestamps must be changed after persist, because the row and its id only exist once
        // persist has run.
        Application.db.update("notes", values, "_id = ?", arrayOf(id.toString()))
        return id
    }

    /**
     * Each row view is built from the adapter without laying out the list, so rows past the
     * visible area are still checked.
     */
    private fun rows(list: ListView, view: Int) =
        (0 until list.adapter.count).map { (list.adapter.getView(it, null, list).findViewById<View>(view)) }

    private fun titles(list: ListView) = rows(list, R.id.title).map { (it as TextView).text.toString() }

    @Test
    fun lockScreenOpensMainOnlyWithThePassword() {
        // With no password stored, create() alone is enough: the lock screen starts ActivityMain
        // and finishes without showing anything.
        val open = Robolectric.buildActivity(LockActivity::class.java).create().get()
        assertEquals(ActivityMain::class.java.name, startedClass(open))
        assertTrue(open.isFinishing)

        prefs.passwordApp = "pass7"
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        val field = lock.findViewById<EditText>(R.id.passwordField)
        // Neither a prefix nor a wrong password starts anything, so the check runs on every text
        // change and matches only the exact stored text.
        field.setText("pass")
        field.setText("pass8")
        assertNull(startedClass(lock))
        assertFalse(lock.isFinishing)
        field.setText("pass7")
        assertEquals(ActivityMain::class.java.name, startedClass(lock))

        // A password that looks like a decimal number is still compared as text, here reached by
        // appending characters rather than replacing them.
        prefs.passwordApp = "12.5"
        val numeric = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        numeric.findViewById<EditText>(R.id.passwordField).append("12.5")
        assertEquals(ActivityMain::class.java.name, startedClass(numeric))
    }

    @Test
    fun bottomNavigationOpensEachDestination() {
        val a = main()
        assertTrue(shown(a) is HomeFragment)
        select(a, R.id.navigation_settings)
        assertTrue(shown(a) is SettingsFragment)
        select(a, R.id.navigation_backup)
        assertTrue(shown(a) is FragmentLocalBackup)
        select(a, R.id.navigation_home)
        assertTrue(shown(a) is HomeFragment)
        // Earlier starts are drained first, so the next read sees only what the PDF viewer item
        // starts.
        while (shadowOf(a).nextStartedActivity != null) Unit
        select(a, R.id.navigation_pdfviewer)
        assertEquals(MainActivityPdf::class.java.name, startedClass(a))
    }

    @Test
    fun backAsksBeforeLeaving() {
        val a = main()
        // On this dialog the positive button means stay: it closes the dialog and keeps the
        // activity. The negative button finishes the activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val d = dialog()
        assertEquals(a.getString(R.string.exitapp1), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(d.isShowing)
        assertFalse(a.isFinishing)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    // Real text measuring on the narrow screen where the gate's third label was cut
    @Config(qualifiers = "w320dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun trialGateShowsUpgradeDialogOnlyWhenUnpaid() {
        // A trial count of 0 makes choosing Settings show the upgrade dialog instead. Home stays
        // in the container.
        prefs.demoAppCount = 0
        val a = main()
        select(a, R.id.navigation_settings)
        val gate = ShadowDialog.getLatestDialog()
        assertTrue(gate.isShowing)
        assertTrue(shown(a) is HomeFragment)
        assertEquals(0, gate.findViewById<MaterialButton>(R.id.basicappbutton).layout.getEllipsisCount(0))
        while (shadowOf(a).nextStartedActivity != null) Unit
        gate.findViewById<View>(R.id.proversionbutton).performClick()
        assertEquals(SubscriptionActivityMulti::class.java.name, startedClass(a))

        // Once the app is marked purchased, Settings opens directly. The latest dialog is still
        // the old gate, which proves no new gate was shown.
        prefs.isPurchased = true
        select(a, R.id.navigation_settings)
        assertTrue(shown(a) is SettingsFragment)
        assertSame(gate, ShadowDialog.getLatestDialog())
    }

    @Test
    fun browseShowsSortsSearchesOpensAndDeletesNotes() {
        val now = System.currentTimeMillis()
        // Modified times run alpha (now), gamma (now minus 3 days), Beta (now minus 5 days).
        // Created times run alpha (minus 1 day), gamma (minus 2 days), Beta (minus 5 days). The
        // default order, newest modified first, is therefore alpha, gamma, Beta.
        val alpha = note("alpha", "basic", now - day, now)
        note("Beta", "checklist", now - 5 * day, now - 5 * day)
        note("gamma", "snapshot", now - 2 * day, now - 3 * day)
        val a = main()
        val browse = page<FragmentBrowse>(a)
        val list = browse.requireView().findViewById<ListView>(R.id.note_list)
        assertEquals(listOf("alpha", "gamma", "Beta"), titles(list))
        // A note modified today shows only its time, with a leading space. An older note shows its
        // date, for example gamma's date from 3 days ago.
        val time = SimpleDateFormat(if (Application.is24Hours()) " HH:mm" else " h:mm a").format(Date(now))
        val date = SimpleDateFormat("dd.MM.yyyy").format(Date(now - 3 * day))
        assertEquals(listOf(time, date), rows(list, R.id.datetime).take(2).map { (it as TextView).text.toString() })

        // The sort choices are indexes 0 to 3: newest first, title A–Z ignoring case, title Z–A,
        // and oldest first. For these three notes, oldest first gives Beta, gamma, alpha.
        val orders = listOf(listOf("alpha", "gamma", "Beta"), listOf("alpha", "Beta", "gamma"),
            listOf("gamma", "Beta", "alpha"), listOf("Beta", "gamma", "alpha"))
        for ((which, order) in orders.withIndex()) {
            shadowOf(a).clickMenuItem(R.id.sort_notes)
            dialog().listView.performItemClick(null, which, which.toLong())
            idle()
            assertEquals(order, titles(list))
            // Picking a sort option also saves its index, which Prefs.getSortOrder returns.
            assertEquals(which, prefs.sortOrder)
        }

        // The query matches part of a title, so "amm" finds only gamma. A query with no match
        // empties the adapter, and an empty query brings back all 3 notes.
        browse.searchView!!.setQuery("amm", false)
        assertEquals(listOf("gamma"), titles(list))
        browse.searchView!!.setQuery("nothing like it", false)
        assertEquals(0, list.adapter.count)
        // No null cursor is left for the activity to deactivate when it stops
        assertFalse(shadowOf(a).managedCursors.contains(null))
        browse.searchView!!.setQuery("", false)
        assertEquals(3, list.adapter.count)

        // The list is still sorted oldest first from the loop above, so position 2 is alpha.
        // Opening it starts BasicActivity with alpha's id as "_id".
        list.performItemClick(list.adapter.getView(2, null, list), 2, alpha)
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(BasicActivity::class.java.name, opened.component!!.className)
        assertEquals(alpha, opened.getLongExtra("_id", 0))

        // The add button opens a dialog. Its positive button leads to a list of note types, and
        // item 1 there starts ChecklistActivity.
        browse.requireView().findViewById<View>(R.id.fab).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        dialog().listView.performItemClick(null, 1, 1)
        assertEquals(ChecklistActivity::class.java.name, startedClass(a))

        // The list is laid out so that it has child views that can receive a long click.
        list.layout(0, 0, 1000, 2000)
        list.getChildAt(0).performLongClick()
        idle()
        val menu = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        // Menu item 1 only asks for confirmation, so all 3 notes remain until the positive button
        // is pressed.
        shadowOf(menu).clickOnItem(1)
        idle()
        assertEquals(3, list.adapter.count)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Child 0 in the oldest-first order is Beta, so confirming the delete leaves gamma, alpha.
        assertEquals(listOf("gamma", "alpha"), titles(list))
    }

    @Test
    fun manageAddsRenamesDeletesCategoriesAndBrowseColoursFollow() {
        val a = main()
        // Page 1 of the pager holds the category manager.
        tab(a, 1)
        val manage = page<FragmentManage>(a)
        val list = manage.requireView().findViewById<ListView>(R.id.category_list)
        for (name in listOf("Work", "Home")) {
            manage.requireView().findViewById<View>(R.id.add_category).performClick()
            typeIntoDialog(name)
        }
        assertEquals(listOf("Work", "Home"), titles(list))
        val colors = a.resources.getStringArray(R.array.edge_clr_arr).map { android.graphics.Color.parseColor(it) }
        // Each category's edge colour is taken from edge_clr_arr by its position in the list, so
        // Work and Home get the first two colours.
        assertEquals(colors.take(2), rows(list, R.id.edge).map { (it.background as ColorDrawable).color })

        // A long click opens an options list. Item 0 renames the category, and here Work becomes
        // Job.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, list.adapter.getItemId(0))
        dialog().listView.performItemClick(null, 0, 0)
        typeIntoDialog("Job")
        assertEquals(listOf("Job", "Home"), titles(list))

        val home = list.adapter.getItemId(1)
        // This note belongs to Home, the second category, so its browse row shows the second
        // colour.
        note("Shopping", "basic", 0, 0, home)
        tab(a, 0)
        val notes = page<FragmentBrowse>(a).requireView().findViewById<ListView>(R.id.note_list)
        assertEquals(colors[1], (rows(notes, R.id.edge)[0].background as ColorDrawable).color)

        tab(a, 1)
        list.onItemLongClickListener.onItemLongClick(list, null, 0, list.adapter.getItemId(0))
        // Item 1 of the same options list deletes the category, here Job. That leaves one category
        // row in the database.
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(listOf("Home"), titles(list))
        val left = Category.list(Application.db)
        assertEquals(1, left.count)
        left.close()
        tab(a, 0)
        // With Job gone, Home moves to position 0, and the note's edge colour follows it to the
        // first colour. The colour comes from the category's position, not from a stored colour.
        assertEquals(colors[0], (rows(notes, R.id.edge)[0].background as ColorDrawable).color)
    }

    @Test
    fun consentMenuItemReachesTheConsentSdk() {
        val a = main()
        shadowOf(a).clickMenuItem(R.id.nav_consent)
        idle()
        assertNotNull(ShadowToast.getLatestToast())
        // The consent menu item answers with a toast when the consent form is not required.
        assertEquals("Privacy options form is not required.", ShadowToast.getTextOfLatestToast())
    }
}
