package lex.amsterdammusic.biz;

/**
 * How remote tracks are played. Streaming is the only mode.
 */
public enum StreamMode {
	STREAM
}
