/*
 * Names the two favourites categories, Songs and Offcasts, as enum constants.
 */
package gr.quaratra.tv.ui

enum class FavouritesTab { Songs, Offcasts }
