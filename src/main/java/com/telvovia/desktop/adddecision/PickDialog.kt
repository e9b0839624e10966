/*
 * Being private, this enum is usable only inside this file.
 */
package com.telvovia.desktop.adddecision

/** Which picker dialog, if either, is open. */
private enum class PickDialog {
    DATE,
    TIME,
}
