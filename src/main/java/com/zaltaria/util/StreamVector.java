/*
 * A Vector of strings filled from an array, in the array's order.
 */
package com.zaltaria.util;

import java.util.Arrays;
import java.util.Vector;

/**
 * A list of strings.
 */
public class StreamVector extends Vector<String> {

	public StreamVector(String[] items) {
		super(Arrays.asList(items));
	}
}
