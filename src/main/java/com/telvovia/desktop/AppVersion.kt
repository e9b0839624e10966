package com.telvovia.desktop

import com.telvovia.desktop.update.Version

/** The version of this release. */
val APP_VERSION: Version = Version.parse("1.2.9")!!
