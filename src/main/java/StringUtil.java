/*
 * Static, stateless string helpers: blank tests, splitting on a one-character separator,
 * percent-encoding and decoding of a fixed set of characters, and lenient int parsing. They also
 * cover zero-padded time formatting and packing "major.minor" version strings into comparable
 * numbers. padTwoDigits serves both currentTimestamp here and LogScreen's time prefix. The two
 * range decoders give the same output, and decodeUrl applies the substring-based one to the whole
 * string.
 */
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

// StringUtil - supplement utils
//
public final class StringUtil
{
	public static final boolean isNullOrEmpty(String input)
	{
		return(input == null || input.equals(""));
	}
	
	@SuppressWarnings("javadoc")
	public static final boolean isBlank(String input)
	{
		// Null and "" count as blank. Otherwise only spaces, newlines and tabs count as blank, so
		// a string holding a carriage return is not blank.
		if(isNullOrEmpty(input))
			return true;
		for(int i = 0; i < input.length(); i++)
		{
			char ch = 0;
			if ((ch = input.charAt(i)) != ' ' && ch != '\n' && ch != '\t')
				return false;
		}
		return true;
	}
	
	@SuppressWarnings("javadoc")
	public static final boolean isBlankBytes(byte[] body)
	{
		// The bytes are decoded with the platform default charset before the check.
		return isBlank(new String(body));
	}
	
	@SuppressWarnings("javadoc")
	public static final Vector split(String input, String separator)
	{
		// For example, split("a,,b", ",") gives "a", "", "b", and a trailing separator adds a
		// final empty string; empty or null input gives an empty Vector.
		Vector result = new Vector();
		int    prev   = 0;
		
		String cur;
		
		if(isNullOrEmpty(input))
			return result;
		
		// Each character is compared as a one-character string, so only a one-character separator
		// can match, and a longer one returns the whole input as one element. An empty separator
		// makes every character its own element, and no trailing element is added.
		for(int i = 0; i < input.length(); i++)
			if((cur = input.substring(i, i + 1)).compareTo(separator) == 0 && separator.compareTo("") != 0)
			{
				String value = input.substring(prev, i);
				prev         = i + 1;
				result.addElement(value);
			}
			else if(isNullOrEmpty(separator))
				result.addElement(cur);
		
		// Adds the text after the last separator, or the whole input if no separator was found.
		if (!isNullOrEmpty(separator))
			result.addElement(input.substring(prev, input.length()));
		
		return result;
	}
	
	@SuppressWarnings("javadoc")
	public static final String urlEncode(String input)
	{
		// Only the twelve listed characters are escaped, using uppercase hex; every other
		// character, including non-ASCII, is copied unchanged.
		StringBuffer output = new StringBuffer();
		
		for (int i = 0; i < input.length(); i++)
		{
			char ch = 0;
			switch(ch = input.charAt(i))
			{
				case ' ':
					output.append("%20");
					break;
					
				case '+':
					output.append("%2B");
					break;
					
				case '-':
					output.append("%2D");
					break;
					
				case '/':
					output.append("%2F");
					break;
												
				case ':':
					output.append("%3A");
					break;
					
				case '=':
					output.append("%3D");
					break;
					
				case '?':
					output.append("%3F");
					break;
					
				case '%':
					output.append("%25");
					break;
					
				case '&':
					output.append("%26");
					break;
					
				case '#':
					output.append("%23");
					break;
					
				case '\r':
					output.append("%0D");
					break;
					
				case '\n':
					output.append("%0A");
					break;
					
				default:
					output.append(ch);
					break;
			}
		}		
		return output.toString();
	}
	
	@SuppressWarnings("javadoc")
	public static final String decodeUrlRange(String input, int from, int to)
	{
		// An empty or reversed range gives "", and this is checked before the length test; a range
		// end past the input gives null.
		if (from >= to)
			return "";
		
		if (to > input.length())
			return null;
		
		StringBuffer output = new StringBuffer();		
		for (int i = from; i < to; i++)
		{
			char ch  = 0;
			if ((ch = input.charAt(i)) != '%')
				output.append(ch);
			else
			{
				// A '%' with fewer than two characters left in the range stops decoding, so those
				// characters are dropped.
				if (i + 2 >= to)
					break;
				
				String esc;
				// Hex digits match case-insensitively. An escape not in the list appends nothing,
				// but both of its digits are still skipped, so "%41" vanishes.
				if ((esc = input.substring(i + 1, i + 3).toLowerCase()).equals("20"))     // '%20'
					output.append(' ');
				else if (esc.equals("25"))	 	                                          // '%25'
					output.append('%');
				else if (esc.equals("2b"))	 	                                          // '%2B'
					output.append('+');
				else if (esc.equals("2d"))	 	                                          // '%2D'
					output.append('-');
				else if (esc.equals("2f"))	 	                                          // '%2F'
					output.append('/');
				else if (esc.equals("3a"))                                                // '%3A'
					output.append(':');
				else if (esc.equals("3d"))	 	                                          // '%3D'
					output.append('=');
				else if (esc.equals("3f"))                                                // '%3F'
					output.append('?');
				else if (esc.equals("26"))                                                // '%26'
					output.append("&");
				else if (esc.equals("23"))                                                // '%23'
					output.append("#");
				else if (esc.equals("0d"))                                                // '%0D'
					output.append('\r');
				else if (esc.equals("0a"))                                                // '%0A'
					output.append('\n');
				
				// Together with the loop's increment, this moves past the '%' and both digits.
				i += 2;
			}
		}
		return output.toString();
	}
	
