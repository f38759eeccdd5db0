/*
 * Copies the app's default shared-preferences XML file into an app-specific external folder, and
 * later reads that copy back into the default preferences. Backup is a raw byte copy through file
 * channels. Restore parses the XML with a DOM parser and rewrites only string and boolean entries
 * through one editor. Both sides use the same file name under the "SmartPad" external directory,
 * so a restore needs a backup made earlier.
 */
package com.brararix.smartnotepad.backuprestoreprefs

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Element
import org.w3c.dom.Node

 class PrefsBackup(private  val  mContext: Context) {
    fun backupUserPrefs()
    {
        // The path climbs from filesDir to the sibling shared_prefs directory, where the default
        // preferences file is named after the package with a "_preferences.xml" suffix.
        val sharedpref= File(mContext.filesDir,"../shared_prefs/"+mContext.packageName+"_preferences.xml")
        val destination= File(mContext.getExternalFilesDir("SmartPad"),"preferenceBackup.xml")
        // An existing backup is deleted and recreated empty before the copy. A failure here is
        // only logged, and the copy below still runs.
        if (destination.exists()){
            destination.delete()
            try {
                destination.createNewFile()
            }catch (e:Exception){
                if (e.message != null) {
                    e.message?.let { Log.e("SmartPad", it) }
                }
            }
        }
        // The whole source is copied in one transferFrom call, from position 0 for source.size()
        // bytes, and use closes both channels even if the copy throws. A missing preferences file
        // only gets logged, so the caller is never told that the backup failed.
        try {
            FileInputStream(sharedpref).channel.use { source ->
                FileOutputStream(destination).channel.use { destination ->
                    destination.transferFrom(source, 0, source.size())
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            if (e.message != null) {
                e.message?.let { Log.e("SmartPad", it) }
            }
        }

    }

    fun restartApp() {

    }

    /**
     * Returns true when the file parsed and its entries were queued. On any exception it shows an
     * error toast with the file path and returns false.
     */
    fun restoreUserPrefs():Boolean{
        var restored=true
        val settingsfile= File(mContext.getExternalFilesDir("SmartPad/"),"preferenceBackup.xml")
        try {
            val editor=PreferenceManager.getDefaultSharedPreferences(mContext).edit()

            // Use a FileInputStream to read the file
            val fis = FileInputStream(settingsfile)

            // Parse the XML document and get the root element
            val dbf = DocumentBuilderFactory.newInstance()
            // The backup file comes from shared storage, so keep DTDs and entities out
            try {
                // The feature is parser-specific. If the parser does not support it, the exception
                // is swallowed and parsing continues with entity expansion turned off.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (ignored: ParserConfigurationException) {
            }
            dbf.isExpandEntityReferences = false
            val db = dbf.newDocumentBuilder()
            // use closes the stream after parsing, whether or not parse throws.
            val doc = fis.use { db.parse(it) }
            val root = doc.documentElement

            

            // Loop through each child element of the root element
            var node = root.firstChild
            while (node != null) {

                // Only direct children of the root are visited, and the whitespace text nodes
                // between elements are skipped.
                if (node.nodeType == Node.ELEMENT_NODE) {
                    val element = node as Element

                    // Get the tag name and the "name" attribute of the current element
                    val tag = element.nodeName
                    val key = element.getAttribute("name")

                    // Store the value according to the element's tag
                    if (tag== "string") {
                        // Tags other than string and boolean are ignored, so an entry such as <int
                        // name="x" value="3"/> leaves that preference at its current value.
                        editor.putString(key, element.textContent)

                    } else if (tag == "boolean") {
                        // Any value other than exactly "true", such as "TRUE", is stored as false.
                        editor.putBoolean(key, element.getAttribute("value") == "true")

                    }
                }
                node = node.nextSibling

            }
            // The edits stay in the editor until this call, so an exception during parsing leaves
            // the preferences unchanged. apply writes them asynchronously.
            editor.apply()
            restored=true


        }

        catch (e: Exception) {
            //toasty notify error
            restored=false
            e.printStackTrace()
            Toasty.error(mContext, "Failed to restore user prefs from ${settingsfile.absolutePath} - ${e.message}" , Toast.LENGTH_SHORT).show()
        }
        return restored
    }


}
