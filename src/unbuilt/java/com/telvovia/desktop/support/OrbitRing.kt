package com.telvovia.desktop.support

/** One orbit: its size, speed and direction (±), starting angle, drawn scale, and content. */
private class OrbitRing(val radius: Float, val scale: Float, val seconds: Int, val direction: Float, val offset: Float, val kinds: List<OrbitKind>)
