package io.eltavan.ytmedia.cache

import okio.Path

/**
 * Bytes still free on the volume that holds [dir], or null when that cannot be read.
 */
expect fun usableSpaceBytes(dir: Path): Long?
