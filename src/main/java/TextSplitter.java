import javax.microedition.lcdui.Font;

/** 
 * Podzia³ napisów
 */
public final class TextSplitter {

	/**
	 * Dzieli podany napis.
	 * @param s £añcuch pocz¹tkowy
	 * @param separator Rozdzielacz
	 * @return Tablica napisów rozdzielonych podanym rozdzielaczem
	 */
	public final static String[] split(String s, char separator) {

		char[] b = s.toCharArray();
		int nr = 0;
		ObjectList stringBuffer = null;

		for(int i = 0; i < b.length; i++) {

			char c = b[i];

			// jesli napotkano szukany rozdzielacz
			if(c == separator) {

				// pierwsze podzielenie tekstu
				if(stringBuffer == null)
					// utworzenie dynamicznej tablicy
					stringBuffer = new ObjectList();

				// slowo miedzy rozdzielaczem
				String word = new String(b, nr, i - nr);

				// dodaj nowe podzielone slowo
				stringBuffer.add(word);

				// przesun ostatnia pozycje na nowa wartosc
				nr = i + 1;
			}
		}

		// nie znalazl separatora, zatem zwroc napis bez zmian
		if(stringBuffer == null)
			return new String[] { s };

		String lastWord = new String(b, nr, b.length - nr);

		// dodaj slowo razem z ostatnim
		stringBuffer.add(lastWord);

		// Consecutive separators produce empty strings. Text with no separator returns the
		// original string in a one-element array.
		return (String[])stringBuffer.toArray(new String[stringBuffer.size]);
	}

	/**
	 * Wykonuje za³amanie tekstu w ramach kolumny o podanej szerokoœci.
	 * Je¿eli pojedynczy wyraz przekracza szerokoœæ za³amywanej kolumny, to dzielenie
	 * wyra¿ów na wiele linii jest realizowane na podstawie proporcji:
	 * Przyk³ad. Szukamy podzia³u wiersza z napisem sk³adaj¹cym siê ze 100 znaków o 
	 * ³acznej szerokoœci 430 px na linie o szerokoœci 200 px. Wiemy zatem, ¿e jeden
	 * przeciêtny znak ma szerokoœæ 4,3 piksela. Dzielê wiêc 200 px przez 4,3 px, co
	 * oznacza, i¿ podzia³ musi nast¹piæ po okolo 46 znaku w danym wierszu (dzielê na okolo, 
	 * gdy¿ liczê szerokoœæ jednego znaku, a takie same listery maj¹ ró¿n¹ szerkoœæ)
	 * @param text Napis
	 * @param font Czcionka
	 * @param width Szerokoœæ pierwszego wiersza
	 * @param maxRows Szerokoœæ kolejnych wierszy
	 * @return Podzielony tekst na podane szerokoœci
	 */
	final public static String[] wrapText(String text, Font font, int width, int maxRows) {

		if(width <= 0 || maxRows <= 0)
			return new String[] { text };

		boolean manualNewLines = text.indexOf('\n') != -1;
		int defaultWidth = font.stringWidth(text);

		// the whole text fits
		if(defaultWidth <= width) {

			if(manualNewLines)
				return split(text, '\n');
			else
				return new String[] { text };
		}

		ObjectList temp = new ObjectList();

		// no manual new lines - simple case
		if(!manualNewLines) {

			splitLongLine(text, font, defaultWidth, width, maxRows, temp);

		} else { // manual new lines - complex case

			char[] readBuffer = text.toCharArray();
			int lastNewLine = 0;
			String readLine = null;
			for(int i = 0; i < readBuffer.length; i++) {

				char c = readBuffer[i];

				if(c == '\n' || i == readBuffer.length - 1) {

					// dodaje slowo pomiedzy nowymi liniami
					readLine = null;
					if(i == readBuffer.length - 1 && c != '\n') {

						// the last line includes the final character, unless it is a newline
						readLine = new String(readBuffer, lastNewLine, i + 1 - lastNewLine);

					} else
						readLine = new String(readBuffer, lastNewLine, i - lastNewLine);

					int textWidth = font.stringWidth(readLine);

					if(textWidth <= width) {

						// jesli napis sie miesci, wystarczy dodac go do listy nowych
						temp.add(readLine);

					} else { // in opposite case we need to split it

						splitLongLine(readLine, font, textWidth, width, maxRows, temp);
					}

					lastNewLine = i + 1;
					// From here on, maxRows holds the width for each following line rather than a
					// row count.
					width = maxRows;
				}
			}
		}

		// dodaj te wszystkie podzielone napisy
		String[] result = (String[])temp.toArray(new String[temp.size]);

		return result;
	}

	/**
	 * Dzieli napis na wiersze o podanej szerokoœci
	 * @param text Text od ci¹cia
	 * @param font Czcionka
	 * @param width Szerokoœæ ca³ego napisu
	 * @param aW Szerokoœæ w pixelach pierwszej linii
	 * @param maxRows Szerokoœæ w pixelach kolejnych linii
	 * @param splits dodawana lista podzia³ów
	 */
	final public static void splitLongLine(String text, Font font, int width, int aW, int maxRows, ObjectList splits) {

		try {

			String s = null;

			// split according to font length handling
			int startIndex = 0;

			char[] readBuffer = text.toCharArray();
			// The average character width is kept scaled by 100 to keep precision: 430 px over 100
			// characters gives 430, and a 200 px line then spans 200 * 100 / 430 = 46 characters.
			int charWidth = width * 100 / readBuffer.length;

			for(;;) {

                int lineScope = startIndex + Math.max(1, aW * 100 / charWidth);

				// return the line if it kinda fits withing end ofthe page
				if(lineScope >= readBuffer.length) {

					s = new String(readBuffer, startIndex, readBuffer.length - startIndex);
					splits.add(s);
					break;
				}

				// This steps back to the last space; with none found, the line is cut at the
				// estimated position in the middle of a word.
				while(readBuffer[lineScope] != ' ') {

					lineScope--;

					// no space found: cut at the computed position, at least one character on
					if(lineScope < startIndex) {

						lineScope = startIndex + Math.max(1, aW * 100 / charWidth);
						break;
					}
				}

				s = new String(readBuffer, startIndex, lineScope - startIndex);
				splits.add(s);

				// jeœli w danej pozycji nie ma spacji - trudno
				if(readBuffer[lineScope] == ' ' || readBuffer[lineScope] == '\t')
					startIndex = lineScope + 1;

				else
					startIndex = lineScope;

				aW = maxRows;
			}

		} catch(ArithmeticException e_) {

			System.out.println("unable to split: " + e_);
			e_.printStackTrace();

			System.out.println("complete width=" + width + " number of chars=" + text.length());

			// in this case do not split string (however it won't fit in one row then)
			return;
		}
	}
}
