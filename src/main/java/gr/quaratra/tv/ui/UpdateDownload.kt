package gr.quaratra.tv.ui

import androidx.compose.runtime.State
import gr.quaratra.tv.data.Updater

/**
 * Starts downloading the update, but only when the current state reports one as available.
 */
internal suspend fun downloadIfAvailable(state: State<Updater.State>) {
    // The state is read once per call; when available is null, nothing is downloaded.
    if (state.value.available != null) Updater.download()
}
