/*
 * Builds name-keyed lookup tables of the app's drawable, string, plural, string-array and font
 * resources and exposes them as extension properties on Res. Each table is a lazy delegate, so its
 * collector calls run once, on the first read of its property, and every later read returns that
 * same map. A table with no collector calls stays empty.
 */
@file:OptIn(InternalResourceApi::class)

package com.telvovia.desktop.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResourceMap: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().apply {
        _collectMainDrawable0Resources(this)
    }
}

/**
 * Collectors run in lexical order of their suffix, so 10 and 11 come before 1; each one is handed
 * this same mutable map to add its entries to.
 */
private val stringResourceMap: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().apply {
        _collectMainString0Resources(this)
        _collectMainString10Resources(this)
        _collectMainString11Resources(this)
        _collectMainString1Resources(this)
        _collectMainString2Resources(this)
        _collectMainString3Resources(this)
        _collectMainString4Resources(this)
        _collectMainString5Resources(this)
        _collectMainString6Resources(this)
        _collectMainString7Resources(this)
        _collectMainString8Resources(this)
        _collectMainString9Resources(this)
    }
}

/**
 * No collector is called for this map or for the font map, so allStringArrayResources and
 * allFontResources are always empty.
 */
private val stringArrayResourceMap: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().apply {
    }
}

private val pluralStringResourceMap: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().apply {
        _collectMainPlurals0Resources(this)
    }
}

private val fontResourceMap: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().apply {
    }
}

/**
 * Each getter only hands back the shared lazily built map, so callers all see one instance.
 */
@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourceMap

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal val Res.allStringResources: Map<String, StringResource>
    get() = stringResourceMap

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourceMap

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourceMap

@OptIn(ExperimentalResourceApi::class, InternalResourceApi::class)
internal val Res.allFontResources: Map<String, FontResource>
    get() = fontResourceMap
