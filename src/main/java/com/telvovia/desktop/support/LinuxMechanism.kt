/*
 * Three plain constants with no fields or behaviour; NONE is the explicit empty choice.
 */
package com.telvovia.desktop.support

enum class LinuxMechanism {
    SYSTEMD_USER,
    AT,

    NONE,
}
