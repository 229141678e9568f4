/*
 * File.usableSpace gives 0 when no partition is found; that case becomes null.
 */
package io.eltavan.ytmedia.cache

import java.io.File
import okio.Path

actual fun usableSpaceBytes(dir: Path): Long? = File(dir.toString()).usableSpace.takeIf { it > 0 }
