import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class WrappedTextItem
	extends TextItem
	implements CommandScreen {

	/**
	 * Entries
	 */
	public Vector elements = new Vector();

	public boolean toAdd = false;

	public int backgroundColor = 0x00FFFFFF;

	/**
	 * Draw a frame around the text
	 */
	public boolean bordered = false;

	/**
	 * Indent the text by 15 px
	 */
	public boolean indented = false;

	/**
	 * Limit the text to one line
	 */
	public boolean singleLine = false;

	/**
	 * Limit the text to two lines
	 */
	public boolean compact = false;

	public Contact contact;

	/**
	 * £añcuch oznaczaj¹cy skrócony napis
	 */
	public static String ellipsis = "...";

	/**
	 * Szerokoœæ strony
	 */
	private int x = -1;

	/**
	 * Max lines
	 */
	private int y = -1;

	/**
	 * Source text
	 */
	private String sourceText = "";

	/**
	 * Layout text
	 * @param x Szerokoœæ strony
	 * @param y Maxmimum lines
	 */
	private boolean wrapText(int x, int y) {

		// Layout is redone only when the width or line limit changes; setText forces a redo by
		// resetting the cached width to -1. A null sourceText means the source was freed and the
		// current wrapped text is kept.
		if(sourceText == null || (this.x == x && this.y == y))
			return false;

		this.x = x;
		this.y = y;

		Vector v = StringUtil.split(sourceText, "\n");

		// free some memory
		if(DeviceProfile.isLowMemory())
			sourceText = null;

		// Hard line breaks beyond the line limit are dropped before wrapping, so they never reach
		// the ellipsis logic.
		while(v.size() > y)
			v.removeElementAt(v.size() - 1);

		String txt = "";
		String partialWord;
		String currentLine;
		String word;
		Vector words;

		// Line numbering is 1-based; every increment is checked against y, and passing it
		// truncates the output with an ellipsis.
		int currentLineIndex = 1;
		int currentLineWidth;
		int spaceWidth = charWidth(' ');

		for(int i = 0; i < v.size(); i++) {

			currentLine = (String)v.elementAt(i);
			words = StringUtil.split(currentLine, " ");
			currentLineWidth = 0;

			for(int j = 0; j < words.size(); j++) {

				// find length of the word
				int wordWidth = measureWidth((String)words.elementAt(j));
				word = (String)words.elementAt(j);

				// check if there is no room left even for a space:
				if(currentLineWidth > 0 && (x - currentLineWidth) <= spaceWidth) {

					// if so, assume that we finished this line and start a new one
					currentLineIndex++;
					if(currentLineIndex > y) {

						super.setText(addEllipsis(txt));
						return true;
					}

					txt = txt + "\n";
					currentLineWidth = 0;
				}

				if(currentLineWidth == 0) {

					// first word, no whitespace needed

					if(wordWidth <= x) { // simple case, the word fits

						txt = txt + word;
						currentLineWidth = wordWidth;

					} else { // not simple case, the word doesn't fit

						// An overlong first word is cut into width-sized pieces; each cut uses up
						// one line of the y budget.
						while(wordWidth > x) {

							// we need to split the word

							int splitPosition = findBreakIndex(word, x);
							String splitWord;

							// findBreakIndex returns length + 1 when the whole word fits, so this
							// guard stops substring from running past the end.
							if(splitPosition >= word.length())
								splitWord = txt + word;
							else
								splitWord = txt + word.substring(0, splitPosition);

							currentLineIndex++;
							if(currentLineIndex > y) {

								super.setText(addEllipsis(splitWord));
								return true;
							}

							word = word.substring(splitPosition, word.length());
							wordWidth = measureWidth(word);

							txt = splitWord + "\n";
						}

						// add the rest of the word
						txt = txt + word;

						currentLineWidth = wordWidth;
					}

				} else { // current line already contains at least one word

					String currentTxt = txt + " ";

					int testLineWidth = currentLineWidth + spaceWidth;

					// first split word if it's needed and then add it
					if(wordWidth > x) {
						// split complete word
						int splitPosition = findBreakIndex(word, x - testLineWidth);
						String splitWord;
						if(splitPosition >= word.length())
							splitWord = currentTxt + word;
						else
							splitWord = currentTxt + word.substring(0, splitPosition);
						currentLineIndex++;
						if(currentLineIndex > y) {

							super.setText(addEllipsis(splitWord));
							return true;
						}
						splitWord += '\n';
						String rest = word.substring(splitPosition, word.length());
						wordWidth = measureWidth(rest);
						while(wordWidth > x) {

							splitPosition = findBreakIndex(rest, x);
							String temp;
							if(splitPosition >= rest.length())
								temp = splitWord + rest;
							else
								temp = splitWord + rest.substring(0, splitPosition);
							currentLineIndex++;
							if(currentLineIndex > y) {

								super.setText(addEllipsis(temp));
								return true;
							}

							rest = rest.substring(splitPosition, rest.length());
							wordWidth = measureWidth(rest);
							splitWord = temp + "\n";
						}

						// add the rest of the split word
						txt = splitWord + rest;
						currentLineWidth = wordWidth;

					} else if(x - testLineWidth >= wordWidth) {

						txt = currentTxt + word;
						currentLineWidth = testLineWidth + wordWidth;

					} else { // the word goes to the next line

						// finish current line
						currentLineIndex++;
						// When this wrap would exceed the limit, as much of the word as fits is
						// kept on the last line before the ellipsis.
						if(currentLineIndex > y) {
							// split complete word
							int splitPosition = findBreakIndex(word, x - testLineWidth);
							String splitWord;
							if(splitPosition >= word.length())
								splitWord = currentTxt + word;
							else
								splitWord = currentTxt + word.substring(0, splitPosition);

							super.setText(addEllipsis(splitWord));
							return true;
						}

						txt = currentTxt + "\n";

						// add next line:
						txt = txt + word;
						currentLineWidth = wordWidth;
					}
				}
			}

			// A hard line break between source lines costs one line of the budget too; none is
			// added after the last line.
			if(i < v.size() - 1) {

				currentLineIndex++;
				if(currentLineIndex > y) {

					super.setText(addEllipsis(txt));
					return true;
				}
				txt = txt + "\n";
			}
		}

		super.setText(txt);
		return true;
	}

	/**
	 * Dodaje napis w formie skróconej, do napisu
	 * @param txt Napis
	 * @return Skrócony napis
	 */
	private String addEllipsis(String txt) {

		int txtWidth = 0;
		int width = measureWidth(ellipsis);
		int index = 1;
		for(int i = (txt.toCharArray()).length - 1; i >= 0; i--) {

			txtWidth = txtWidth + charWidth((txt.toCharArray())[i]);

			if(txtWidth >= width) {

				txt = txt.substring(0, txt.length() - index) + ellipsis;
				return txt;
			}
			index++;
		}

		return ellipsis;
	}

	/**
	 * Znajduje indeks, gdzie napis zostanie przerwany
	 * @param word Wyraz
	 * @param width Szerokoœæ
	 * @return Indeks
	 */
	private int findBreakIndex(String word, int width) {

		char[] chars = word.toCharArray();
		int currentWidth = 0;
		int i = 0;
		for(; i < chars.length; i++) {
			char c = chars[i];
			currentWidth += charWidth(c);
			if(currentWidth > width)
				return i;
		}
		return i + 1;
	}

	/**
	 * Zwraca szerokoœæ
	 * @see WrappedTextItem:charWidth(char ch)
	 * @param text Napis
	 * @return Szerokoœæ
	 */
	final public int measureWidth(String text) {


		int width = 0;
		char[] chars = text.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			char c = chars[i];
			width += this.charWidth(c);
		}
		return width;
	}

	/**
	 * Konstruktor.
	 * @param name Nazwa
	 * @param text Napis
	 * @param style Styl
	 */
	public WrappedTextItem(String name, String text, Style style) {

		super(name, text, style);
		this.sourceText = text;

		this.applyStyle(style);
	}

	/**
	 * Layout
	 * @param maxWidth Maxmimum width
	 * @param maxHeight Maximum height
	 */
	public final void layoutContent(int maxWidth, int maxHeight) {

		super.layoutContent(maxWidth, maxHeight);
	}

	/**
	 * Ustala tekst
	 * @param text Tekst
	 */
	public final void setText(String text) {

		this.sourceText = text;
		x = -1;
	}

	/**
	 * Update layout
	 * @param width Szerokoœæ
	 */
	private void updateLayout(int width) {

		// 1000 serves as the line limit when neither singleLine nor compact is set; compact wins
		// if both are set.
		int height = 1000;

		if(this.indented)
			width -= 15;

		// margines dla ramki
		if(this.bordered) {

			// The border margin is 5 px when indented, otherwise 16 px, taken on top of the 15 px
			// indent.
			if(this.indented)
				width -= 5;
			else
				width -= 16;
		}

		if(this.singleLine)
			height = 1;

		if(this.compact)
			height = 2;

		boolean changed = this.wrapText(width, height);
		if(changed) {

			this.layoutValid = false;
			this.layout(width, width);

			if(this.bordered) {

				// ramka wymaga dodatkowej przestrzeni nad i pod napisem
				this.preferredHeight += 2;
			}
			this.preferredWidth = this.image.maxLineWidth;
		}

		// The height is always reset from the image height plus 2, which overrides the border
		// increment above.
		this.preferredHeight = this.image.totalHeight + 2;
	}

	/**
	 * Wyjmuje wysokoœæ
	 * @param maxWidth Szerokoœæ
	 * @param maxHeight Wysokoœæ
	 * @return Wysokoœæ
	 */
	public final int getHeight(int maxWidth, int maxHeight) {

		// Both getters pass maxHeight as the wrap width; maxWidth is ignored.
		updateLayout(maxHeight);
		return this.preferredHeight;
	}

	/**
	 * Wyjmuje szerokoœæ
	 * @param maxWidth Szerokoœæ
	 * @param maxHeight Wysokoœæ
	 * @return Szerokoœæ
	 */
	public final int getWidth(int maxWidth, int maxHeight) {

		updateLayout(maxHeight);
		return this.preferredWidth;
	}

	/**
	 * Paint
	 * @param left Left
	 * @param top Top
	 * @param clipLeft Clip left
	 * @param clipRight Clip right
	 * @param g Graphics
	 */
	public final void paintContent(int left, int top, int clipLeft, int clipRight, Graphics g) {

		// The wrap width is clipRight - clipLeft, so the layout is cached against that width.
		updateLayout(clipRight - clipLeft);

		if(this.indented) {

			left += 15;
			clipLeft += 15;
		}

		// do szerokoœci napisu add margins for border
		if(this.bordered) {

			// do szerokoœci napisu add margins for border
			if(this.indented)
				clipRight -= 5;
			else {

				clipLeft += 8;
				left += 6;
				clipRight -= 8;
			}
		}

		if(this.bordered) {

			// highlighted item gets a green frame
			if(this.selectable) {

				if(this.indented) {

					g.setColor(0x00669900);

					g.drawRect(clipLeft - 12, top, (clipRight - clipLeft + 15), (this.preferredHeight - 1));
					g.setColor(0x00000000);

				} else {

					g.setColor(0x00669900);

					g.drawRect(clipLeft - 2, top, (clipRight - clipLeft + 4), (this.preferredHeight - 1));
					g.setColor(0x00000000);
				}
			}

			top += 1;
			left += 2;
		}

		super.paintContent(left, top, clipLeft, clipRight, g);
	}

	/**
	 * Char width
	 * @param ch Character
	 * @return Szerokoœæ
	 */
	private int charWidth(char ch) {

		// Widths are loaded lazily on first use. Characters missing from the table measure 0, so
		// they never cause a wrap.
		if(this.imageFactory.charset == null)
			this.imageFactory.layout("");

		// unknown characters have no width
		int i = this.imageFactory.charset.indexOf(ch);
		if(i < 0) return 0;
		return this.imageFactory.charWidths[i];
	}

	/**
	 * Turns the highlight off
	 */
	public final void clear() {

		this.selectable = false;
	}

	/**
	 * Turns the highlight on
	 */
	public final void reload() {

		this.selectable = true;
	}

	/**
	 * Pobiera wpisy
	 * @return Wpisy
	 */
	final public Vector getEntries() {

		return this.elements;
	}

	/**
	 * Obs³uga zdarzenia
	 * @param c Command
	 * @return TRUE, jeœli komenda zosta³a obs³u¿ona
	 */
	public final boolean handleCommand(Command c) {

		return false;
	}

	/**
	 * Pobiera wysokoœæ czcionki
	 * @return Wysokoœæ czcionki
	 */
	public final int getFontAscent() {

		if(this.image == null)
			this.image = this.imageFactory.layout("");

		return this.image.glyphHeight;
	}

	/**
	 * Podaje g³êbokoœæ czcionki
	 * @return G³êbokoœæ czcionki
	 */
	public final int getFontDescent() {

		if(this.image == null)
			this.image = this.imageFactory.layout("");

		return this.image.totalHeight;
	}
}
