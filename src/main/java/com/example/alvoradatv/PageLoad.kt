package com.example.alvoradatv

import androidx.compose.runtime.MutableState

/**
 * Returns the number of channels of a kind together with the current page of
 * them.
 */
internal fun loadPageSlice(
  cache: PlaylistCache,
  kind: ChannelKind,
  pageState: MutableState<Int>,
): Pair<Int, List<PlaylistChannel>> =
  cache.count(kind) to cache.page(kind, pageState.value)
