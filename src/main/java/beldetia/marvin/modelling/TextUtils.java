/*
 * Formats numbers and millisecond times as fixed-width text, splits comma lists and parses a
 * compact option string into rows of option names and arguments. The padded double formatter
 * relies on the digit-trimming one, which works on the plain decimal string of a shared
 * DecimalFormat. tokenizeOptions first tags every character as name, argument or ignored, then
 * groups the tagged characters into one row per option, optionally dumping both stages as HTML
 * tables to a debug printout.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.util.StringUtil;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class TextUtils
{

	private static DecimalFormat myFormatter = null;
	
	/**
	 * Milliseconds are zero-padded to three digits after the point, so 5007 gives 5.007.
	 */
	public static String formatTimeSMMM (long timeMSeconds) {
		StringBuffer sb = new StringBuffer(10);
		sb.append (timeMSeconds/1000);
		sb.append (".");
		String s = String.valueOf (timeMSeconds % 1000);
		for (int i = 3; i > s.length(); i--)
			sb.append ('0');
		sb.append(s);
		return  sb.toString();
	}
	
	public static String formatNumber (int number, int length)
	{
		return formatNumber (number, length, ' ');
	}


	public static String formatNumber (int number, int length, char prefix)
	{
		return formatNumber (number, length, prefix, null);
	}
		
		/**
		 * Right-aligns the number in a field of length; the postfix is added only while room
		 * remains and is cut to fit, so 42, length 6, postfix ab gives two spaces then 42ab. A
		 * number longer than length is never cut.
		 */
		public static String formatNumber (int number, int length, char prefix, String postfix) 
	{
		StringBuffer sb = new StringBuffer (length);
		String t = Integer.toString (number);
		if (t.length()<length && postfix != null) {
			t += postfix.substring (0, Math.min (postfix.length(), length-t.length()));
		}
		for (int i = t.length (); i < length; i++)
			sb.append (prefix);
		sb.append (t);
		return sb.toString ();
	}

	public static String formatNumberCenter (int number, int length, char prefix)
	{
		StringBuffer sb = new StringBuffer (length);
		String t = Integer.toString (number);
		// An odd amount of padding puts the extra prefix after the number: 7 in length 4 gives one
		// prefix, 7, then two prefixes.
		int preCount = (length-t.length()) / 2;
		int postCount = length-t.length()-preCount;
		
		for (int i = 0; i < preCount; i++)
			sb.append (prefix);
		sb.append (t);
		for (int i = 0; i < postCount; i++)
			sb.append (prefix);
		return sb.toString ();
	}

	static DecimalFormat fixedFormatter = new DecimalFormat ("0.###################");

	public static String formatNumber (double number, int length, int decimalPoints, int beforeDecPoint) {
		StringBuffer sb = new StringBuffer(length);
		sb.append (formatNumber (number, decimalPoints));
		int decPointPos = sb.indexOf (".");
		// Worked case for an integer result: 12.0 with length 8, three digits and beforeDecPoint 2
		// gets three trailing spaces, then three leading ones fill the width.
		if (decPointPos == -1) {
			for (int i = 0; i <= beforeDecPoint && sb.length() < length-1; i++) {
				sb.append (' ');
			}
		} else {
			for (int i = beforeDecPoint-decPointPos+sb.length()-1; i <= beforeDecPoint && sb.length() < length-1; i++) {
				sb.append (' ');
			}
		}
		while (sb.length() < length) {
			sb.insert (0, ' ');
		}
		
		return sb.toString();
	}

	public static String formatNumber (double number, int decimalPoints) {
		String s = fixedFormatter.format (number);
		char c;
		int r = 0;
		int i, j = 0;

		// Below one in magnitude, keep everything through the first non-zero digit plus
		// decimalPoints-1 more, so 0.0012345 with 3 gives 0.00123.
		if (s.startsWith ("0.") || s.startsWith ("-0.")) {
			for (i = 0; i < s.length();i++) {
				c = s.charAt (i);
				if (Character.isDigit (c) && c != '0') {
					return s.substring (0, Math.min(s.length(), i+decimalPoints));
				}
			}
			return s;
		}

		for (i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (Character.isDigit (c)) {
				j++;
			}
			if (c == '.') {
				// A short integer part keeps the point and decimalPoints-j decimals, so 12.3456
				// with 4 gives 12.34; otherwise the integer part comes back whole, 12345.6 with 3
				// giving 12345. Digits are truncated here, not rounded.
				if (j < decimalPoints) {
					r = Math.min (s.length(), i + decimalPoints - j+1);
				}
				break;
			}
			r = i+1;
		}
		return s.substring (0, r);
	}
	
	public static String formatNumber (double number)
	{
		if (Double.isNaN (number))
			return "NaN";
		if (Double.isInfinite (number))
			return "Inf";
		if (myFormatter == null)
			myFormatter = new DecimalFormat ("00.000");
		String s = (number < 0 ? "" : " ") + myFormatter.format (number);
		char[] ca = s.toCharArray ();
		// The fixed indices fit the seven-character layout of sign, two digits, point and three
		// decimals that magnitudes below 100 produce. Trailing zeros are blanked, the point along
		// with them, and the sign then moves into a blank tens place: -3.0 becomes a space, -3,
		// then four spaces.
		if (ca.length >= 7) {
			ca[1] = (ca[1] == '0' ? ' ' : ca[1]);
			if (ca[6] == '0') {
				ca[6] = ' ';
				if (ca[5] == '0') {
					ca[5] = ' ';
					if (ca[4] == '0') {
						ca[4] = ' ';
						ca[3] = ' ';
					}
				}
			}
			if (ca[1] == ' ') {
				ca[1] = ca[0];
				ca[0] = ' ';
			}

			s = String.valueOf (ca);
		}
		

		return s;
	}


	/**
	 * Returns null for null input. StringTokenizer drops empty fields, so a,,b gives two entries,
	 * while a, ,b keeps an empty string.
	 */
	public static String[] split (String s)
	{
		if (s == null)
			return null;
		StringTokenizer st = new StringTokenizer (s, ",");
		int i = 0;
		int t = st.countTokens ();
		String[] sa = new String[t];
		for (i = 0; i < t; i++) {
			sa [i] = st.nextToken ().trim ();
		}
		return sa;
	}


	/**
	 * Letters are one-character names, [..] encloses a longer name, digits are one-character
	 * arguments and {..} encloses a longer argument; a1{23}[xy]5 gives the rows {a, 1, 23} and
	 * {xy, 5}.
	 */
	public static String[][] tokenizeOptions (String s, debugPrintout out)
	{
		if (s == null) {
			return new String[0][0];
		}

		int i, j, k;
		i = 0;
		// charIds holds 0 for ignored, 1 for name and 2 for argument; argNums holds the option
		// number for names and the argument number within the current option for arguments.
		int[] charIds = new int [s.length ()];
		int[] argNums = new int [s.length ()];

		int functionNamesNum = 0;
		// Arguments that come before the first name are ignored.
		boolean inBrackets = false;
		int argsNum = 0;
		while (i < s.length ()) {
			char c = s.charAt (i);	
			if (c == '[') {
				inBrackets = true;
				argsNum = 0;
				i++;
				while (i < s.length ()) {
					if (s.charAt (i) == ']')
						break;
					charIds [i] = 1;
					argNums [i] = functionNamesNum;
					i++;
				}
				i++;
				functionNamesNum++;
			} else if (isAlphabeticCharacter (c)) {
				inBrackets = true;
				argsNum = 0;
				charIds [i] = 1;
				argNums [i] = functionNamesNum;
				functionNamesNum++;
                                i++;		
			} else if (c == '{') {
				i++;
				while (i < s.length ()) {
					if (s.charAt (i) == '}')
						break;
					if (inBrackets) {
						charIds[i] = 2;
						argNums[i] = argsNum;
					}
					i++;
				}
				i++;
				argsNum++;
			} else if (isDigit (c)) {
				if (inBrackets) {
					charIds[i] = 2;
					argNums[i] = argsNum;
					argsNum++;
				}
				i++;
			} else {
				if (c != '?')
					System.err.println ("Non recognized option character: " + c);
				i++;
			}
		}

		String[][] prs = new String [functionNamesNum][];

		k = 0;
		i = 0;
		while (i < s.length() && k < prs.length) {
			for (i = i; i < s.length(); i++)
				if (charIds [i] == 1) 
					break;
			// Slot 0 holds the name, so the row length is the last, and highest, argument number
			// plus two.
			int argsNumber = 1;
			for (j = i; j < s.length(); j++) {
				if (charIds [j] == 1 && argNums [j] > argNums [i]) {
					break;
				}
				if (charIds [j] == 2)
					argsNumber = argNums[j] + 2;
			}

			prs [k] = new String [argsNumber];
			for (j = 0; j < prs [k].length; j++)
				prs [k][j] = "";
			
			for (j = i; j < s.length(); j++) {
				if (charIds [j] == 1 && argNums [j] > argNums[i])
					break;
				if (charIds [j] == 1)
					prs [k][0] += s.charAt (j);
				if (charIds [j] == 2 && (argNums[j]+1) < prs[k].length)
					prs [k][argNums[j]+1] += s.charAt (j);
			}

			i = j;
			k++;
		}

		// An empty [] counts an option but tags no characters, leaving a row unfilled; each such
		// row gets one empty name and an error report when out is given.
		while (k < prs.length) {
			prs [k] = new String [1];
			prs [k][0] = "";
			k++;
			if (out != null)
				out.reportError ("Option string tokenization error");
		}
		
		if (out != null) {
			out.incLevel ("Tokenized options");
			out.println ("Option string: " + s);
			out.print ("<TABLE BORDER=1>" + "<TR><TD><B>Option string:</B></TD>");
			for (i = 0; i < s.length(); i++) {
				out.print ("<TD>" + s.charAt (i) + "</TD>");
			}
			out.print ("</TR><TR><TD><B>Character ID</B><BR>0: ignored<BR>1: Name<BR>2: argument</TD>");
			for (i = 0; i < s.length(); i++) {
				out.print ("<TD>" + charIds [i] + "</TD>");
			}
			out.print ("</TR><TR><TD><B>Number</B>");
			for (i = 0; i < s.length(); i++) {
				out.print ("<TD>" + argNums[i] + "</TD>");
			}
			out.println ("</TR></TABLE>");
			int mx = 0;
			for (i = 0; i < prs.length; i++) {
				if (prs [i].length>mx)
					mx = prs[i].length;
			}
			out.print ("<TABLE BORDER=1>"
					+ "<TR><TD></TD><TD><B>Option name:</B></TD><TD COLSPAN=" + mx + "><B>Option arguments:</B></TD>");
			for (i = 0; i < prs.length; i++) {
				out.print ("<TR><TD>" + i + "</TD><TD>" + prs[i][0] + "</TD>");
				for (j = 1; j < prs[i].length; j++)
					out.print ("<TD>" + prs[i][j] + "</TD>");
				out.print ("</TR>");				
			}
			out.println ("</TABLE>");
			out.decLevel ();
		}

		return prs;
	}
	
	public static boolean isAlphabeticCharacter (char c) 
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
	
	public static boolean isAlphaNumericCharacter (char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	public static boolean isDigit (char c)
	{
		return c >= '0' && c <= '9';
	}
	
	public static boolean isURL (String s)
	{
		return StringUtil.isURL (s);
	}
	
}
