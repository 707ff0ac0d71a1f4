/*
 * Static helpers that convert between arrays and lists and search a long array by linear scan.
 */
package com.allevia.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class SimpleUtils
{	
	/**
	 * A null array yields an empty list, not null.
	 */
	public static List arrayToList(Object[] array)
	{
		List l = new ArrayList();
		for (int i=0; array != null && i < array.length; i++)
			l.add(array[i]);
		
		return l;
	}
	
	/**
	 * Returns the index of the first element equal to l, or -1 when nothing matches or the array
	 * is null.
	 */
	public static int search (long l, long[] array)
	{
		if (array == null)
			return -1;
		
		for (int i = 0; i < array.length; i++)
			if (array[i] == l)
				return i;
		
		return -1;		
	}
	
	/**
	 * Each element must be a non-null Long, or the cast or unboxing throws.
	 */
	public static long[] listToLongArray(List list)
	{
		if (list == null)
			return null;
		
		int size = list.size();
		long[] longArray = new long[size];
		for (int i = 0; i < size; i++)
			longArray[i] = ((Long)(list.get(i))).longValue();
		
		return longArray;
	}
	
	/**
	 * For a primitive componentClass, Array.set unwraps each element; a mismatched element throws
	 * IllegalArgumentException.
	 */
	public static Object listToArray(List list, Class componentClass)
	{
		if (list == null)
			return null;
		
		int size = list.size();
		Object retArray = Array.newInstance(componentClass, size);
		for (int i = 0; i < size; i++)
			Array.set(retArray, i, list.get(i));
		
		return retArray;
	}
}
