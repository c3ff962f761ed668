/* Stand-in for libffmpeg, the codecs under the camera player and the cloud client (GLMediaPlayer
 * and WebSocketUtil load it). The stand-ins in MediaToolJNI decode nothing, so it is empty. */
