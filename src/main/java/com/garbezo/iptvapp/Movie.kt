/*
 * Serializable holder for one video entry: a numeric id, optional text fields, and image and video
 * URLs. equals and hashCode both use all seven fields, so they agree, and two instances with the
 * same values compare equal. toString shows only the id, title and three URLs.
 */
package com.garbezo.iptvapp

import java.io.Serializable

/**
 * Serializable, so a whole Movie can travel as an intent extra; PlaybackVideoFragment reads one
 * under the key "Movie".
 */
class Movie : Serializable {
    var id: Long = 0
    var title: String? = null
    var subtitle: String? = null
    var backgroundImageUrl: String? = null
    var cardImageUrl: String? = null
    var videoUrl: String? = null
    var description: String? = null
    companion object {}

    override fun hashCode(): Int {
        // Starts from the id's hash, then for each field in turn multiplies the running value by
        // 31 and adds that field's hash, with 0 for null; two Movies whose fields are all equal
        // therefore give the same value.
        var result: Int = id.hashCode()
        result = 31 * result + if (title != null) title.hashCode() else 0
        result = 31 * result + if (subtitle != null) subtitle.hashCode() else 0
        result = 31 * result + if (backgroundImageUrl != null) backgroundImageUrl.hashCode() else 0
        result = 31 * result + if (cardImageUrl != null) cardImageUrl.hashCode() else 0
        result = 31 * result + if (videoUrl != null) videoUrl.hashCode() else 0
        result = 31 * result + if (description != null) description.hashCode() else 0
        return result
    }

    override fun toString(): String {
        // Subtitle and description are left out of this text.
        return "Movie{" +
                "id=" + id +
                ", title='" + title + "'" +
                ", videoUrl='" + videoUrl + "'" +
                ", backgroundImageUrl='" + backgroundImageUrl + "'" +
                ", cardImageUrl='" + cardImageUrl + "'" +
                "}"
    }

    /**
     * Fields are checked in order and the first mismatch returns false; each nullable field
     * matches only an equal string, and null matches only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Movie) return false

        if (id != other.id) return false
        if (if (title != null) title != other.title else other.title != null) return false
        if (if (subtitle != null) subtitle != other.subtitle else other.subtitle != null) return false
        if (if (backgroundImageUrl != null) backgroundImageUrl != other.backgroundImageUrl else other.backgroundImageUrl != null) return false
        if (if (cardImageUrl != null) cardImageUrl != other.cardImageUrl else other.cardImageUrl != null) return false
        if (if (videoUrl != null) videoUrl != other.videoUrl else other.videoUrl != null) return false
        return if (description != null) description == other.description else other.description == null
    }
}
