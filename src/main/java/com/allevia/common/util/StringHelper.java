/*
 * Static string helpers that turn byte arrays into space-separated decimal text and back, left-pad
 * values with zeros to a fixed width, and test whether text parses as an int.
 */
package com.allevia.common.util;

import java.util.StringTokenizer;

public class StringHelper
{
	/*
	 * byteArrayToNumberString converts a byte array like <7,8,16,45> to a string like "7 8 16 45"
	 */
	public static String byteArrayToNumberString (byte[] theByteArray)
	{
		// Bytes are signed, so a stored 200 appears as -56; an empty array gives an empty string.
		String stringResult = "";
		if (theByteArray == null)
			return null;
		for (int i = 0; i < theByteArray.length; i++)
		{
			byte b = theByteArray[i];
			Integer number = new Integer(b);
			if (i != 0)
				stringResult += " ";
			stringResult += number.toString();
		}
	    
	    return stringResult;
	}

	/*
	 * Recreates the byte array from a string made by byteArrayToNumberString.
	 */
	public static byte[] numberStringToByteArray (String numberString)
	{
		byte[] theByteArray = null;
		if (numberString == null)
			return null;
		StringTokenizer tokenizer = new StringTokenizer(numberString);
		// Any whitespace separates tokens; a non-integer token throws NumberFormatException, and
		// byteValue keeps only the low eight bits, so 300 becomes 44.
		theByteArray = new byte[tokenizer.countTokens()];
		int index = 0;
		while (tokenizer.hasMoreTokens())
		{
			String numberStringToken = tokenizer.nextToken();
			Integer number = new Integer(numberStringToken);
			theByteArray[index] = number.byteValue();
			index++;
		}		
		return theByteArray;
	}
	
	public static String zeroFill(String value, int fillWidth)
	{
		String retValue = value;
		int len = 0;
		
		// Widths below 2 return value unchanged, null included.
		if (fillWidth < 2)
			return value;
		
		// Null becomes fillWidth zeros, and a longer value is cut to its first fillWidth
		// characters; zeroFill("42", 5) gives "00042".
		if (value == null)
		{
			retValue = "0";
			for (int i = 1; i < fillWidth; i++)
				retValue  = "0" + retValue;			
		}
		else
		{
			len = value.length();
			if (len > fillWidth)
				retValue = value.substring(0, fillWidth);
			else if (len < fillWidth)
			{
				for (int i = 0; i < (fillWidth - len); i++)
					retValue  = "0" + retValue;
			}
		}
		
		return retValue;
	}
	
	/**
	 * 	Returns true if numberString is an integer
	 */
	public static boolean isNaN(String numberString)
	{
		// Returns true when numberString parses as an Integer, and false otherwise, including for
		// null.
		boolean ret = true;
		
		try
		{
			Integer i = new Integer(numberString);
		}
		catch (Exception e)
		{
			ret = false;
		}
		
		return ret;
	}
}
