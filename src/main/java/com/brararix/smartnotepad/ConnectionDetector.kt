package com.brararix.smartnotepad

/**
 * Network check helper; the main and home screens only declare a field of this type.
 */
class ConnectionDetector
