/*
 * Checks StringHelper and SimpleUtils on fixed examples: bytes to and from space-separated
 * numbers, zero filling, the digit check, and array, list and search helpers.
 */
package com.allevia.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UtilitiesTest
{
    @Test
    public void stringHelperAndSimpleUtils()
    {
        byte[] bytes = { 7, 8, -16, 45 };
        // Signed bytes print with their sign, so -16 stays -16, and the next line parses the same
        // text back to equal bytes.
        assertEquals("7 8 -16 45", StringHelper.byteArrayToNumberString(bytes));
        assertArrayEquals(bytes, StringHelper.numberStringToByteArray("7 8 -16 45"));

        assertEquals("007", StringHelper.zeroFill("7", 3));
        // When the string is longer than the width, zeroFill keeps its first characters: "1234" at
        // width 2 gives "12".
        assertEquals("12", StringHelper.zeroFill("1234", 2));
        assertEquals("000", StringHelper.zeroFill(null, 3));
        assertTrue(StringHelper.isNaN("42"));
        assertFalse(StringHelper.isNaN("4x"));

        assertEquals(Arrays.asList("a", "b"), SimpleUtils.arrayToList(new Object[] { "a", "b" }));
        assertTrue(SimpleUtils.arrayToList(null).isEmpty());
        assertEquals(1, SimpleUtils.search(5, new long[] { 1, 5, 9 }));
        // search answers the index of the value, or -1 when it is absent.
        assertEquals(-1, SimpleUtils.search(4, new long[] { 1, 5, 9 }));

        List<Object> list = Arrays.asList(3L, 4L);
        assertArrayEquals(new long[] { 3, 4 }, SimpleUtils.listToLongArray(list));
        assertArrayEquals(new Long[] { 3L, 4L }, (Long[]) SimpleUtils.listToArray(list, Long.class));
    }
}
