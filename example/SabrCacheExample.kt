// Example: tees a recorded SABR UMP response (sample.ump, standing in for the SABR server's network
// body, which cannot be reached here) into a media cache, then reads the cached segments back.
package example

import io.eltavan.ytmedia.cache.openMediaCache
import io.eltavan.ytmedia.proxy.SabrCacheTee
import kmpcommon.io.AsyncSource
import kmpcommon.log.Logger
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

/** Usage: `<cache dir> <response file> [itag lmt]`. */
fun main(args: Array<String>) = runBlocking {
  require(args.size == 2 || args.size == 4) { "usage: <cache dir> <response file> [itag lmt]" }
  val cache = openMediaCache(args[0].toPath())
  val body = FileSystem.SYSTEM.source(args[1].toPath()).buffer()
  // The host's part: the recorded file is the network body.
  val network = object : AsyncSource {
    override suspend fun read(sink: Buffer, byteCount: Long): Long = body.read(sink, byteCount)

    override fun close() = body.close()
  }
  val tee = SabrCacheTee(network, cache, Logger("example"), verbose = true) { println("storage fault: $it") }
  val downstream = Buffer()
  var forwarded = 0L
  while (true) {
    val n = tee.read(downstream, 100L)
    if (n == -1L) break
    forwarded += n
    downstream.clear()
  }
  tee.close()
  println("forwarded $forwarded bytes; cache totalSize ${cache.blobs.totalSize()}")
  if (args.size == 2) return@runBlocking
  val itag = args[2].toInt()
  val lmt = args[3].toLong()
  var seg = 0
  while (true) {
    val header = cache.index.findBySegmentIndex(itag, lmt, seg) ?: break
    val source = cache.blobs.read(header.cacheKey, header.startRange, header.contentLength)
    val bytes = source?.buffer()?.use { it.readByteArray() }
    println(
      "segment $seg: bytes ${header.startRange}..${header.startRange + header.contentLength - 1}, " +
        "read back ${bytes?.size ?: "nothing"}",
    )
    seg++
  }
  println("formatInit: ${cache.index.formatInit(itag, lmt)?.size ?: 0} bytes")
}
