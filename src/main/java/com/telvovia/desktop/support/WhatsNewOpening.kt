/*
 * Results of whatsNewOpening, telling whether notes are shown, recorded, or left alone.
 */
package com.telvovia.desktop.support

enum class WhatsNewOpening {
    /** Show the notes. */
    SHOW,

    /** Mark the notes as seen without showing them. */
    RECORD_ONLY,

    /**
     * The notes are neither shown nor marked as seen.
     */
    NOTHING,
}
