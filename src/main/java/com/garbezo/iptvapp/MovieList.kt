/*
 * Process-wide singleton holding a mutable lastId counter that starts at zero.
 */
package com.garbezo.iptvapp

object MovieList {

    var lastId: Long = 0
    private val movies: Lazy<Unit> = lazy {
        Unit
    }
}
