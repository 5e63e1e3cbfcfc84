/*
 * A plain holder of three tag strings, each null until assigned.
 */
package lex.amsterdammusic.biz;

/** A track's tags. */
public class TrackInfo {
	public String artist, album, year;
}
