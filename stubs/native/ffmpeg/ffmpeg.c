/* Stand-in for the ffmpeg library that WebSocketUtil and GLMediaPlayer load before MediaToolJNI.
 * The app calls nothing in it directly; it only has to load. */
