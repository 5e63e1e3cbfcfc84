/*
 * Null-safe equality helper.
 */
package lex.amsterdammusic.biz;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	static boolean equal(final Object a, final Object b) {
		return (a == b) || (a != null && a.equals(b));
	}
}
