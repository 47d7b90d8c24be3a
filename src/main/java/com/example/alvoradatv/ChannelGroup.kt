/*
 * Names a channel group together with its entry count.
 */
package com.example.alvoradatv

data class ChannelGroup(
    val name: String,
    val count: Int
)
