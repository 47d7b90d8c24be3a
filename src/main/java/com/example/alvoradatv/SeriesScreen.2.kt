/*
 * Keeps a series screen's Compose state in separate MutableState holders and reaches each one only
 * through small create, get and set functions that read or write its value. A composition that
 * reads a getter is recomposed when the matching setter stores a different value, because
 * mutableStateOf compares values by structural equality by default. The create functions set the
 * starting values: null category, empty query, page 0, no selection, group or season, enter value
 * 0 and restore off. resetSelection writes several holders together to drop the current series
 * while leaving the rest as they were.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Starts as null, so getCategory returns null until setCategory stores a category.
 */
private fun createCategoryState(): MutableState<String?> = mutableStateOf(null)

private fun getCategory(categoryDelegate: MutableState<String?>): String? = categoryDelegate.value

private fun setCategory(categoryDelegate: MutableState<String?>, category: String?) {
    categoryDelegate.value = category
}

/**
 * Starts as the empty string rather than null, so getQuery never returns null and callers need no
 * null check.
 */
private fun createQueryState(): MutableState<String> = mutableStateOf("")

private fun getQuery(queryDelegate: MutableState<String>): String = queryDelegate.value

private fun setQuery(queryDelegate: MutableState<String>, query: String) {
    queryDelegate.value = query
}

private fun getPage(pageDelegate: MutableState<Int>): Int = pageDelegate.value

private fun setPage(pageDelegate: MutableState<Int>, page: Int) {
    pageDelegate.value = page
}

/**
 * Starts at 0; setPage stores any Int as given, with no range check.
 */
private fun createPageState(): MutableState<Int> = mutableStateOf(0)

private fun getSelectedKey(selectedKeyDelegate: MutableState<String?>): String? = selectedKeyDelegate.value

private fun setSelectedKey(selectedKeyDelegate: MutableState<String?>, selectedKey: String?) {
    selectedKeyDelegate.value = selectedKey
}

/**
 * Starts as null, which is also the value resetSelection writes back.
 */
private fun createSelectedKeyState(): MutableState<String?> = mutableStateOf(null)

private fun getSelectedGroup(selectedGroupDelegate: MutableState<String?>): String? = selectedGroupDelegate.value

private fun setSelectedGroup(selectedGroupDelegate: MutableState<String?>, selectedGroup: String?) {
    selectedGroupDelegate.value = selectedGroup
}

private fun createSelectedGroupState(): MutableState<String?> = mutableStateOf(null)

/**
 * Starts as null, which is also the value resetSelection writes back.
 */
private fun getChosenSeason(chosenSeasonDelegate: MutableState<Int?>): Int? = chosenSeasonDelegate.value

private fun setChosenSeason(chosenSeasonDelegate: MutableState<Int?>, chosenSeason: Int?) {
    chosenSeasonDelegate.value = chosenSeason
}

private fun createChosenSeasonState(): MutableState<Int?> = mutableStateOf(null)

private fun getListing(listingDelegate: MutableState<SeriesPage?>): SeriesPage? = listingDelegate.value

/**
 * A null page clears the listing; resetSelection stores null here.
 */
private fun setListing(listingDelegate: MutableState<SeriesPage?>, page: SeriesPage?) {
    listingDelegate.value = page
}

private fun getGroups(groupsDelegate: MutableState<List<ChannelGroup>>): List<ChannelGroup> = groupsDelegate.value

private fun setGroups(groupsDelegate: MutableState<List<ChannelGroup>>, groups: List<ChannelGroup>) {
    groupsDelegate.value = groups
}

private fun getError(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun getEnterDetails(enterDetailsDelegate: MutableState<Int>): Int = enterDetailsDelegate.value

private fun setEnterDetails(enterDetailsDelegate: MutableState<Int>, enterDetails: Int) {
    enterDetailsDelegate.value = enterDetails
}

/**
 * Starts at 0, the same value resetSelection writes back.
 */
private fun createEnterDetailsState(): MutableState<Int> = mutableStateOf(0)

private fun getRestoreDetails(restoreDetailsDelegate: MutableState<Boolean>): Boolean = restoreDetailsDelegate.value

private fun setRestoreDetails(restoreDetailsDelegate: MutableState<Boolean>, restoreDetails: Boolean) {
    restoreDetailsDelegate.value = restoreDetails
}

private fun createRestoreDetailsState(): MutableState<Boolean> = mutableStateOf(false)

private fun getProvider(providerDelegate: MutableState<SeriesArtworkProvider?>): SeriesArtworkProvider? = providerDelegate.value

private fun setProvider(providerDelegate: MutableState<SeriesArtworkProvider?>, provider: SeriesArtworkProvider?) {
    providerDelegate.value = provider
}

private fun getSourceChecked(sourceCheckedDelegate: MutableState<Boolean>): Boolean = sourceCheckedDelegate.value

private fun setSourceChecked(sourceCheckedDelegate: MutableState<Boolean>, sourceChecked: Boolean) {
    sourceCheckedDelegate.value = sourceChecked
}

/**
 * resetSelection does not touch this holder, so the artwork index stays when the selection is
 * cleared.
 */
private fun getArtwork(artworkDelegate: MutableState<SeriesArtworkIndex?>): SeriesArtworkIndex? = artworkDelegate.value

private fun setArtwork(artworkDelegate: MutableState<SeriesArtworkIndex?>, index: SeriesArtworkIndex?) {
    artworkDelegate.value = index
}

private fun getEpisodeImages(
    episodeImagesDelegate: MutableState<Map<Pair<Int, Int>, String>>,
): Map<Pair<Int, Int>, String> = episodeImagesDelegate.value

/**
 * The map type is read-only, so a change means passing a whole new map; a map with entries equal
 * to the current ones triggers no recomposition.
 */
private fun setEpisodeImages(
    episodeImagesDelegate: MutableState<Map<Pair<Int, Int>, String>>,
    episodeImages: Map<Pair<Int, Int>, String>,
) {
    episodeImagesDelegate.value = episodeImages
}

// Clears the selected series, its group, season, listing and the details state.
private fun resetSelection(
    selectedKeyDelegate: MutableState<String?>,
    selectedGroupDelegate: MutableState<String?>,
    chosenSeasonDelegate: MutableState<Int?>,
    listingDelegate: MutableState<SeriesPage?>,
    enterDetailsDelegate: MutableState<Int>,
    restoreDetailsDelegate: MutableState<Boolean>,
) {
    // Only the six holders passed in are written; category, query, page, groups, error, provider,
    // source check, artwork and episode images keep their values.
    setSelectedKey(selectedKeyDelegate, null); setSelectedGroup(selectedGroupDelegate, null)
    setChosenSeason(chosenSeasonDelegate, null); setListing(listingDelegate, null)
    // The enter value returns to 0 and restore to false, the same values the create functions
    // give, so the details state matches a newly created one.
    setEnterDetails(enterDetailsDelegate, 0); setRestoreDetails(restoreDetailsDelegate, false)
}
