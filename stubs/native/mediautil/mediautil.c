/* Stand-in for libmediautil, the media helpers under the camera player (GLMediaPlayer loads it).
 * The player stand-in in MediaToolJNI needs nothing from it, so it is empty. */
