/*
 * Runs a user search for the jam invite picker and writes the results or an error into the view
 * model's UI state. Before and after the repository call, it checks that the query still equals
 * jamInviteQuery, so a response to an outdated query is dropped.
 */
package com.example.furumi_android.ui.player

suspend fun PlayerViewModel.searchJamInviteUsers(query: String) {
    // A blank or superseded query returns without setting the loading flag.
    if (query != uiState.value.jamInviteQuery || query.isBlank()) return

    _uiState.value = _uiState.value.copy(isJamInviteSearchLoading = true)

    playerRepository.searchJamUsers(query)
        .onSuccess { results ->
            if (query != _uiState.value.jamInviteQuery) return@onSuccess

            val connectedState = uiState.value.connectedDevicesState
            val activeJamId = connectedState?.currentJamId
            // Members of the current jam, else of the first active or owned one, are left out
            // of the results.
            val jamMemberUserIds = connectedState
                ?.jams
                .orEmpty()
                .let { jams -> jams.firstOrNull { it.id == activeJamId } ?: jams.firstOrNull { it.isActive || it.isOwner } }
                ?.members
                .orEmpty()
                .map { it.userId }
                .toSet()

            _uiState.value = _uiState.value.copy(
                isJamInviteSearchLoading = false,
                jamInviteUsers = results.filterNot { it.id in jamMemberUserIds }
            )
        }
        .onFailure { error ->
            if (query != _uiState.value.jamInviteQuery) return@onFailure

            // The error goes to connectedDevicesError, and any earlier jamInviteUsers list stays
            // in place.
            _uiState.value = _uiState.value.copy(
                isJamInviteSearchLoading = false,
                connectedDevicesError = error.message ?: "Unable to search users"
            )
        }
}
