package dk.jalrolix.dispatch.language;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An interface for translating language keys.
 */
public interface Translator
{
	/**
	 * Translates the key and returns the appropriate string.
	 * 
	 * @param key
	 *            a String id
	 * @return A String
	 */
	public String translate(String key);
	
	/**
	 * Translates the key and returns the appropriate string.
	 * 
	 * @param key
	 *            a String id
	 * @param subkeys
	 *            a set of keys to avoid
	 * @return A String, or null if the key is not found
	 */
	public String translate(String key, Set<String> subkeys);
	
	/**
	 * Replaces {subkey} placeholders with their translations. Subkeys already being
	 * translated are written as !subkey! to stop cycles.
	 */
	public static String fillSubkeys(String word, BiFunction<String,Set<String>,String> translate, Set<String> subkeys)
	{
		// Matches {name} only where name has no digits or braces, so {0} and {a1} are left as they
		// are.
		Pattern p = Pattern.compile("\\{([^\\d\\}]+)\\}");
		
		Matcher m = p.matcher(word);
		
		StringBuffer sb = new StringBuffer();
		
		while (m.find())
		{
			String subkey = m.group(1);
			
			// A subkey already on the current path is written as !subkey! instead of recursing,
			// e.g. A whose text contains {A}.
			if (subkeys.contains(subkey))
			{
				m.appendReplacement(sb, Matcher.quoteReplacement("!" + subkey + "!"));
				continue;
			}
			else
			{
				// Each placeholder gets its own copy of the path, so sibling placeholders do not
				// block each other.
				Set<String> list = new HashSet<>(subkeys);
				list.add(subkey);
				String translateSubkey = translate.apply(subkey, list);
				
				// With no translation nothing is appended here, so the {subkey} text stays and is
				// copied by the next append.
				if (translateSubkey != null)
					m.appendReplacement(sb, Matcher.quoteReplacement(adjustCase(translateSubkey, Character.isUpperCase(subkey.charAt(0)))));
			}
		}
		
		m.appendTail(sb);
		
		return sb.toString();
	}
	
	private static String adjustCase(String word, boolean upperCase)
	{
		// Empty translations pass through unchanged.
		if (!word.isEmpty())
			if (Character.isLowerCase(word.charAt(0)))
			{
				if (upperCase)
					word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
			}
			else if (!upperCase)
			word = Character.toLowerCase(word.charAt(0)) + word.substring(1);
		
		return word;
	}
	
}
