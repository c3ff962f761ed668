/* Stand-in for libturbojpeg, the JPEG codec under the camera player (GLMediaPlayer loads it).
 * The player stand-in in MediaToolJNI decodes nothing, so it is empty. */
