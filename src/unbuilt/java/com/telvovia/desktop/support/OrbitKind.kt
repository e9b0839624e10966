package com.telvovia.desktop.support

/** Device silhouettes shown on an orbit ring. */
internal enum class OrbitKind { PHONE, TABLET, LAPTOP, DESKTOP, WATCH }
