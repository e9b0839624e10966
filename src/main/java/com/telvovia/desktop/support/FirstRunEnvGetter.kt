/*
 * Exposes System.getenv as a (String) -> String? function; an unset variable gives null.
 */
package com.telvovia.desktop.support

internal object FirstRunEnvGetter : (String) -> String? {
    override fun invoke(name: String): String? = System.getenv(name)
}
