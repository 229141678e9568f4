package io.eltavan.ytmedia.proxy

import io.eltavan.ytmedia.cache.MediaCache
import io.eltavan.ytmedia.cache.SegmentFill
import io.eltavan.ytmedia.cache.isMediaCacheStorageFault
import io.eltavan.ytmedia.proto.ProtoReader
import io.eltavan.ytmedia.proto.message
import io.eltavan.ytmedia.sabr.FormatId
import io.eltavan.ytmedia.sabr.MediaHeader
import io.eltavan.ytmedia.sabr.SabrParts
import io.eltavan.ytmedia.ump.readUmpPartHeader
import java.io.EOFException
import kmpcommon.io.AsyncSource
import kmpcommon.log.Logger
import okio.Buffer

/**
 * A write-through tee on a raw SABR UMP response stream.
 *
 * Wraps the live SABR network body and forwards every byte downstream untouched,
 * while sniffing the UMP framing with a second parser so whole segments
 * (`MEDIA_HEADER` + `MEDIA_DATA` + `MEDIA_END`) can be persisted to a
 * [MediaCache] as they stream past.
 *
 * ### Crash isolation
 *
 * A caching fault never fails the live playback read: only the local
 * parse/cache-write work is wrapped, and the byte count of each read is returned
 * unconditionally. If the sniffer hits anything it cannot reconcile (data for an
 * id it never saw a header for, a truncated segment, a parser exception), it
 * flips a sticky flag and **stops capturing for the rest of the stream** rather
 * than guessing, so partial segments are never committed. Open fills are
 * aborted, the failure is logged, and bytes keep flowing downstream.
 */
