package com.garbezo.iptvapp

/** The panel's answer, named as its JSON names it and read by Gson. */
data class ApiResponse(
    val status: String?,
    val company: String?,
    val ultra_stable: Boolean?,
    val channels: List<Channel>?
)

data class Channel(val id: Int, val name: String, val stream_url: String)
