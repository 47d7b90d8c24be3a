package com.example.alvoradatv

/**
 * Returns the number of channels of a kind together with the current page of
 * them.
 */
internal fun loadPageSlice(
  cache: PlaylistCache,
  kind: ChannelKind,
  page: Int,
): Pair<Int, List<PlaylistChannel>> =
  cache.count(kind) to cache.page(kind, page)
