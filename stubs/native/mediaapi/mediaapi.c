/* Stand-in for libmediaapi, the media stack under the camera player (GLMediaPlayer loads it).
 * The player stand-in in MediaToolJNI needs nothing from it, so it is empty. */
