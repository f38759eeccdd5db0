/*
 * Callback that receives the path string of a newly saved image.
 */
package com.brararix.smartnotepad.imagetools

interface ImageSavedInterface {
    fun onSavedImage(theimagestring: String)
}
