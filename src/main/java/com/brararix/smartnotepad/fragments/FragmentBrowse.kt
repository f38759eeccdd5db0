/*
 * Shows the saved notes as a list, reading note and category rows from the database in
 * Application.db and binding them through a SimpleCursorAdapter with a custom ViewBinder.
 * onResume, and loadData which repeats it, rebuild the category position map, the note cursor and
 * the adapter. The sort dialog, the search listeners and the delete dialog all cast
 * noteList.adapter and swap or requery its cursor, so they depend on that adapter already
 * existing. Each swap stops the activity managing the old cursor before the new one is managed.
 * The floating button, options menu and context menu lead to creating, sorting, searching,
 * deleting and opening notes, while unpurchased users go through consent checks, a trial dialog
 * and an interstitial shown on every third new-note pick.
 */
package com.brararix.smartnotepad.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brararix.smartnotepad.ActivityMain
import com.brararix.smartnotepad.PrivacyActivity
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.admobstuff.InterstitAdvertising
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.constentstuff.CheckConsent
import com.brararix.smartnotepad.databinding.ConsentDialogLayoutBinding
import com.brararix.smartnotepad.databinding.FragmentBrowseBinding
import com.brararix.smartnotepad.model.Category
import com.brararix.smartnotepad.model.Note
import com.brararix.smartnotepad.note.BasicActivity
import com.brararix.smartnotepad.note.ChecklistActivity
import com.brararix.smartnotepad.note.SnapshotActivity
import com.brararix.smartnotepad.prefs.Prefs
import com.brararix.smartnotepad.premiumversion.SubscriptionActivityMulti

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Handles list row taps itself through onItemClick. The search callbacks cast the host activity to
 * ActivityMain, so this fragment must live inside that activity.
 */
