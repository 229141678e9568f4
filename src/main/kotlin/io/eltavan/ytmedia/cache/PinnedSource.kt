package io.eltavan.ytmedia.cache

import okio.Source

/**
 * 一個讀取端 pin —— 呼叫方用完後需 close()。
 */
interface PinnedSource : Source
