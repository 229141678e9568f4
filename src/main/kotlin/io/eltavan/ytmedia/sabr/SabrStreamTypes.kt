package io.eltavan.ytmedia.sabr

/** The client identity a [SabrStreamSpec] sends to the server. */
class ClientInfo

/** One adaptive format a [SabrStreamSpec] may stream. */
class AdaptiveFormat

/** One caption track of a [SabrStreamSpec]'s video. */
class CaptionTrack
