/*
 * Glide URL whose cache key is id, so different URLs sharing an id share one cache entry.
 */
package com.nordara.onstation

import com.bumptech.glide.load.model.GlideUrl

class CustomGlideUrl(url: String, val id: String) : GlideUrl(url) {

    override fun getCacheKey(): String {
        return id
    }
}
