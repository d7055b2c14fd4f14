/*
 * Cuts a file's URI path after the first occurrence of the base path, so base /data/app/ and file
 * /data/app/x.txt give x.txt; with no match the whole URI path is returned.
 */
package melvavik.utils;

import java.io.File;

public class FileUtils
{
	public static String getRelativePath(File base, File file)
	{
		return getRelativePath(base.toURI().getPath(), file);
	}
	
	public static String getRelativePath(String base, File file)
	{
		String filename = file.toURI().getPath();
		int index = filename.indexOf(base);
		if (index != -1)
		{
			filename = filename.substring(base.length() + index);
		}
		
		return filename;
	}
}