class SabrCacheTee(
    private val network: AsyncSource,
    private val cache: MediaCache,
    logger: Logger?,
    private val verbose: Boolean,
    /** Invoked when a caching error is a media-cache storage fault. */
    private val onStorageFault: (Throwable) -> Unit,
) : AsyncSource {
    private val logger = logger?.fork("sabr-fill")

    /** Bytes delivered downstream but not yet consumed by the sniffer. */
    private val scan = Buffer()

    /** A segment opened by `MEDIA_HEADER`, filled by `MEDIA_DATA` until `MEDIA_END`. */
    private class OpenSeg(val fill: SegmentFill, val length: Long) {
        var remaining: Long = length
    }

    /** Open segments keyed by `MEDIA_HEADER` header id. */
    private val open = LinkedHashMap<Int, OpenSeg>()

    private var inPayload = false
    private var partId = 0
    private var partRemaining = 0L

    /** Accumulates a `MEDIA_HEADER` payload until the part completes. */
    private var headerBuf: Buffer? = null

    /** The next `MEDIA_DATA` payload byte is the segment id, not data. */
    private var dataNeedId = false
    private var curSeg: OpenSeg? = null

    /** `FORMAT_INITIALIZATION_METADATA` payload accumulated across data chunks. */
    private var fimBuf: Buffer? = null

    /** Payload of a control part that is logged once complete. */
    private var ctrlBuf: Buffer? = null

    private var illegalState = false
    private var finished = false
    private var sealedSegments = 0
    private var sealedBytes = 0L

    override suspend fun read(sink: Buffer, byteCount: Long): Long {
        val n = network.read(sink, byteCount)
        if (n == -1L) {
            finish()
            return -1L
        }
        // Once capture is disabled, no more bytes are copied into scan, and the sticky flag is
        // never cleared for this stream.
        if (!illegalState) {
            // Only the last n bytes of sink are new; earlier bytes already in sink were scanned on
            // previous reads. copyTo leaves sink intact, so downstream still receives every byte.
            sink.copyTo(scan, sink.size - n, n)
            try {
                dispatch()
            } catch (t: Throwable) {
                markIllegal("parse or cache-write error: ${t.message}", t)
                // Storage faults are reported to the owner; the live read is
                // returned either way.
                if (t.isMediaCacheStorageFault()) onStorageFault(t)
            }
        }
        // The byte count is returned even when capture failed or is disabled, so a caching problem
        // never changes what the caller reads.
        return n
    }

    override fun close() {
        // The network source is closed before open fills are aborted.
        network.close()
        finish()
    }

    /** Consume complete parts from [scan]; stops at a partial part (need more bytes). */
    private fun dispatch() {
        while (!illegalState) {
            if (!inPayload) {
                val head = try {
                    // Peek first so a header split across reads leaves scan untouched; the real
                    // read below consumes it only once it is complete.
                    scan.peek().readUmpPartHeader()
                } catch (e: EOFException) {
                    return
                }
                scan.readUmpPartHeader()
                partId = head.partId
                partRemaining = head.size
                inPayload = true
                if (verbose) logger?.debug { "sabr-part: id=$partId size=${head.size}" }
                startPart()
            }
            // startPart can disable capture, for example MEDIA_DATA arriving while a segment is
            // still current.
            if (illegalState) return
            if (!consumePayload()) return
        }
    }

    private fun startPart() {
        when (partId) {
            // MEDIA_HEADER
            20 -> headerBuf = Buffer()
            // MEDIA_DATA
            21 -> {
                if (curSeg != null) {
                    markIllegal("MEDIA_DATA began with an unfinished segment")
                    return
                }
                dataNeedId = true
            }
            // Control parts logged only when verbose
            35,
            43,
            -> {
                // Buffered only when the result will be logged; otherwise the payload is skipped
                // as it streams.
                if (verbose) ctrlBuf = Buffer()
            }
            // FORMAT_INITIALIZATION_METADATA
            42 -> fimBuf = Buffer()
            // SABR error and stream protection status
            44,
            58,
            -> {
                if (logger != null) ctrlBuf = Buffer()
            }
        }
    }

    /**
     * Advance one part's payload. Returns false when it needs more bytes
     * ([scan] is empty) or capture was disabled; the caller must yield.
     */
    private fun consumePayload(): Boolean {
        // A zero-length part has nothing to read and is closed at once, without waiting for more
        // bytes.
        if (partRemaining == 0L) return endPart()
        if (scan.size == 0L) return false

        when (partId) {
            // MEDIA_HEADER
            20 -> {
                val take = minOf(partRemaining, scan.size)
                headerBuf!!.write(scan, take)
                partRemaining -= take
            }
            // MEDIA_DATA
            21 -> {
                if (dataNeedId) {
                    // The id byte is read unsigned, 0 to 255, matching the keys stored from
                    // MEDIA_HEADER.
                    val id = (scan.readByte().toInt() and 0xFF)
                    partRemaining -= 1
                    dataNeedId = false
                    curSeg = open[id]
                    if (curSeg == null) {
                        markIllegal("MEDIA_DATA for unopened id $id")
                        return false
                    }
                } else {
                    val seg = curSeg!!
                    // Checks the whole rest of this part against what the segment still owes
                    // before writing, so an overrun is caught before any byte past contentLength
                    // reaches the fill.
                    if (partRemaining > seg.remaining) {
                        markIllegal(
                            "MEDIA_DATA overruns id: $partRemaining owed vs " +
                                "${seg.remaining} expected",
                        )
                        return false
                    }
                    val take = minOf(partRemaining, scan.size)
                    seg.fill.sink.write(scan, take)
                    seg.remaining -= take
                    partRemaining -= take
                }
            }
            // MEDIA_END
            22 -> {
                // The payload is the segment id byte and nothing else.
                if (partRemaining != 1L) {
                    markIllegal("MEDIA_END payload is $partRemaining bytes, expected 1")
                    return false
                }
                val id = (scan.readByte().toInt() and 0xFF)
                partRemaining -= 1
                // Removed before the length check, so a short segment aborted here is not aborted
                // again by abortOpen.
                val seg = open.remove(id)
                if (seg == null) {
                    markIllegal("MEDIA_END for unopened id $id")
                    return false
                }
                if (seg.remaining > 0L) {
                    // A short segment must never be committed: abort.
                    seg.fill.abort()
                    markIllegal("MEDIA_END for id $id short by ${seg.remaining} bytes")
                    return false
                }
                seg.fill.commit()
                // sealedBytes adds contentLength, which equals the bytes written once remaining
                // reaches 0.
                sealedSegments++
                sealedBytes += seg.length
            }
            else -> {
                // Format init metadata and control parts are buffered when a
                // buffer was opened for them; anything else is skipped as it streams.
                val take = minOf(partRemaining, scan.size)
                val buf = if (partId == 42) {
                    fimBuf
                } else {
                    ctrlBuf
                }
                // Parts without an open buffer, including unknown ids and control parts not being
                // logged, are skipped without copying.
                if (buf != null) buf.write(scan, take) else scan.skip(take)
                partRemaining -= take
            }
        }
        // Ends the part as soon as its last byte is taken, so inPayload is cleared before the next
        // header is read.
        return if (partRemaining == 0L) endPart() else true
    }

    /** Handle a completed part's payload. Always returns true (keep dispatching). */
    private fun endPart(): Boolean {
        when (partId) {
            // MEDIA_HEADER
            20 -> {
                val payload = headerBuf!!.readByteArray()
                headerBuf = null
                val h = MediaHeader.from(ProtoReader(payload).readAllFields())
                // A second header for an id that is still open disables capture instead of
                // replacing the open fill.
                if (h.headerId in open) {
                    markIllegal("duplicate MEDIA_HEADER id ${h.headerId}, still open")
                } else {
                    if (verbose) {
                        logger?.debug {
                            "sabr-header: id=${h.headerId} idx=${h.segmentIndex} len=${h.contentLength}"
                        }
                    }
                    // A missing start time is only logged; the segment is still opened and cached.
                    if (h.segmentIndex != 0 && h.startMs == null) {
                        if (verbose) {
                            logger?.debug {
                                "sabr-header: id=${h.headerId} idx=${h.segmentIndex} has no start time"
                            }
                        }
                    }
                    // remaining starts at contentLength and counts down with each MEDIA_DATA byte;
                    // it must reach 0 by MEDIA_END.
                    open[h.headerId] = OpenSeg(cache.openSegmentFill(h), h.contentLength)
                }
            }
            // MEDIA_DATA
            21 -> curSeg = null
            // FORMAT_INITIALIZATION_METADATA
            42 -> {
                val buf = fimBuf!!
                fimBuf = null
                val size = buf.size
                // A malformed FORMAT_INITIALIZATION_METADATA only disables capture.
                var error: Throwable? = null
                val fmt = try {
                    // Parsed from a peek so the full payload is still in buf for putFormatInit
                    // below; size is taken first for the same reason.
                    ProtoReader(buf.peek(), size).readAllFields().message(2)?.let { FormatId.from(it) }
                } catch (t: Throwable) {
                    error = t
                    null
                }
                if (fmt == null) {
                    markIllegal("parse FORMAT_INITIALIZATION_METADATA failed ${error?.message}", error)
                } else {
                    cache.index.putFormatInit(fmt.itag, fmt.lmt, buf.readByteArray())
                    if (verbose) {
                        logger?.debug {
                            "sabr-fim: ${fmt.itag}@${fmt.lmt} stored (${size}b)"
                        }
                    }
                }
            }
            else -> {
                val buf = ctrlBuf
                if (buf != null) {
                    val payload = buf.readByteArray()
                    ctrlBuf = null
                    logControlPart(payload)
                }
            }
        }
        inPayload = false
        return true
    }

    private fun finish() {
        // Both end of stream and close call this; the flag makes the abort and summary happen
        // once.
        if (finished) return
        finished = true
        abortOpen()
        if (sealedSegments > 0) {
            if (verbose) logger?.debug { "sabr-cache: fill closed, $sealedSegments segments (${sealedBytes} bytes)" }
        }
    }

    private fun abortOpen() {
        open.values.forEach {
            // Abort failures are logged and swallowed so that close and markIllegal never throw
            // from here.
            runCatching { it.fill.abort() }.onFailure { t -> logger?.log(Logger.Level.WARN, "sabr-fill abort failed", t) }
        }
        open.clear()
    }

    private fun markIllegal(reason: String, cause: Throwable? = null) {
        // Only the first reason is logged; later faults in the same stream are ignored.
        if (illegalState) return
        illegalState = true
        logger?.log(Logger.Level.WARN, "sabr-fill disabled (illegal state): $reason", cause)
        abortOpen()
    }

    /** Logs a completed control part. */
    private fun logControlPart(payload: ByteArray) {
        when (partId) {
            35,
            43,
            -> {
                if (verbose) logger?.debug { "sabr-part $partId: ${payload.size}b" }
            }
            // SABR error
            44 -> logger?.log(Logger.Level.WARN, "sabr-error: ${SabrParts.parseErrorMessage(payload)}")
            // Stream protection status
            58 -> {
                val s = SabrParts.parseStreamProtectionStatus(payload)
                if (s == 3) logger?.log(Logger.Level.WARN, "stream-protection-status=3 (invalid PO token \u2014 media will stop)") else if (verbose) logger?.debug { "stream-protection-status=$s" }
            }
        }
    }

}
