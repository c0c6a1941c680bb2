/*
 * Replaces each occurrence of a pattern in a text, working left to right on a shrinking remainder,
 * but keeps a "<" that opens a closing tag.
 */
package de.draneno.iarbeitsauftrag;

public abstract class StringHelper
{
	public static String replaceAll(String aString, String aPattern, String aReplacement)
	{
		StringBuilder line = null;
		String nextChar = "";
		if (aString==null)
		{
			return null;
		}
		
		while(true)
		{
			int pos = aString.indexOf(aPattern);
			if(pos <0)
			{
				break;
			}
			if (line==null)	line = new StringBuilder();
			
			if (pos > 0)
			{
				line.append(aString.substring(0, pos));
			}
			// the character after the match, empty at the end of the text
			nextChar = pos + 2 <= aString.length() ? aString.substring(pos+1, pos+2) : "";
			// Example: replacing "<" with "&lt;" in "a<b</c" gives "a&lt;b</c".
			if ( aPattern.equals("<") && nextChar.equals("/") )
			{
				line.append(aPattern);					
				aString = aString.substring(pos+aPattern.length());
			}
			else
			{
				line.append(aReplacement);					
				aString = aString.substring(pos+aPattern.length());
			}
			if (aString.length()<=0) break;
		}
		// Null input gives null, and with no match the text comes back unchanged.
		if (line == null)
		{
			return aString;
		}
		else
		{
			line.append(aString);
			return new String (line);
		}

	}
}
