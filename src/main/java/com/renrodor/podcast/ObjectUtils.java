/*
 * Compares two references for equality where either may be null.
 */
package com.renrodor.podcast;

/**
 * Null-safe comparison.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
