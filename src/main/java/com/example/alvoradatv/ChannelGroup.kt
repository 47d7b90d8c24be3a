/*
 * Names a channel group together with its entry count.
 */
package com.example.alvoradatv

data class ChannelGroup(
    val name: String,
    val count: Int
) {
    // Pages of 50 the group fills, as the channel list pages it; the category badge shows it.
    val pageCount get() = (count - 1).coerceAtLeast(0) / CHANNEL_PAGE_SIZE + 1
}
