// Stand-in for the PecosCore library's NumberFormatter (formats numbers and checks, splits and cleans names and text lines), written from its callers in this program.
package com.PecosCore.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NumberFormatter
{
	/** The value with that many decimals. */
	public static String format(double value, int decimals)
	{
		return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
	}

	/** The value with the decimals that show a change of a thousandth of the range. */
	public static String format(double value, double range)
	{
		return format(value, range, false);
	}

	/** As format(value, range), without trailing zeros when trim is set. */
	public static String format(double value, double range, boolean trim)
	{
		double r = Math.abs(range);
		int decimals = (r == 0 || Double.isNaN(r) || Double.isInfinite(r)) ? 3 : Math.max(0, 3 - (int) Math.floor(Math.log10(r)));
		String text = format(value, decimals);
		if (trim && text.contains(".")) text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
		return text;
	}

	/** Seconds as h:mm:ss. */
	public static String formatSeconds(int seconds)
	{
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public static boolean containsName(List<String> names, String name, boolean ignoreCase)
	{
		if (names == null || name == null) return false;
		for (String n : names) if (ignoreCase ? n.equalsIgnoreCase(name) : n.equals(name)) return true;
		return false;
	}

	/** Letters and digits only, with underscores and dashes where allowed. */
	public static boolean isValidName(String name, boolean allowUnderscore, boolean allowDash)
	{
		if (name == null || name.isEmpty()) return false;
		for (char c : name.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || (allowUnderscore && c == '_') || (allowDash && c == '-')) continue;
			return false;
		}
		return true;
	}

	public static boolean startsWithDigit(String name)
	{
		return name != null && !name.isEmpty() && Character.isDigit(name.charAt(0));
	}

	public static boolean startsWithLetterOrDigit(String name)
	{
		return name != null && !name.isEmpty() && Character.isLetterOrDigit(name.charAt(0));
	}

	public static boolean isNumber(String text)
	{
		try { Double.parseDouble(text.trim()); return true; } catch (Exception e) { return false; }
	}

	/** The name with every character that isValidName refuses replaced by an underscore (or removed). */
	public static String sanitize(String name, boolean replace)
	{
		StringBuilder out = new StringBuilder();
		for (char c : name.trim().toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-') out.append(c);
			else if (replace) out.append('_');
		}
		return out.toString();
	}

	/** The fields of a line separated by white space or commas. */
	public static ArrayList<String> tokenize(String line)
	{
		return tokenize(line, false);
	}

	public static ArrayList<String> tokenize(String line, boolean keepEmpty)
	{
		ArrayList<String> fields = new ArrayList<String>();
		if (line == null) return fields;
		for (String field : line.trim().split(keepEmpty ? "\\s*,\\s*|\\s+" : "[\\s,]+"))
		{
			if (keepEmpty || !field.isEmpty()) fields.add(field);
		}
		return fields;
	}

	/** The trimmed parts of the text between the separators; empty parts are kept in place unless skipEmpty is set. */
	public static ArrayList<String> split(String text, String separator, boolean skipEmpty)
	{
		ArrayList<String> parts = new ArrayList<String>();
		if (text == null) return parts;
		for (String part : text.split(java.util.regex.Pattern.quote(separator), -1))
		{
			if (!skipEmpty || !part.trim().isEmpty()) parts.add(part.trim());
		}
		return parts;
	}

	/** The path with that extension in place of its own. */
	public static String ensureExtension(String path, String extension)
	{
		int dot = path.lastIndexOf('.');
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		String base = dot > slash ? path.substring(0, dot) : path;
		return base + "." + extension;
	}

	/** The name with the characters that isValidName refuses replaced by underscores. */
	public static String sanitize(String name) { return sanitize(name, true); }

	public static String trim(String text) { return text == null ? "" : text.trim(); }

	public static String removeWhitespace(String text) { return text.replaceAll("\\s+", ""); }

	public static boolean isBlank(String text) { return text == null || text.trim().isEmpty(); }

	public static boolean startsWithIgnoreCase(String text, String prefix) { return text.regionMatches(true, 0, prefix, 0, prefix.length()); }

	/** Whether the text holds the word, ignoring case. */
	public static boolean contains(String text, String word) { return text.toLowerCase().contains(word.toLowerCase()); }

	/** Whether the character appears twice in a row. */
	public static boolean containsRepeated(String text, char c) { return text.contains("" + c + c); }

	public static String stripPrefix(String text, String prefix) { return text.startsWith(prefix) ? text.substring(prefix.length()) : text; }

	public static String removeSuffix(String text, String suffix) { return text.endsWith(suffix) ? text.substring(0, text.length() - suffix.length()) : text; }

	public static String removeExtension(String name)
	{
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The text's number, or the default when it is none. */
	public static int parseInt(String text, int defaultValue)
	{
		try { return Integer.parseInt(text.trim()); } catch (Exception e) { return defaultValue; }
	}

	public static long parseLong(String text, long defaultValue)
	{
		try { return Long.parseLong(text.trim()); } catch (Exception e) { return defaultValue; }
	}

	public static double parseDouble(String text, double defaultValue)
	{
		try { return Double.parseDouble(text.trim()); } catch (Exception e) { return defaultValue; }
	}
}
