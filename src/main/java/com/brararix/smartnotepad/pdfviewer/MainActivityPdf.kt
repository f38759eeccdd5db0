/*
 * Keeps one open document at a time. show() first releases the previous renderer and file
 * descriptor through close(), then opens the picked URI read-only and gives a fresh PdfRenderer to
 * a new adapter. Each page is rendered when its row is bound, not all up front. The current URI
 * goes into the saved state so a recreated activity reopens it, while a fresh start launches the
 * picker at once.
 */
package com.brararix.smartnotepad.pdfviewer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brararix.smartnotepad.R
import java.io.IOException

/** PDF viewer of the bottom navigation: the user picks a PDF document, its pages show one under another. */
class MainActivityPdf : AppCompatActivity() {
    private var fd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private var uri: Uri? = null
    private lateinit var info: TextView
    private lateinit var pages: RecyclerView

    /**
     * Registered as a property initializer, before the activity is created, as the Activity Result
     * API requires. A cancelled picker gives null and leaves the current document shown.
     */
    private val openPdf = registerForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) show(picked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        setTitle(R.string.pdf_title)
        info = findViewById(R.id.pdf_info)
        pages = findViewById(R.id.pdf_pages)
        pages.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.pdf_open).setOnClickListener { openPdf.launch(arrayOf(PDF)) }
        val saved = savedInstanceState?.getParcelable<Uri>(KEY_URI)
        // A saved URI is reopened. A restore without one, because nothing was open or opening
        // failed, shows the empty screen. Only a first start launches the picker.
        if (saved != null) show(saved) else if (savedInstanceState == null) openPdf.launch(arrayOf(PDF))
    }

    private fun show(picked: Uri) {
        // Releasing first means that if this open fails, nothing of the previous document stays
        // open.
        close()
        try {
            fd = contentResolver.openFileDescriptor(picked, "r")
            // PdfRenderer throws IOException for an unreadable file and SecurityException for one
            // that needs a password. openFileDescriptor can throw either as well, and both cases
            // end in failed().
            renderer = PdfRenderer(fd!!)
        } catch (e: IOException) {
            failed()
            return
        } catch (e: SecurityException) {
            failed()
            return
        }
        // uri is set only after a successful open, so onSaveInstanceState never stores a document
        // that failed.
        uri = picked
        info.text = getString(R.string.pdf_page_count, renderer!!.pageCount)
        pages.adapter = PageAdapter(renderer!!)
    }

    private fun failed() {
        // close() also clears uri, so a restore after a failure starts empty instead of retrying
        // the open.
        close()
        info.text = ""
        pages.adapter = null
        Toast.makeText(this, R.string.pdf_open_failed, Toast.LENGTH_LONG).show()
    }

    /** Renders a page to a white bitmap as wide as the list, keeping the page's proportions. */
    private fun renderPage(doc: PdfRenderer, index: Int): Bitmap {
        val page = doc.openPage(index)
        // Before the first layout the list's width is 0, so the screen width is used instead.
        val width = if (pages.width > 0) pages.width else resources.displayMetrics.widthPixels
        // The height keeps the page ratio in integer math. A 612×792 page at width 1080 gives
        // 1080*792/612 = 1397 px.
        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
        // render() draws onto the bitmap's existing pixels, so the white fill gives transparent
        // page areas a paper background.
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        // The page must be closed before the next openPage, because PdfRenderer allows only one
        // open page at a time.
        page.close()
        return bitmap
    }

    private inner class PageAdapter(val doc: PdfRenderer) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Tied to the renderer it was built with; show() replaces the adapter whenever the
         * renderer changes.
         */
        override fun getItemCount() = doc.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val image = ImageView(parent.context)
            image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            image.adjustViewBounds = true
            image.setPadding(0, 0, 0, 8)
            // The ImageView is the whole row, so a bare anonymous ViewHolder is enough.
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            // A new bitmap is rendered on every bind, including when a row scrolls back into view;
            // nothing is cached.
            image.setImageBitmap(renderPage(doc, position))
            // Page numbers are 1-based: position 0 reads as page 1 of pageCount.
            image.contentDescription = getString(R.string.pdf_page, position + 1, doc.pageCount)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // When nothing is open this stores null, which onCreate reads as no document.
        outState.putParcelable(KEY_URI, uri)
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun close() {
        // The renderer is closed before the descriptor it reads from. ?. makes each call do
        // nothing when no document is open.
        renderer?.close()
        fd?.close()
        renderer = null
        fd = null
        // Clearing uri here means a failed or replaced document is never written to the saved
        // state.
        uri = null
    }

    companion object {
        private const val PDF = "application/pdf"
        private const val KEY_URI = "pdf_uri"
    }
}
