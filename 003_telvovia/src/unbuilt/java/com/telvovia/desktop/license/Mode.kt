package com.telvovia.desktop.license

private enum class Mode { Buy, Link }
