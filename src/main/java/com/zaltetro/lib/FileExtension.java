/*
 * Returns the text after the last dot, so "a/b.jpg" gives "jpg"; with no dot it returns the whole
 * string, and when Utils.isEmpty holds it returns "".
 */
package com.zaltetro.lib;

public class FileExtension {
	public static String getFileExtension(String extension) {
		String result = null;
		if (Utils.isEmpty(extension))
			result = "";
		else
			result = extension.substring(extension.lastIndexOf('.') + 1);
		return result;
	}
}
