package io.eltavan.ytmedia.cache

/**
 * Cache statistics a host may attach to a [MediaCache].
 */
interface CacheStats