	/**
	 * Same mapping, range checks and dropping of unknown escapes as decodeUrlRange, but it
	 * compares the two digit characters directly instead of building a lowercased substring for
	 * each escape.
	 */
	@SuppressWarnings("javadoc")
	public static final String decodeUrlRangeSwitch(String input, int from, int to)
	{
		if (from >= to)
			return "";
		
		if (to > input.length())
			return null;
		
		StringBuffer output = new StringBuffer();		
		for (int i = from; i < to; i++)
		{
			char ch  = 0;
			if ((ch = input.charAt(i)) != '%')
				output.append(ch);
			else
			{
				if (i + 2 >= to)
					break;
				
				char hi = 0;
				char lo = 0;
				hi = input.charAt(i + 1);
				lo = input.charAt(i + 2);

				if      (hi == '0')
				{
					if      ((lo == 'd') || (lo == 'D'))
						output.append('\r');						
					else if ((lo == 'a') || (lo == 'A'))
						output.append('\n');
				}
				else if (hi == '2')
				{
					if      (lo == '0')
						output.append(' ');
					else if (lo == '5')
						output.append('%');
					else if ((lo == 'b') || (lo == 'B'))
						output.append('+');
					else if ((lo == 'd') || (lo == 'D'))
						output.append('-');
					else if ((lo == 'f') || (lo == 'F'))
						output.append('/');
					else if (lo == '6')
						output.append('&');
					else if (lo == '3')
						output.append('#');
				}
				else if (hi == '3')
				{
					if      ((lo == 'd') || (lo == 'D'))
						output.append('=');
					else if ((lo == 'a') || (lo == 'A'))
						output.append(':');
					else if ((lo == 'f') || (lo == 'F'))
						output.append('?');
				}
				
				i += 2;
			}
		}
		return output.toString();
	}
	
	@SuppressWarnings("javadoc")
	public static final String decodeUrl(String input)
	{
		// Empty input gives "" through the range check.
		return decodeUrlRange(input, 0, input.length());
	}
	
	@SuppressWarnings("javadoc")
	public static final int toIntOrDefault(Object input)
	{
		// Anything that is not a String, or that does not parse, gives -1, so a parsed "-1" looks
		// the same as a failure.
		if(input instanceof String)
			try
			{
				return Integer.parseInt((String)input);
			}
			catch(NumberFormatException e)
			{
				return -1;
			}
		
		return -1;
	}
	
	@SuppressWarnings("javadoc")
	public static final String currentTimestamp()
	{
		// Formats local time as DD.MM.YYYY HH:MM. Calendar months are zero-based, hence the +1,
		// and a four-digit year passes through padTwoDigits unchanged.
		StringBuffer stamp = new StringBuffer();
		
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		
		stamp.append(padTwoDigits(now.get(Calendar.DAY_OF_MONTH)));
		stamp.append(".");
		stamp.append(padTwoDigits(now.get(Calendar.MONTH) + 1));
		stamp.append(".");
		stamp.append(padTwoDigits(now.get(Calendar.YEAR)));
		stamp.append(" ");
		stamp.append(padTwoDigits(now.get(Calendar.HOUR_OF_DAY)));
		stamp.append(":");
		stamp.append(padTwoDigits(now.get(Calendar.MINUTE)));
		
		return stamp.toString();
	}
	
	@SuppressWarnings("javadoc")
	public static final String padTwoDigits(int input)
	{
		String result;
		// Values from 0 to 9 get a leading zero, so 7 gives "07"; larger values such as 123 are
		// returned as they are.
		if(input > 9)
			result = "" + input;
		else
			result = "0" + input;
		return result;
	}
	
	/**
	 * Left-pads the major part and right-pads the minor part to three digits, so "1.2" gives 1 *
	 * 1000 + 200 = 1200 and "2.15" gives 2150; the input must contain a '.'.
	 */
	@SuppressWarnings("javadoc")
	public static final int parseVersion(String input)
	{
		String major;
		String minor;
		int    point;
		
		point = input.indexOf('.');
		major = input.substring(0, point);
		while(major.length() < 3)
			major = '0' + major;
		minor = input.substring(point + 1, input.length());
		while(minor.length() < 3)
			minor = minor + '0'; 

		int result;
		result = Integer.parseInt(major) * 1000 + Integer.parseInt(minor);
		return result;
	}

	/**
	 * Same padding as parseVersion but returned as text, so "1.2" gives "001200".
	 */
	@SuppressWarnings("javadoc")
	public static final String padVersion(String input)
	{
		String result;
		String major;
		String minor;
		int    point;
		
		point = input.indexOf('.');
		major = input.substring(0, point);
		while(major.length() < 3)
			major = '0' + major;
		minor = input.substring(point + 1, input.length());
		while(minor.length() < 3)
			minor = minor + '0'; 
		result = major + minor;
		return result;
	}
	
	@SuppressWarnings("javadoc")
	public static final String toUtf8(String input)
	{
		// Blank input, including null, is returned as it is.
		if(isBlank(input))
			return input;
		
		String result;
		
		try
		{
			// Encodes with the platform default charset and decodes those bytes as UTF-8; if UTF-8
			// is unsupported, the input is returned.
			result = new String(input.getBytes(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			result = input;
		}
		
		return result;
	}
}
