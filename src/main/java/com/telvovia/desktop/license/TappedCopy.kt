/*
 * Groups the title, sub and lee string resources used by the tapped-feature page.
 */
package com.telvovia.desktop.license

import org.jetbrains.compose.resources.StringResource

class TappedCopy(val title: StringResource, val sub: StringResource, val lee: StringResource)
