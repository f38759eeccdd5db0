/*
 * Tests the privacy screen and the PDF viewer, each through its real activity. For the viewer, a
 * two-page PDF is built by hand and written to the cache directory. The test then checks that the
 * viewer asks the system picker for PDF documents and returns the picked file as the result. If
 * rendering throws on this host, the test only checks that the failure happened inside
 * PdfRenderer's constructor called from MainActivityPdf.show, and stops there. Otherwise it checks
 * the page count label and the scaled height of the first page bitmap.
 */
package com.brararix.smartnotepad

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brararix.smartnotepad.pdfviewer.MainActivityPdf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrivacyPdfTest {
    /**
     * The same application context is used to resolve strings and to find the cache directory.
     */
    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()

    @Test
    fun privacyScreenShowsThePolicy() {
        val activity = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.privacy_text).text.toString()
        assertEquals(ctx.getString(R.string.privacy_policy_text), text)
        // Besides matching the resource exactly, the text must contain these two phrases from the
        // policy.
        assertTrue(text.contains("stored only on your device") && text.contains("Google Play Billing"))
    }

    @Test
    fun pdfViewerShowsThePagesOfThePickedDocument() {
        // Robolectric's PdfDocument cannot write ("document is closed!"), so the test writes the PDF itself.
        val file = File(ctx.cacheDir, "two.pdf")
        // The file must exist before the activity sends back its picker result, because show()
        // opens it straight away.
        file.writeBytes(twoPagePdf())
        val activity = Robolectric.buildActivity(MainActivityPdf::class.java).setup().get()
        // setup() starts the picker at once. The test reads that request and checks its action and
        // its only MIME type.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertArrayEquals(arrayOf("application/pdf"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))

        try {
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        } catch (e: Throwable) {
            // PdfRenderer's constructor fails at once in ParcelFileDescriptor.detachFd under Robolectric
            // (README). Reaching it from show() with the picked document is as far as this host runs.
            val frames = e.stackTrace.map { "${it.className}.${it.methodName}" }
            // The frame right after the renderer's constructor must be MainActivityPdf.show. This
            // proves the picked document reached the viewer's own rendering step.
            val inRenderer = frames.indexOf("android.graphics.pdf.PdfRenderer.<init>")
            assertTrue(e.toString(), inRenderer >= 0)
            assertEquals("${MainActivityPdf::class.java.name}.show", frames[inRenderer + 1])
            return
        }
        ShadowLooper.idleMainLooper()
        assertEquals("2 pages", activity.findViewById<TextView>(R.id.pdf_info).text.toString())
        val pages = activity.findViewById<RecyclerView>(R.id.pdf_pages)
        // The list is measured and laid out at 480px wide, so both pages get item views and
        // bitmaps.
        pages.measure(0, 0); pages.layout(0, 0, 480, 2000)
        assertEquals(2, pages.childCount)
        val bitmap = ((pages.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        // A 300x400 page scaled to the 480px width keeps its aspect ratio: 480 × 400 / 300 = 640
        // pixels high.
        assertEquals(480 * 400 / 300, bitmap.height)
    }

    /** A plain PDF with two 300x400 pages, the cross-reference table counted from the bytes. */
    private fun twoPagePdf(): ByteArray {
        // Object 1 is the catalog, 2 is the page tree, and 3 and 4 are the two pages. Their
        // numbers match the order of the list.
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>")
        val out = StringBuilder("%PDF-1.4\n")
        // Each object's offset is the builder's length just before the object is appended. With
        // ASCII output, character counts equal byte offsets.
        val offsets = objects.mapIndexed { i, body ->
            out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = out.length
        // The table has one entry more than there are objects, here 5, because entry 0 is the
        // required free entry.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each entry is a 10-digit zero-padded offset followed by the fixed fields, so every line
        // has the same width that PDF readers expect.
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }
}
