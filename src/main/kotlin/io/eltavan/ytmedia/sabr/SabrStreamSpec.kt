package io.eltavan.ytmedia.sabr

/** Input describing a SABR stream. */
class SabrStreamSpec(
  val videoId: String,
  /** The SABR streaming URL. */
  val sabrUrl: String,
  /** Raw ustreamer config bytes. */
  val ustreamerConfig: ByteArray,
  /** Decoded PO token bytes, or null when absent. */
  val poToken: ByteArray?,
  /** Client identity sent to the server. */
  val clientInfo: ClientInfo,
  val formats: List<AdaptiveFormat>,
  val captionTracks: List<CaptionTrack>,
  /** HTTP User-Agent, or null when absent. */
  val userAgent: String?,
)
