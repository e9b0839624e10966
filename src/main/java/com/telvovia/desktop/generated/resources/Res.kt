/*
 * Maps a relative path onto one fixed composeResources folder, either loading its bytes or giving
 * its URI; the nested objects hold no members.
 */
package com.telvovia.desktop.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * Suspends while reading; the path is appended unchanged, so "a.png" resolves under the fixed
   * prefix.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.telvovia.desktop.generated.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.telvovia.desktop.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
