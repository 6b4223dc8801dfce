/*
 * An immutable share request that can only be built through Builder, whose setters return the
 * builder for chaining; anything not set stays null in the built object.
 */
package com.prinoren.core.common.share

/** What to share and where: sharePlatform ("FB", ...) and the link. */
class ShareObject private constructor(
    val sharePlatform: String?,
    val shareUrl: String?,
) {
    class Builder {
        private var sharePlatform: String? = null
        private var shareUrl: String? = null

        fun sharePlatform(sharePlatform: String?) = apply { this.sharePlatform = sharePlatform }

        fun shareUrl(shareUrl: String?) = apply { this.shareUrl = shareUrl }

        fun build() = ShareObject(sharePlatform, shareUrl)
    }
}
