/*
 * Navigation destinations, each with a display label, an icon from OffIcons and a premium flag;
 * only Playlist, Offcasts and Favourites set premium to true.
 */
package gr.quaratra.tv.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Route(val label: String, val icon: ImageVector, val premium: Boolean) {
    Home("Home", OffIcons.Home, false),
    Playlist("Playlist", OffIcons.List, true),
    Offcasts("Offcasts", OffIcons.Disc, true),
    Favourites("Favourites", OffIcons.Heart, true),
    Whisper("Whisper", OffIcons.Chat, false),
    Producers("Producers", OffIcons.Users, false),
    Account("Account", OffIcons.User, false),
    About("About", OffIcons.Info, false),
    Update("Update", OffIcons.Download, false),
}
