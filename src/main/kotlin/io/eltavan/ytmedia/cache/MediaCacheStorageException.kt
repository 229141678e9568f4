package io.eltavan.ytmedia.cache

import java.io.IOException

/**
 * An I/O fault of the media cache's own storage (span files), as opposed to the stream it caches.
 */
class MediaCacheStorageException(
  message: String,
  cause: Throwable? = null,
) : IOException(message, cause)

/** True when this throwable, or any of its causes, is a [MediaCacheStorageException]. */
fun Throwable.isMediaCacheStorageFault(): Boolean =
  generateSequence(this) { it.cause }.any { it is MediaCacheStorageException }
