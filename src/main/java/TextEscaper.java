/**
 * Klasa zajmujaca sie ukladaniem tekstu w rizne sposoby
 */
public final class TextEscaper {

	/**
	 * Replaces emoticon codes, protects URLs and removes escapes
	 * @param input Napis
	 * @return Oczyszczony tekst
	 */
	final static public String unescape(String input) {

		if(input == null)
			return null;

		String source = null;

		// filter all of the source
		for(int i = 0; i < AppResources.emoticons.length - 1; i++)
			input = replaceAll(input, AppResources.emoticons[i], AppResources.greekLetters[i]);

		input = protectUrls(input);

		// Escapes are undone after the emoticon swap, so an escaped sequence cannot form an
		// emoticon code.
		source = replaceAll(input, "\u0390", ";");
		source = replaceAll(source, "\\\\", "\\");
		return source;
	}

	/**
	 * Inserts in text escapes
	 * @param input Text to escape
	 * @return escaped text
	 */
	final static public String escape(String input) {

		if(input == null)
			return null;

		String source = null;

		// filter all of the source
		for(int i = 0; i < AppResources.emoticons.length; i++)
			input = replaceAll(input, AppResources.greekLetters[i], AppResources.emoticons[i]);

		// Backslashes are doubled first, so the backslash added before ";" stays single.
		source = replaceAll(input, "\\", "\\\\");
		source = replaceAll(source, ";", "\\;");
		return source;
	}

	/**
	 * Zamienia wszystkie wyst¹pienia napisu
	 * @param text Wynik
	 * @param target Napis do podmiany
	 * @param replacement Napis do zamiany
	 * @return Tekst po zamianie
	 */
	final public static String replaceAll(String text, String target, String replacement) {

		StringBuffer buf = new StringBuffer();

		// Each match is cut from the remaining text, so matches never overlap and inserted
		// replacements are not searched again. An empty target would loop forever.
		int locBack = text.indexOf(target);
		while(locBack != -1) {

			buf.append(text.substring(0, locBack)).append(replacement);
			text = text.substring(locBack + target.length());

			locBack = text.indexOf(target);
		}
		buf.append(text);

		return buf.toString();
	}

	/**
	 * Finds "http://" urls and protects them from unescaping
	 * @param text Text
	 * @return Protected text
	 */
	final public static String protectUrls(String text) {

		String marker = AppResources.emoticons[AppResources.emoticons.length - 1];
		String replacement = AppResources.greekLetters[AppResources.greekLetters.length - 1];

		StringBuffer buf = new StringBuffer();

		int mid = text.indexOf(marker);

		while(mid != -1) {

			boolean images = false;
			// These tests assume the marker is 2 characters long; the bounds checks keep substring
			// inside the text.
			if(mid > 3 && mid < text.length() - 2)
				images = text.substring(mid - 4, mid + 3).equals("http://");

			if(!images && mid > 2 && mid < text.length() - 2)
				images = text.substring(mid - 3, mid + 3).equals("ftp://");

			// part of an URL stays unchanged
			if(images) {
				buf.append(text.substring(0, mid + 2));

			} else {

				buf.append(text.substring(0, mid)).append(replacement);
			}

			text = text.substring(mid + 2);
			mid = text.indexOf(marker);
		}

		// append the rest of text
		buf.append(text);

		return buf.toString();
	}

	/**
	 * Zwraca TRUE, jeœli napis zawsze zawiera dozwolone znaki
	 * @param input Napis
	 * @return TRUE, jeœli napis zawsze zawiera dozwolone znaki
	 */
	final public static boolean containsOnlyAllowedChars(String input) {

		String s = new String(input);
		String allowed = "abcdefghijklmnopqrstuvwxyz :,.!0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/?*()[]+-@#$%^&*{};\"'<>ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";
		// Every allowed character becomes a space, so the input passes only if nothing else is
		// left after trimming. An empty input passes.
		for(int i = 0; i < allowed.length(); i++)
			s = s.replace(allowed.charAt(i), ' ');

		return s.trim().equals("");
	}
}
