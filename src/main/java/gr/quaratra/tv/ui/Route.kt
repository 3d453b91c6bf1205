package gr.quaratra.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries keep declaration order; premium is true only for Playlist, Offcasts and Favourites.
 */
enum class Route(val label: String, val icon: ImageVector, val premium: Boolean) {
    Home("Home", OffIcons.home, false),
    Playlist("Playlist", OffIcons.list, true),
    Offcasts("Offcasts", OffIcons.disc, true),
    Favourites("Favourites", OffIcons.heart, true),
    Whisper("Whisper", OffIcons.chat, false),
    Producers("Producers", OffIcons.users, false),
    Account("Account", OffIcons.user, false),
    About("About", OffIcons.info, false),
    Update("Update", OffIcons.download, false),
}
