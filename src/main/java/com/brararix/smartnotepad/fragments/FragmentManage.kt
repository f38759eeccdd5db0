/*
 * Shows the category table through a SimpleCursorAdapter whose cursor comes from Category.list on
 * the shared Application.db. Adding, renaming and deleting each write through a Category object,
 * then reload() swaps in a fresh cursor, because the adapter does not requery on its own. A long
 * press hands the row's _id to showCategoryOptions, which loads the category before offering its
 * choices. showNameDialog serves both add and rename, taking the save step as a lambda.
 */
package com.brararix.smartnotepad.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brararix.smartnotepad.R
import com.brararix.smartnotepad.application.Application
import com.brararix.smartnotepad.model.Category

/**
 * The categories in Category.list order, each with the edge colour its notes get in browse; add by
 * name, rename and delete by long press.
 */
class FragmentManage : Fragment() {
    private lateinit var categoryList: ListView
    private lateinit var adapter: SimpleCursorAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_manage, container, false)
        categoryList = view.findViewById(R.id.category_list)
        // While the cursor has no rows, the list shows this empty view instead.
        categoryList.emptyView = view.findViewById(android.R.id.empty)
        val colors = resources.getStringArray(R.array.edge_clr_arr)
        // "_id" is bound to the edge view only so the ViewBinder below is called for it. Flags 0
        // means no automatic requery, so changes appear only through reload().
        adapter = SimpleCursorAdapter(
            requireContext(), R.layout.row_note, Category.list(Application.db),
            arrayOf("name", "_id"), intArrayOf(R.id.title, R.id.edge), 0
        )
        // The edge colour goes by position in the list, as browse picks it.
        adapter.viewBinder = SimpleCursorAdapter.ViewBinder { v, cursor, _ ->
            if (v.id != R.id.edge) return@ViewBinder false
            // The colour follows the row's position, not its id. With five colours, positions 0
            // and 5 share colors[0] and position 7 gets colors[2]. Deleting a category therefore
            // shifts the colours of every row after it. Returning false for other views lets the
            // adapter set the title text as usual.
            v.setBackgroundColor(Color.parseColor(colors[cursor.position % colors.size]))
            true
        }
        categoryList.adapter = adapter
        // id is the cursor row's _id, not the list position.
        categoryList.setOnItemLongClickListener { _, _, _, id ->
            showCategoryOptions(id)
            true
        }
        view.findViewById<FloatingActionButton>(R.id.add_category).setOnClickListener {
            // Starts with an empty field. A new Category has id 0, so persist() inserts it, and
            // only when the trimmed name is non-empty.
            showNameDialog(R.string.new_category, "") { name ->
                val category = Category()
                category.name = name
                category.persist(Application.db)
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Swapping in null closes the cursor when the view goes away while the fragment lives on.
        // onCreateView builds a new adapter and cursor next time.
        adapter.changeCursor(null)
    }

    private fun showCategoryOptions(id: Long) {
        // Reads the row again so the dialog title and the rename field show the stored name.
        val category = Category(id)
        category.load(Application.db)
        AlertDialog.Builder(requireActivity())
            .setTitle(category.name)
            .setItems(arrayOf(getString(R.string.rename_category), getString(R.string.delete_category))) { _, which ->
                if (which == 0) {
                    // The same Category is renamed in place. Its id is above zero, so persist()
                    // updates the row instead of inserting.
                    showNameDialog(R.string.rename_category, category.name) { name ->
                        category.name = name
                        category.persist(Application.db)
                    }
                } else {
                    // Delete does not pass through showNameDialog, so it calls reload() itself to
                    // refresh the list.
                    category.delete(Application.db)
                    reload()
                }
            }
            .show()
    }

    /**
     * A null name shows as an empty field.
     */
    private fun showNameDialog(title: Int, name: String?, save: (String) -> Unit) {
        val edit = EditText(requireContext())
        edit.setText(name)
        AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setView(edit)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = edit.text.toString().trim()
                // Blank input such as "  " trims to empty, and the dialog closes without saving or
                // reloading.
                if (text.isNotEmpty()) {
                    save(text)
                    reload()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    private fun reload() {
        // changeCursor closes the previous cursor, so after each reload only one cursor is open.
        adapter.changeCursor(Category.list(Application.db))
    }

    companion object {
        /**
         * Both values go into the arguments bundle under "param1" and "param2", which keeps them
         * across fragment re-creation.
         */
        fun newInstance(param1: String?, param2: String?): FragmentManage {
            val fragment = FragmentManage()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }
}