class FragmentBrowse : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Root of the inflated binding, set in onCreateView. findViews reads it, so it must be
     * assigned before findViews runs.
     */
    private lateinit var theview: View
    var c: Cursor? = null
    var gc: Cursor? = null
    var searchView: SearchView? = null
    private var adapter: SimpleCursorAdapter? = null
    /**
     * Cached in onCreateView and read by getEdgeColor and showNewDialog, so neither may run before
     * the view is created.
     */
    private var res: Resources? = null
    private var loadallnotes: Boolean = true
    private lateinit var noteList: ListView
    private var db: SQLiteDatabase? = null
    private lateinit var emptyView: TextView
    /**
     * A single Calendar reused for every datetime row to turn stored milliseconds into a Date,
     * instead of creating one per row.
     */
    private val cal = Calendar.getInstance()
    private val today get() = Date()
    /**
     * Maps a category _id to its zero-based position in the Category.list result. It is cleared
     * and rebuilt on each onResume or loadData and only drives the row edge color.
     */
    private val categoryMap: MutableMap<Long, Int> = HashMap()
    /**
     * Set in onAttach, so it is valid from attachment onward. It is handed to CheckConsent and
     * InterstitAdvertising.
     */
    private lateinit var mContext: Context
    /**
     * Stays null unless prepareinterstitial has run. Every place that shows the ad checks for null
     * first, so with no prepared ad nothing is shown.
     */
    private var mInterstitial: InterstitAdvertising? = null
    private var checkConsent: CheckConsent? = null
    private lateinit var prefs: Prefs

    private lateinit var binding: FragmentBrowseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent and not attached; the returned root becomes the fragment view.
        binding = FragmentBrowseBinding.inflate(layoutInflater, null, false)
        theview = binding.root

        prefs = Prefs(requireContext())

        // Needs theview, which is assigned just above.
        findViews()
        db = Application.db
        res = resources
        noteList.onItemClickListener = this
        // The ListView shows this view whenever the adapter has no rows, for example when a search
        // finds nothing and the cursor is set to null.
        noteList.emptyView = emptyView
        // Long presses on list rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(noteList)
        requireActivity().getSharedPreferences("Interstit", Context.MODE_PRIVATE)
        checkConsent = CheckConsent(requireActivity(), mContext)

        // The consent flow starts only for unpurchased users whom CheckConsent reports as being in
        // Europe.
        if (!prefs.isPurchased()) {
            if (checkConsent!!.IsUserinEurope()) {
                checkConsent!!.initConsentCheck()
            }
        }

        // The interstitial is prepared only when ads are serving. Otherwise mInterstitial stays
        // null, so later show calls do nothing.
        if (!prefs.isPurchased()) {
            if (checkConsent!!.AdsAreServing()) {
                prepareinterstitial()
            }
            if (!checkConsent!!.AdsAreServing()) {
                Log.e("CONSENTSTUFF", " Ads are not serving")
            } else {
                Log.e("CONSENTSTUFF", " Ads are serving OK")
            }
        }
        return theview
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Unpurchased users whose ads are not serving see the trial dialog with the demo count.
        // Everyone else goes straight to the new-note chooser.
        binding.fab.setOnClickListener {
            if (!prefs.isPurchased()) {
                if (!checkConsent!!.AdsAreServing()) {
                    showTrialDialog(prefs.getDemoAppCount())
                } else {
                    showNewDialog(DIALOG_NEW)
                }
            } else {
                showNewDialog(DIALOG_NEW)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e("On Resume", " called")
        // The patterns are reapplied on every resume so a changed date format or 12/24-hour
        // setting shows up. The formatters live in the companion object and are shared by all
        // instances.
        dateSdf.applyPattern(Application.dateFormat)
        // The leading space in both time patterns ends up in the displayed text.
        timeSdf.applyPattern(if (Application.is24Hours()) " HH:mm" else " h:mm a")
        categoryMap.clear()
        // The old adapter is detached first, and its note cursor is closed and no longer managed.
        if (adapter != null) {
            noteList.adapter = null;
            requireActivity().stopManagingCursor(adapter!!.cursor)
            adapter!!.changeCursor(null);
            adapter!!.notifyDataSetChanged();
        }
        // The category cursor is read only to fill categoryMap and is closed right after.
        gc = Category.list(db!!)
        val countCategory: Int = gc!!.getCount()
        val categoryIndex: Int = gc!!.getColumnIndex("_id")
        // Each moveToNext steps from before the first row, so loop index i is row i. For example,
        // categories with ids 12, 5, 9 in that order give {12→0, 5→1, 9→2}.
        for (i in 0 until countCategory) {
            gc!!.moveToNext()
            categoryMap[gc!!.getLong(categoryIndex)] = i
        }
        requireActivity().stopManagingCursor(gc)
        gc!!.close()
        // Notes are sorted by the saved sort choice, translated into an ORDER BY string by
        // getOrderBy.
        c = Note.list(db!!, null, getOrderBy(prefs.getSortOrder()))
        // The activity manages this cursor's lifecycle. Each later swap stops managing the old
        // cursor before starting on the new one.
        requireActivity().startManagingCursor(c)
        // Columns and view ids pair by position: title→title, type→icon, time→datetime,
        // category_id→edge. A timeOption of 0 shows modified_time; any other value shows
        // created_time.
        adapter = SimpleCursorAdapter(
            requireContext(), R.layout.row_note, c, arrayOf(
                "title", "type", if (Application.timeOption == 0)
                    "modified_time"
                else
                    "created_time", "category_id"
            ), intArrayOf(R.id.title, R.id.icon, R.id.datetime, R.id.edge)
        )
        // Returning true means the binder filled the view itself. Returning false makes
        // SimpleCursorAdapter apply its default binding for that view.
        adapter!!.viewBinder =
            SimpleCursorAdapter.ViewBinder { view, cursor, columnIndex ->
                when (view.id) {
                    R.id.datetime -> {
                        cal.timeInMillis = cursor.getLong(columnIndex)
                        val time = cal.time
                        // today is read anew for each row, so "same day" holds past midnight too.
                        // Date's deprecated fields are compared together because each holds only
                        // one part of the date.
                        if (time.date == today.date && time.month == today.month && time.year == today.year) {
                            // Notes from today show only the time, for example " 09:05" in 24-hour
                            // mode. Older notes show the date in Application.dateFormat.
                            Log.e("SmartPad", " Time is " + timeSdf.format(time))
                            (view as TextView).text = timeSdf.format(time)
                        } else {
                            Log.e("SmartPad", " Date is " + dateSdf.format(time))
                            (view as TextView).text = dateSdf.format(time)
                        }
                        return@ViewBinder true
                    }
                    R.id.edge -> {
                        // The category_id column is turned into a color through categoryMap.
                        view.setBackgroundColor(getEdgeColor(cursor.getLong(columnIndex)))
                        return@ViewBinder true
                    }
                    R.id.icon -> {
                        // "basic", "checklist" and "snapshot" each map to a drawable. Any other
                        // type passes 0 as the resource.
                        val icon = cursor.getString(columnIndex)
                        (view as ImageView).setImageResource(
                            if ("basic" == icon) {
                                R.drawable.document
                            } else if ("checklist" == icon) {
                                R.drawable.checklist
                            } else (if ("snapshot" == icon) R.drawable.pictures else 0)
                        )
                        return@ViewBinder true
                    }
                    R.id.title -> {
                        // A null or empty title gets the placeholder string. A non-empty title
                        // falls through to false, so the adapter writes the title text itself.
                        val title: String? = cursor.getString(columnIndex)
                        if (TextUtils.isEmpty(title)) {
                            (view as TextView).text = getString(R.string.dummy_title)
                            return@ViewBinder true
                        }
                    }
                }
                false
            }

        // The adapter is attached only after its binder is set, so the first rows already use the
        // custom binding.
        noteList.adapter = adapter
    }


    /**
     * Rebuilds the category map, the cursor and the adapter exactly as onResume does, without a
     * resume. It calls requireActivity, so the fragment must be attached.
     */
    fun loadData() {
        Log.e("On Resume", " called")
        dateSdf.applyPattern(Application.dateFormat)
        timeSdf.applyPattern(if (Application.is24Hours()) " HH:mm" else " h:mm a")
        categoryMap.clear()
        if (adapter != null) {
            noteList.adapter = null;
            requireActivity().stopManagingCursor(adapter!!.cursor)
            adapter!!.changeCursor(null);
            adapter!!.notifyDataSetChanged();
        }
        gc = Category.list(db!!)
        val countCategory: Int = gc!!.getCount()
        val categoryIndex: Int = gc!!.getColumnIndex("_id")
        for (i in 0 until countCategory) {
            gc!!.moveToNext()
            categoryMap[gc!!.getLong(categoryIndex)] = i
        }
        requireActivity().stopManagingCursor(gc)
        gc!!.close()
        c = Note.list(db!!, null, getOrderBy(prefs.getSortOrder()))
        requireActivity().startManagingCursor(c)
        adapter = SimpleCursorAdapter(
            requireContext(), R.layout.row_note, c, arrayOf(
                "title", "type", if (Application.timeOption == 0)
                    "modified_time"
                else
                    "created_time", "category_id"
            ), intArrayOf(R.id.title, R.id.icon, R.id.datetime, R.id.edge)
        )
        adapter!!.viewBinder =
            SimpleCursorAdapter.ViewBinder { view, cursor, columnIndex ->
                when (view.id) {
                    R.id.datetime -> {
                        cal.timeInMillis = cursor.getLong(columnIndex)
                        val time = cal.time
                        if (time.date == today.date && time.month == today.month && time.year == today.year) {
                            (view as TextView).text = timeSdf.format(time)
                        } else {
                            (view as TextView).text = dateSdf.format(time)
                        }
                        return@ViewBinder true
                    }
                    R.id.edge -> {
                        view.setBackgroundColor(getEdgeColor(cursor.getLong(columnIndex)))
                        return@ViewBinder true
                    }
                    R.id.icon -> {
                        val icon = cursor.getString(columnIndex)
                        (view as ImageView).setImageResource(
                            if ("basic" == icon) {
                                R.drawable.document
                            } else if ("checklist" == icon) {
                                R.drawable.checklist
                            } else (if ("snapshot" == icon) R.drawable.pictures else 0)
                        )
                        return@ViewBinder true
                    }
                    R.id.title -> {
                        val title: String? = cursor.getString(columnIndex)
                        if (TextUtils.isEmpty(title)) {
                            (view as TextView).text = getString(R.string.dummy_title)
                            return@ViewBinder true
                        }
                    }
                }
                false
            }

        noteList.adapter = adapter
    }

    // Picks the edge color by the category's position, wrapping around the color array
    private fun getEdgeColor(categoryId: Long): Int {
        // A category missing from the map falls back to position 0, the first color.
        val index = categoryMap[categoryId] ?: 0
        val colors = res!!.getStringArray(R.array.edge_clr_arr)
        // With 5 colors, position 3 uses colors[3], while position 7 uses colors[7 % 5] =
        // colors[2].
        return if (index < colors.size) Color.parseColor(colors[index])
        else Color.parseColor(colors[index % colors.size])
    }

    private fun findViews() {
        noteList = theview.findViewById(R.id.note_list)
        emptyView = theview.findViewById(android.R.id.empty)
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // Only the note list gets this menu. The flag set here is what onContextItemSelected
        // checks.
        if (v.id == R.id.note_list) {
            prefs.setFragContextactive(1)
            requireActivity().menuInflater.inflate(R.menu.contextmenu_browse, menu)
            menu.setHeaderTitle(resources.getString(R.string.chooseoption))
            menu.setHeaderIcon(R.drawable.ic_dialog_menu_generic)
        }
        super.onCreateContextMenu(menu, v, menuInfo)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        Log.e("SmartPad", "contextm fragactive is " + prefs.getFragContextactive())
        // When the flag is not 1, the method returns false so other fragments'
        // onContextItemSelected can handle the item.
        if (prefs.getFragContextactive() == 1) {
            // info.id is the _id of the long-pressed row, taken from the adapter's cursor.
            val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
            when (item.itemId) {
                R.id.menu_edit -> {
                    openNote(info.id, requireActivity())
                }
                R.id.menu_delete -> {
                    showDeleteDialog(info.id) //delete note
                }
            }
            return true
        }
        return false
    }


    /**
     * The id argument is the row's _id from the cursor, which openNote loads.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        openNote(id, requireActivity())
    }


    /**
     * The negative button, labelled with the "yes" string, finishes the host activity. The
     * positive button, labelled "no", only closes the dialog.
     */
    private fun showAlertMessage(context: Context, iconId: Int, title: String, message: String) {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(iconId)
        builder.setMessage(message)
            .setCancelable(false)
            .setIcon(R.drawable.alert_icon)
            .setNegativeButton(resources.getString(R.string.exitappyes)) { dialog, id ->
                requireActivity().finish()
            }
            .setPositiveButton(resources.getString(R.string.exitappno)) { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.setTitle(title)
        alert.show()
    }

    fun showNewDialog(dialogId: Int) {
        when (dialogId) {
            DIALOG_NEW -> {
                // The order of this array must match positions 0–2, which set the row icons below
                // and choose the activity in the click handler.
                val arr = res!!.getStringArray(R.array.new_note_arr)
                val adapter: ListAdapter = object : ArrayAdapter<String?>(
                    requireActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, arr
                ) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val v = super.getView(position, convertView, parent)
                        val tv = v.findViewById<TextView>(android.R.id.text1)
                        tv.setTextColor(Color.WHITE)
                        when (position) {
                            0 -> tv.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.document, 0, 0, 0
                            )
                            1 -> tv.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.checklist, 0, 0, 0
                            )
                            2 -> tv.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.pictures, 0, 0, 0
                            )
                        }
                        // compoundDrawablePadding is given in pixels, not dp.
                        tv.compoundDrawablePadding = 10
                        return v
                    }
                }
                val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(requireActivity(), R.style.AlertDialogThemeMaterialDark)
                    .setTitle(resources.getString(R.string.chooseoption))
                    .setAdapter(adapter) { dialog, which ->
                        val intent = Intent()
                        // Position 0 opens BasicActivity, 1 opens ChecklistActivity and 2 opens
                        // SnapshotActivity.
                        when (which) {
                            0 -> {
                                intent.setClass(requireActivity(), BasicActivity::class.java)
                                dialog.dismiss()
                            }
                            1 -> {
                                intent.setClass(requireActivity(), ChecklistActivity::class.java)
                                dialog.dismiss()
                            }
                            2 -> {
                                intent.setClass(requireActivity(), SnapshotActivity::class.java)
                                dialog.dismiss()
                            }
                        }
                        startActivity(intent)
                        // The counter is kept in the "Interstit" preferences and starts at 1.
                        // Picks see 1→store 2, 2→store 3, then 3→reset to 1 and show the ad, so
                        // every third pick shows an interstitial if one was prepared.
                        if (!prefs.isPurchased()) {
                            val prefs =
                                requireActivity().getSharedPreferences("Interstit", Context.MODE_PRIVATE)
                            val interstitCounter = prefs.getInt("counter", 1)
                            if (interstitCounter >= 3) {
                                prefs.edit().putInt("counter", 1).apply()
                                if (mInterstitial != null) {
                                    mInterstitial!!.showInterstitial()
                                }
                            } else {
                                prefs.edit().putInt("counter", interstitCounter + 1).apply()
                            }
                        }
                    }
                val alert: AlertDialog = builder.create()
                alert.show()
            }
            DIALOG_SORT -> {
                // The chosen position is saved as the sort order, then the note list is re-queried
                // with that order.
                val adb: AlertDialog.Builder = AlertDialog.Builder(
                    requireActivity(),
                    R.style.AlertDialogThemeMaterialDark
                )
                adb.setTitle(resources.getString(R.string.sortby))
                    .setItems(R.array.sort_options_arr) { dialog, which ->
                        prefs.setSortOrder(which)
                        // This cast relies on onResume having already attached the
                        // SimpleCursorAdapter.
                        val adapter = noteList.adapter as SimpleCursorAdapter
                        requireActivity().stopManagingCursor(adapter.cursor)
                        val cursor = Note.list(db!!, null, getOrderBy(which))
                        requireActivity().startManagingCursor(cursor)
                        // changeCursor closes the previous cursor after the activity has stopped
                        // managing it.
                        adapter.changeCursor(cursor)
                    }
                adb.create().show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_mainactivity, menu)
        val searchItem = menu.findItem(R.id.action_search)


        // The search field starts expanded rather than as an icon.
        searchView = menu.findItem(R.id.action_search).actionView as SearchView?
        searchView!!.setIconifiedByDefault(false)
        searchView!!.isIconified = false

        searchView!!.queryHint = getString(R.string.string_search)

        // When the field loses focus, the action view collapses and the query is cleared, which
        // runs the collapse handler below.
        searchView!!.setOnQueryTextFocusChangeListener { view, queryTextFocused ->
            if (!queryTextFocused) {
                searchItem.collapseActionView()
                searchView!!.setQuery("", false)
            }
        }
        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // An empty query reloads every note in the saved order. Any other text runs
            // Note.search, and an empty result clears the list so emptyView shows.
            override fun onQueryTextChange(query: String): Boolean {
                Log.e("SmartPad", " the query is $query")
                if (query.isEmpty()) {
                    loadallnotes = true
                    val adapter = noteList.adapter as SimpleCursorAdapter
                    requireActivity().stopManagingCursor(adapter.cursor)
                    val cursor = Note.list(db!!, null, getOrderBy(prefs.getSortOrder()))
                    requireActivity().startManagingCursor(cursor)
                    adapter.changeCursor(cursor)
                } else {
                    // The search cursor is used only when it has rows. Otherwise it is closed
                    // here, since the adapter never takes it.
                    val cursor = Note.search(db!!, query)
                    if (cursor != null && cursor.count > 0) {
                        Log.e("SmartPad", "Cursor is > 0")
                        val adapter = noteList.adapter as SimpleCursorAdapter
                        requireActivity().stopManagingCursor(adapter.cursor)
                        requireActivity().startManagingCursor(cursor)
                        adapter.changeCursor(cursor)
                    } else {
                        Log.e("SmartPad", "Cursor is < 0")
                        val adapter = noteList.adapter as SimpleCursorAdapter
                        requireActivity().stopManagingCursor(adapter.cursor)
                        cursor?.close()
                        // A null cursor leaves the adapter with no rows, so the ListView shows
                        // emptyView.
                        adapter.changeCursor(null)
                    }
                }
                // Returning false leaves SearchView's default handling in place.
                return false
            }
        })

        // While searching, every other menu item and the bottom navigation are hidden.
        searchView!!.setOnSearchClickListener {
            Log.e("SmartPad", " Searchview clicked hiding items ")
            setItemsVisibility(menu, searchItem, false);
            (activity as ActivityMain).hideBottomNav(true)
        }

        // Closing search restores the menu items and the bottom navigation, and reloads the full
        // list in the saved sort order.
        searchView!!.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                setItemsVisibility(menu, searchItem, true);
                Log.e("SmartPad", " Closing search")
                loadallnotes = true
                val adapter = noteList.adapter as SimpleCursorAdapter
                requireActivity().stopManagingCursor(adapter.cursor)
                val cursor = Note.list(db!!, null, getOrderBy(prefs.getSortOrder()))
                requireActivity().startManagingCursor(cursor)
                adapter.changeCursor(cursor)
                (activity as ActivityMain).hideBottomNav(false)
                return false
            }
        })

        // Collapsing does the same restore as closing, so the list returns to all notes however
        // search ends.
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                Log.e("SmartPad", " Search is open")
                return true // Return true to expand action view
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                Log.e("SmartPad", " Search is false")
                setItemsVisibility(menu, searchItem, true)
                loadallnotes = true
                val adapter = noteList.adapter as SimpleCursorAdapter
                requireActivity().stopManagingCursor(adapter.cursor)
                val cursor = Note.list(db!!, null, getOrderBy(prefs.getSortOrder()))
                requireActivity().startManagingCursor(cursor)
                adapter.changeCursor(cursor)
                (activity as ActivityMain).hideBottomNav(false)
                return true // Return true to collapse action view
            }
        })
        super.onCreateOptionsMenu(menu, inflater)
    }


    /**
     * Items are compared by identity, so only the given search item keeps its visibility.
     */
    private fun setItemsVisibility(menu: Menu, exception: MenuItem, visible: Boolean) {
        var item: MenuItem;
        for (i in 0 until menu.size()) {
            item = menu.getItem(i);
            if (item !== exception) item.setVisible(visible);
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home button finishes the host activity instead of navigating up.
            android.R.id.home -> {
                requireActivity().finish()
                return true
            }

            R.id.sort_notes -> {

                showNewDialog(DIALOG_SORT)
                return true
            }

            // If an interstitial was prepared, it is shown before the subscription screen opens.
            R.id.nav_premiumversion -> {
                showInterstitialAd()
                startActivity(Intent(requireContext(), SubscriptionActivityMulti::class.java))
                return true
            }

            R.id.nav_consent -> {
                checkConsent?.loadFormoptionsfromUserlink()
                return true
            }

            R.id.nav_privacy -> {
                val privacyIntent = Intent()
                privacyIntent.setClass(requireActivity(), PrivacyActivity::class.java)
                startActivity(privacyIntent)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Needs an attached activity and mContext from onAttach. onCreateView calls it only for
     * unpurchased users with ads serving.
     */
    fun prepareinterstitial() {
        mInterstitial = InterstitAdvertising(requireActivity(), mContext)
    }

    private fun showInterstitialAd() {
        if (mInterstitial != null) {
            mInterstitial!!.showInterstitial()
        }
    }


    /**
     * Deletes the note with the given row id only after the user confirms.
     */
    private fun showDeleteDialog(theid: Long) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.delete_title)
            .setMessage(R.string.delete_summary)
            .setIcon(R.drawable.alert_icon)
            .setCancelable(false)
        builder.setPositiveButton(
            R.string.exitappyes
        ) { dialog, id ->
            val note = Note(theid)
            note.delete(db!!)
            val adapter = noteList.adapter as SimpleCursorAdapter
            // requery reruns the current cursor's query so the deleted row disappears, then the
            // list redraws.
            adapter.cursor.requery()
            adapter.notifyDataSetChanged()
        }
        builder.setNegativeButton(
            resources.getString(R.string.exitappno)
        ) { dialog, id -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
    }

    /**
     * free_trial_info is formatted with remainingcoins. OK opens the new-note chooser only while
     * the count is above 0, and the other button opens customdialog.
     */
    fun showTrialDialog(remainingcoins: Int) {
        try {
            val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogThemeMaterialDark)
            builder.setTitle(R.string.free_trial_version)
            val temp = String.format(
                resources.getString(R.string.free_trial_info),
                remainingcoins
            )
            builder.setMessage(temp)
                .setIcon(R.drawable.alert_icon)
                .setCancelable(false)
            builder.setNegativeButton(
                resources.getString(R.string.trial_options)
            ) { dialog, id ->
                customdialog()
                dialog.dismiss()
            }
            builder.setPositiveButton(
                resources.getString(R.string.ok)
            ) { dialog, id ->
                if (remainingcoins > 0) {
                    showNewDialog(DIALOG_NEW)
                } else {
                    dialog.dismiss()
                }
            }
            val alert = builder.create()
            alert.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A dialog with three choices: open the consent form, open the subscription screen, or simply
     * close the dialog.
     */
    fun customdialog() {
        val d = Dialog(requireActivity(), R.style.UploadDialog)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val binding = ConsentDialogLayoutBinding.inflate(layoutInflater)
        d.setContentView(binding.root)

        d.setCancelable(true)
        d.show()
        // Views are looked up through the dialog, which finds them because setContentView has
        // already set the layout.
        val text = d.findViewById<View>(R.id.textTitle)
        val des = d.findViewById<View>(R.id.textDesc)
        val open = d.findViewById<View>(R.id.showadsbutton) as MaterialButton
        val close = d.findViewById<View>(R.id.proversionbutton) as MaterialButton
        val close2 = d.findViewById<View>(R.id.basicappbutton) as MaterialButton
        open.setOnClickListener {
            d.dismiss()
            checkConsent?.loadFormoptionsfromUserlink()
        }
        close.setOnClickListener {
            d.dismiss()
            val appIntent = Intent(requireActivity(), SubscriptionActivityMulti::class.java)
            // CLEAR_TOP reuses an existing SubscriptionActivityMulti in the task instead of
            // stacking a new one on top.
            appIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(appIntent)
        }
        close2.setOnClickListener { d.dismiss() }
    }

    /**
     * Turns a sort-option position into an ORDER BY clause. For example, 1 gives case-insensitive
     * title A–Z and 3 gives oldest created first; any other value returns null.
     */
    private fun getOrderBy(which: Int): String? {
        return when (which) {
            0 -> "modified_time DESC"
            1 -> "title COLLATE NOCASE ASC"
            2 -> "title COLLATE NOCASE DESC"
            3 -> "created_time ASC"
            else -> null
        }
    }

    companion object {
        const val TAG = "FragmentBrowse"

        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"
        private const val DIALOG_NEW = 1
        private const val DIALOG_SORT = 2
        /**
         * Shared by every instance and reconfigured by applyPattern in onResume and loadData, so
         * the last pattern applied is the one in effect.
         */
        private val dateSdf = SimpleDateFormat()
        private val timeSdf = SimpleDateFormat()

        /**
         * Stores the two strings in the arguments Bundle under ARG_PARAM1 and ARG_PARAM2.
         */
        fun newInstance(param1: String?, param2: String?): FragmentBrowse {
            val fragment = FragmentBrowse()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.setArguments(args)
            return fragment
        }

        /**
         * Loads the note only to read its type and picks the matching activity, which receives the
         * id under the "_id" extra. The type must be basic, checklist or snapshot; otherwise c
         * stays null and the c!! below throws NullPointerException.
         */
        fun openNote(id: Long, ctx: Context) {
            val note = Note(id)
            note.load(Application.db!!)
            val type = note.type
            var c: Class<*>? = null
            if ("basic" == type) {
                c = BasicActivity::class.java
            } else if ("checklist" == type) {
                c = ChecklistActivity::class.java
            } else if ("snapshot" == type) {
                c = SnapshotActivity::class.java
            }
            val category = Category(note.categoryId)
            category.load(Application.db!!)
            val intent = Intent()
            intent.setClass(ctx, c!!)
            intent.putExtra("_id", id)
            ctx.startActivity(intent)
        }
    }

}
