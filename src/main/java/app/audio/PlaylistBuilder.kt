/*
 * Declares an empty PlaylistBuilder class in the app.audio package, with no members.
 */
package app.audio

class PlaylistBuilder
