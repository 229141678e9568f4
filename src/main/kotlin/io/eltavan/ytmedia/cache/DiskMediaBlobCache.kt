package io.eltavan.ytmedia.cache

import java.io.FileNotFoundException
import java.io.IOException
import kmpcommon.log.Logger
import kotlin.math.min
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.FileHandle
import okio.FileSystem
import okio.Path
import okio.Sink
import okio.Timeout
import okio.buffer

/**
 * Disk tier of [MediaBlobCache].
 *
 * **Layout:** `<root>/<key>/<start>_<len>.span`. A span is a sealed byte
 * range stored as a plain file; index rows are the authority.
 * Overlapping/adjacent spans may coexist.
 *
 * **Commit:** bytes stream into `<key>/<start>__<id>.tmp`; a full or final
 * block is atomic-moved to `<start>_<len>.span` before its row is inserted,
 * so a row always has its file. A write rolls to a new block once the
 * current one reaches [maxSpanBytes].
 *
 * **Pin/evict:** an open [PinnedSource] pins its spans for its whole
 * lifetime; eviction skips pinned spans and deletes victim files outside
 * the lock.
 *
 * **Concurrency:** one lock serialises index, budget, pin and eviction state.
 */
internal class DiskMediaBlobCache(
    private val root: Path,
    private val fileSystem: FileSystem,
    private val index: BlobIndex,
    budgetBytes: Long = 512L * 1024 * 1024,
    private val maxSpanBytes: Long = 5L * 1024 * 1024,
    private val logger: Logger? = null,
) : MediaBlobCache {

    /** Every mutation (index, budget, pins, evictions) under ONE lock. */
    private val lock = Any()
    private var budget = budgetBytes
    private val pins = mutableMapOf<String, Int>() // span-id -> open readers
    private val inFlight = mutableSetOf<String>() // exact regions with a leader
    private val activeWriters = mutableSetOf<Long>() // ids of writers not yet finished
    private var writerId = 0L

    override fun totalSize(): Long = synchronized(lock) { index.totalSize() }

    override var maxSize: Long
        get() = synchronized(lock) { budget }
        set(bytes) {
            // Cap at free disk space plus current usage, minus 100 MiB of
            // headroom. Measured outside the lock.
            val usable = usableSpaceBytes(root)
            // Cap example: 1 GiB usable and 200 MiB cached gives 1024 + 200 - 100 = 1124 MiB. With
            // no free-space reading the requested size is kept, and a negative cap is raised to
            // zero on the next line.
            val capped = if (usable == null) bytes else min(bytes, usable + totalSize() - 100L * 1024 * 1024)
            val victims = synchronized(lock) {
                budget = capped.coerceAtLeast(0L)
                // Shrinks the index to the new budget. Pinned spans are skipped, so the total may
                // stay above it until their readers close.
                planEviction(0L)
            }
            // Rows are already gone from the index, so no reader can plan onto these files while
            // they are deleted.
            for (victim in victims) fileSystem.delete(victim, false)
        }

    override fun isCached(key: String, position: Long, length: Long): Boolean =
        synchronized(lock) { cover(cachedSpans(key), key, position, length) != null }

    /**
     * Bytes cached contiguously from [position]; when nothing is cached
     * there, the negated distance to the next cached span (bounded by the
     * requested range).
     */
    override fun cachedLength(key: String, position: Long, length: Long): Long = synchronized(lock) {
        if (length <= 0L) return@synchronized 0L
        val spans = cachedSpans(key)
        val end = position + length
        var cursor = position
        var si = 0
        while (cursor < end) {
            var bestEnd = cursor
            // Relies on spans sorted by start. `si` never moves back, so each span is examined
            // once.
            while (si < spans.size && spans[si].start <= cursor) {
                if (spans[si].end > bestEnd) bestEnd = spans[si].end
                si++
            }
            // No span starting at or before `cursor` reaches past it, so there is a hole and
            // contiguous coverage stops here.
            if (bestEnd <= cursor) break
            cursor = bestEnd
        }
        // Example: spans [0,100) and [50,200), position 10, length 300, gives 190. Example: a span
        // only at [50,80), position 20, length 100, gives -30.
        if (cursor > position) {
            min(cursor, end) - position
        } else {
            // With no span after `position`, the whole request is uncached and the result is
            // -length.
            val nextStart = spans.firstOrNull { it.start > position }?.start ?: end
            -(min(nextStart, end) - position)
        }
    }

    override fun read(key: String, position: Long, length: Long): PinnedSource? {
        var order: List<Chunk>? = null
        synchronized(lock) {
            // `return` here leaves read() itself, so a miss pins nothing.
            val chunks = cover(cachedSpans(key), key, position, length) ?: return null
            // Pin + touch atomically with the coverage decision, so a
            // concurrent eviction cannot pick these files in between.
            for (chunk in chunks) {
                // Pins are counted per span id, so several readers of one span each hold a pin.
                pin(spanId(chunk.key, chunk.start, chunk.len))
                index.touch(chunk.key, chunk.start, chunk.len)
            }
            order = chunks
        }
        val chunks = order ?: return null

        val opened = ArrayList<FileHandle>(chunks.size)
        for (chunk in chunks) {
            try {
                opened += fileSystem.openReadOnly(pathOf(chunk.key, chunk.start, chunk.len))
            } catch (failure: Throwable) {
                // StitchedSource, which would normally unpin, is never built on this path. So
                // handles are closed and every chunk is unpinned here.
                for (handle in opened) handle.close()
                val missing = failure is FileNotFoundException // vanished between cover and open
                synchronized(lock) {
                    for (pinned in chunks) unpin(spanId(pinned.key, pinned.start, pinned.len))
                    if (missing) {
                        // Drop the stale row so the next lookup re-reads the index.
                        index.delete(chunk.key, chunk.start, chunk.len)
                        // Dropping the key forces the next lookup to reload from the index and
                        // recheck each file.
                        spanCache.remove(chunk.key)
                    }
                }
                // Only a missing file becomes a miss. Other IOExceptions are wrapped, and anything
                // else is rethrown unchanged, after pins are released.
                if (!missing) throw if (failure is IOException)
                    MediaCacheStorageException("span open: ${failure.message}", failure)
                else failure
                logger?.log(Logger.Level.WARN, "span file missing, cache miss", failure)
                return null
            }
        }
        return StitchedSource(chunks, opened)
    }

    override fun writer(key: String, position: Long, length: Long): BlobWriter {
        if (length < 0L) {
            // Unknown region length admits neither exact-region single-flight
            // nor cover(); preserve prefix behavior and never suppress it.
            val writerId = synchronized(lock) { nextWriterId() }
            return RealBlobWriter(key, position, regionToken = null, writerId)
        }
        val token = flightToken(key, position, length)
        val writerId = synchronized(lock) {
            // Single-flight + already-cached dedupe: a covered range or an
            // in-flight leader for the SAME region means "persist nothing".
            if (cover(cachedSpans(key), key, position, length) != null || token in inFlight) {
                return NoOpBlobWriter()
            }
            // Must be removed in finish(), or later writers for this region would get no-op
            // writers.
            inFlight += token
            nextWriterId()
        }
        return RealBlobWriter(key, position, token, writerId)
    }

    /**
     * Sequential writer for ONE (key, span): bytes stream into a `.tmp`
     * block and roll at [maxSpanBytes]. A partial block is a strict prefix
     * of the range, so the persisted prefix is valid even if the stream
     * dies mid-block. Every index mutation serialises under the lock.
     */
    private inner class RealBlobWriter(
        private val key: String,
        position: Long,
        // null for an unbounded writer (length < 0): no in-flight entry to release.
        private val regionToken: String?,
        private val writerId: Long,
    ) : BlobWriter {
        private val dir = root.resolve(key)
        private var blockStart = position
        private var blockBytes = 0L
        private var tmp: Path? = null
        private var tmpSink: BufferedSink? = null

        // Set once commit() or abort() has run; later calls do nothing.
        private var released = false

        override val sink: BufferedSink = object : Sink {
            override fun write(source: Buffer, byteCount: Long) {
                try {
                    var left = byteCount
                    while (left > 0L) {
                        val output = tmpSink ?: openBlock()
                        // Never lets a block exceed maxSpanBytes. Example: a 5 MiB max with 4 MiB
                        // buffered and a 3 MiB write fills and seals 1 MiB, then writes 2 MiB into
                        // a new block.
                        val chunk = minOf(maxSpanBytes - blockBytes, left)
                        output.write(source, chunk)
                        blockBytes += chunk
                        left -= chunk
                        if (blockBytes >= maxSpanBytes) commitBlock() // full block: seal it; the next write opens a new one
                    }
                } catch (failure: MediaCacheStorageException) {
                    throw failure
                } catch (failure: IOException) {
                    throw MediaCacheStorageException("span write: ${failure.message}", failure)
                }
            }

            override fun flush() {
                tmpSink?.flush()
            }

            override fun timeout(): Timeout = Timeout.NONE

            override fun close() {
                tmpSink?.flush()
            }
        }.buffer()

        private fun openBlock(): BufferedSink {
            try {
                fileSystem.createDirectories(dir)
                // The writer id keeps concurrent writers at the same start out of each other's
                // temp files. The `__` and `.tmp` keep temp names apart from span names.
                val block = dir / "${blockStart}__$writerId.tmp"
                tmp = block
                return fileSystem.sink(block).buffer().also { tmpSink = it }
            } catch (failure: MediaCacheStorageException) {
                throw failure
            } catch (failure: IOException) {
                throw MediaCacheStorageException("span open: ${failure.message}", failure)
            }
        }

        /** Seal the current block into a span file + row under the lock. */
        private fun commitBlock() {
            try {
            val temp = tmp ?: return
            // Closing first drains the buffered bytes, so the moved file is complete.
            tmpSink?.close()
            tmpSink = null
            tmp = null
            val len = blockBytes
            blockBytes = 0L
            val start = blockStart
            // The next block starts where this one ends, keeping blocks contiguous.
            blockStart += len
            if (len == 0L) {
                fileSystem.delete(temp, false) // block was opened but never filled
                return
            }
            val final = dir / spanName(start, len)
            // Another writer sealed the same start and length. The index row is inserted without
            // touching that file.
            if (fileSystem.exists(final)) {
                // Same span already sealed by another owner. Moving the temp
                // over it would replace a file readers may still hold open;
                // delete-then-move would expose row-without-file. Delete
                // only the loser and index the existing span.
                fileSystem.delete(temp, false)
                synchronized(lock) {
                    index.insert(key, start, len)
                    addSpanToCache(key, start, len)
                }
                return
            }
            // The span file must exist BEFORE its row does, and the row must
            // not be visible (LRU candidate / read bounds) until the file is
            // complete.
            fileSystem.atomicMove(temp, final)
            val victims = synchronized(lock) {
                index.insert(key, start, len)
                addSpanToCache(key, start, len)
                planEviction(0L)
            }
            for (victim in victims) fileSystem.delete(victim, false)
            } catch (failure: MediaCacheStorageException) {
                throw failure
            } catch (failure: IOException) {
                throw MediaCacheStorageException("span commit: ${failure.message}", failure)
            }
        }

        override fun commit() = finish(commitTail = true)

        override fun abort() = finish(commitTail = false)

        private fun finish(commitTail: Boolean) {
            // commit() and abort() run at most once between them. Later calls do nothing.
            if (released) return
            released = true
            try {
                if (commitTail) {
                    // Pushes bytes still in the outer buffer through write(), which may roll
                    // blocks, before the partial tail is sealed. With no open block, commitBlock()
                    // returns at once.
                    sink.flush()
                    commitBlock()
                } else {
                    tmpSink?.close()
                    tmp?.let { fileSystem.delete(it, false) }
                    tmpSink = null
                    tmp = null
                }
            } finally {
                // Always release the in-flight entry and writer id, then
                // restore the budget. Pinned spans are skipped.
                val victims = synchronized(lock) {
                    // Unbounded writers have no token. Their writer id is still released.
                    regionToken?.let { inFlight -= it }
                    activeWriters -= writerId
                    planEviction(0L)
                }
                for (victim in victims) fileSystem.delete(victim, false)
            }
        }

    }

    /** Contiguous read across ordered spans, chunk by chunk, no seeks. */
    private inner class StitchedSource(
        private val chunks: List<Chunk>,
        private val handles: List<FileHandle>,
    ) : PinnedSource {
        private var idx = 0
        private var current: BufferedSource? = null
        private var currentRemaining = 0L
        private var closed = false

        override fun read(sink: Buffer, byteCount: Long): Long {
            check(!closed) { "closed" }
            while (true) {
                val input = current
                if (input != null && currentRemaining > 0L) {
                    // I/O failures surface as MediaCacheStorageException.
                    val n = try {
                        // Capped at the chunk's `take`, so bytes that the next chunk supplies are
                        // not emitted twice.
                        input.read(sink, minOf(byteCount, currentRemaining))
                    } catch (failure: MediaCacheStorageException) {
                        throw failure
                    } catch (failure: IOException) {
                        throw MediaCacheStorageException("span read: ${failure.message}", failure)
                    }
                    if (n == -1L) {
                        // The rest of this chunk is skipped and reading continues with the next
                        // one, so the stream ends up shorter than planned.
                        currentRemaining = 0L // truncated span: move on to the next chunk
                        continue
                    }
                    currentRemaining -= n
                    return n
                }
                closeCurrent()
                if (idx >= chunks.size) return -1L
                val chunk = chunks[idx]
                // Each handle is read from its chunk's `skip` offset.
                current = handles[idx].source(chunk.skip).buffer()
                idx++
                currentRemaining = chunk.take
            }
        }

        override fun timeout(): Timeout = Timeout.NONE

        override fun close() {
            if (closed) return
            closed = true
            closeCurrent()
            for (handle in handles) handle.close()
            // Unpinning comes after all handles are closed, so eviction cannot pick a file still
            // being read.
            synchronized(lock) { for (chunk in chunks) unpin(spanId(chunk.key, chunk.start, chunk.len)) }
        }

        private fun closeCurrent() {
            current?.close()
            current = null
            // Closes the handle of the chunk just finished. close() closes all handles again at
            // the end.
            if (idx > 0) handles[idx - 1].close()
        }
    }

    private fun pathOf(key: String, start: Long, len: Long): Path = root / key / spanName(start, len)

    private fun spanId(key: String, start: Long, len: Long): String = "$key $start $len"

    private fun nextWriterId(): Long {
        writerId += 1L
        activeWriters += writerId
        return writerId
    }

    private fun flightToken(key: String, position: Long, length: Long): String = "$key $position $length"

    /** One segment of a read plan: read `take` bytes of the span file from `skip`. */
    private class Chunk(val key: String, val start: Long, val len: Long, val skip: Long, val take: Long)

    private companion object {
        fun spanName(start: Long, len: Long): String = "${start}_$len.span"
    }

    private fun pin(id: String) {
        pins[id] = (pins[id] ?: 0) + 1
    }

    private fun unpin(id: String) {
        val count = pins[id] ?: return
        // The entry is removed at zero, so `pins` holds only spans with open readers.
        if (count <= 1) pins -= id else pins[id] = count - 1
    }

    /**
     * Per-key span list cache, most recently used last, bounded to a few
     * keys. Kept in step via addSpanToCache/removeSpanFromCache. Callers
     * hold [lock].
     */
    private val spanCache = LinkedHashMap<String, MutableList<BlobSpan>>()

    private fun cachedSpans(key: String): List<BlobSpan> {
        // Remove-and-reinsert moves the key to the most-recently-used end.
        spanCache.remove(key)?.let { spanCache[key] = it; return it }
        val loaded = mutableListOf<BlobSpan>()
        for (span in index.spansForKey(key)) {
            // Loading checks each file. Rows whose file is gone are deleted from the index.
            if (fileSystem.exists(pathOf(span.key, span.start, span.len))) {
                loaded += span
            } else {
                index.delete(span.key, span.start, span.len) // self-heal stale row
            }
        }
        spanCache[key] = loaded
        // Keeps at most 10 keys, dropping the least recently used first.
        while (spanCache.size > 10) {
            spanCache.remove(spanCache.keys.first())
        }
        return loaded
    }

    private fun addSpanToCache(key: String, start: Long, len: Long) {
        // An unloaded key is left alone. Its next load reads the row from the index.
        val spans = spanCache[key] ?: return // not loaded ⇒ the next read lists from the index
        if (spans.any { it.start == start && it.len == len }) return
        // Keeps the list sorted by start, which cover() and cachedLength() need. An equal start
        // goes after existing spans.
        val at = spans.indexOfFirst { it.start > start }
        if (at < 0) spans += BlobSpan(key, start, len)
        else spans.add(at, BlobSpan(key, start, len))
    }

    private fun removeSpanFromCache(key: String, start: Long, len: Long) {
        spanCache[key]?.removeAll { it.start == start && it.len == len }
    }

    /**
     * Coverage planner: spans sorted by start; a span only EXTENDS coverage
     * (`end > cursor`), so an overlapping duplicate is skipped and the
     * longest overlapping span wins. Null on any hole.
     */
    private fun cover(spans: List<BlobSpan>, key: String, position: Long, length: Long): List<Chunk>? {
        // An empty request is always covered, with an empty plan.
        if (length <= 0L) return emptyList()
        if (spans.isEmpty()) return null
        val end = position + length
        var si = 0
        val chunks = ArrayList<Chunk>()
        var cursor = position
        while (cursor < end) {
            var best: BlobSpan? = null
            var bestEnd = cursor
            while (si < spans.size && spans[si].start <= cursor) {
                val span = spans[si]
                if (span.end > bestEnd) {
                    bestEnd = span.end
                    best = span
                }
                si++
            }
            // Example: spans [0,100) and [40,160), request 20..150. This plans span 0 with skip 20
            // and take 80, then span 40 with skip 60 and take 50.
            val hit = best ?: return null // hole at `cursor`: miss
            val take = min(bestEnd - cursor, end - cursor)
            chunks += Chunk(key, hit.start, hit.len, skip = cursor - hit.start, take = take)
            cursor += take
        }
        return chunks
    }

    /**
     * LRU eviction sized for `incoming`: walks rows oldest-first and removes
     * those whose span-id has no open reader until the total fits the
     * budget. Returns the victim PATHS to delete AFTER leaving the lock.
     */
    private fun planEviction(incoming: Long): List<Path> {
        var total = index.totalSize()
        // Early exit when already within budget avoids walking the LRU order.
        if (total + incoming <= budget) return emptyList()
        val victims = ArrayList<Path>()
        for (row in index.lruOrder()) {
            if (total + incoming <= budget) break
            // Pinned spans are never victims, even if that leaves the total over budget.
            if (pins[spanId(row.key, row.start, row.len)].orZero() > 0) continue
            index.delete(row.key, row.start, row.len)
            removeSpanFromCache(row.key, row.start, row.len)
            // Tracked locally instead of requerying the index for every row.
            total -= row.len
            victims += pathOf(row.key, row.start, row.len)
        }
        return victims
    }

    private fun Int?.orZero(): Int = this ?: 0
}
