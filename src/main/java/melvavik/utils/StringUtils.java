package melvavik.utils;

public class StringUtils
{
	public static int parseHex(String val)
	{
		int radix = 10;
		if (val.startsWith("0x"))
		{
			val = val.replace("0x", "");
			radix = 16;
			return Integer.parseInt(val, radix);
		}
		
		return Integer.parseInt(val);
	}
	
	public static double parseDouble(String val)
	{
		int radix = 10;
		if (val.startsWith("0x"))
		{
			val = val.replace("0x", "");
			radix = 16;
			return Integer.parseInt(val, radix);
		}
		
		return Double.parseDouble(val);
	}
}
