/*
 * Gathers generated resources into string-keyed maps per kind, exposed read-only through Res
 * extension properties. Each map is built once, on first read, via lazy; the string and plural
 * maps are filled by collector functions writing into them, and the others stay empty.
 */
package com.telvovia.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Typed as a read-only Map over a mutable instance; nothing adds entries here, so it stays empty.
 */
private val drawableResourcesMap: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>()
}

/**
 * Seven collectors run in order inside apply, all writing into one map, on the first read of
 * allStringResources.
 */
private val stringResourcesMap: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        _collectMainString0Resources(this)
        _collectMainString1Resources(this)
        _collectMainString2Resources(this)
        _collectMainString3Resources(this)
        _collectMainString4Resources(this)
        _collectMainString5Resources(this)
        _collectMainString6Resources(this)
    }
}

private val stringArrayResourcesMap: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

private val pluralStringResourcesMap: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
        _collectMainPlurals0Resources(this)
    }
}

private val fontResourcesMap: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>()
}

/**
 * Each getter returns the same cached map, so repeated reads do not rebuild it.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
  get() = drawableResourcesMap

public val Res.allStringResources: Map<String, StringResource>
  get() = stringResourcesMap

public val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = stringArrayResourcesMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = pluralStringResourcesMap

public val Res.allFontResources: Map<String, FontResource>
  get() = fontResourcesMap
