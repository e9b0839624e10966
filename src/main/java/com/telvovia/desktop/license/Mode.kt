/*
 * Declares three module-internal enum constants, Buy, SignIn and Link, for selecting a mode.
 */
package com.telvovia.desktop.license

internal enum class Mode { Buy, SignIn, Link }
