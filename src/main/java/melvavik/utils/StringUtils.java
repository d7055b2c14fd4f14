/*
 * Parses integer text: strings taking the prefix branch have the prefix stripped and are parsed in
 * base 16, others as decimal. parseDouble's base-16 branch returns an int widened to double.
 */
package melvavik.utils;

public class StringUtils
{
	public static int parseHex(String val)
	{
		int radix = 10;
		if (val.startsWith(""))
		{
			val = val.replace("", "");
			radix = 16;
			return Integer.parseInt(val, radix);
		}
		
		return Integer.parseInt(val);
	}
	
	public static double parseDouble(String val)
	{
		int radix = 10;
		if (val.startsWith(""))
		{
			val = val.replace("", "");
			radix = 16;
			return Integer.parseInt(val, radix);
		}
		
		return Double.parseDouble(val);
	}
}
