package com.brararix.smartnotepad.backupszip

import net.lingala.zip4j.io.outputstream.ZipOutputStream
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.File
import java.io.OutputStream

/** Streams files into a zip, AES-256 encrypted with the password when one is given. */
class ZipOutputStreamActivKotlin {
    /** entries: name in the zip to the file it holds. */
    fun zip(out: OutputStream, entries: Map<String, File>, password: String?) {
        ZipOutputStream(out, password?.toCharArray()).use { zip ->
            for ((name, file) in entries) {
                val parameters = ZipParameters()
                parameters.fileNameInZip = name
                if (password != null) {
                    parameters.isEncryptFiles = true
                    parameters.encryptionMethod = EncryptionMethod.AES
                    parameters.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
                }
                zip.putNextEntry(parameters)
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }
}
