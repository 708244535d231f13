/*
 * Keeps an editable text value with a caret tracked three ways at once: as caretPos in the real
 * text, as lineIndex and cursorInLine in the wrapped lines2 rows, and as caretX and caretY in
 * pixels. With multi-tap on, handleKey turns keypad presses into a pending char that the blinking
 * cursor shows; insertChar commits it when another key, a navigation key or the 1500 ms timeout in
 * isUpdating arrives, and pendingChar equal to idleChar is the test for nothing pending. Committed
 * values normally pass through setInputText, which masks passwords with asterisks and mirrors the
 * real value into the native TextBox. layoutContent rebuilds lines2 and reconciles the caret after
 * a rewrap, while the key handlers move the caret between layouts. Without multi-tap, digits or
 * FIRE open the TextBox through show, and commandAction copies its result back and returns to the
 * stored owner screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Text field that handles multi-tap input from the keypad.
 */
public class TextInputItem extends TextItem implements CommandListener {

    /**
     * Static, so every instance shares the same two commands; handleCommand tells them apart by
     * reference, with delete trimming one char and clear emptying the value.
     */
    private final static Command deleteCommand = new Command("Delete", Command.CANCEL, 1);
    private final static Command clearCommand = new Command("Clear", Command.ITEM, 2);
    /**
     * Character limit passed to the TextBox and compared with the displayed text length before
     * each keypad insert; for passwords that length equals the real one, since each char is masked
     * by exactly one asterisk.
     */
    private int maxSize;
    /**
     * Bit flags read by setConstraints and handed unchanged to the TextBox.
     */
    private int constraints;

    /**
     * Created lazily by buildTextBox on the first show; while non-null, setInputText and
     * setConstraints keep it in sync.
     */
    public TextBox textBox;

    /**
     * -1 means no style value has been applied yet, which lets applyStyle fall back to color only
     * once.
     */
    private int mode = -1;

    /* Displayed character if cursor is off */
    public char idleChar = '|';
    /* Displayed character if cursor is active */
    public char pendingChar = '|';

    /**
     * Cursor images, built only when imageFactory is set; pendingGlyph points at idleGlyph when
     * nothing is pending and at a freshly laid out glyph of the pending char otherwise.
     */
    private ImageFont idleGlyph, pendingGlyph;

    /* if blinking, is character normally visible */
    private boolean cursorVisible;
    /**
     * Time of the last cursor toggle; isUpdating flips cursorVisible once more than 500 ms have
     * passed since it.
     */
    private long lastBlinkTime;

    /** title of the text box */
    public String title;
    /** if password, then this keeps real content */
    private String password;
    /**
     * Once set by the constructor or setConstraints it is not cleared in this class; while set,
     * text holds asterisks and password the real value.
     */
    private boolean isPassword;

    /** when set to true, we use multiple tap to input chars */
    public boolean multiTap;

    /**
     * Receives the commands handleCommand does not handle itself, when non-null.
     */
    private TextInputItem nextListener;

    /**
     * 0 is lower case, 1 capitalizes the next char and then drops to 0, 2 is upper case, and any
     * other value is digit entry; updateModeIndicator names these abc, Abc, ABC and 123.
     */
    public int caseMode;

    /**
     * Forces the next multi-tap char to upper case; insertChar clears it and setInputText re-arms
     * it when the value becomes empty in mode 1.
     */
    private boolean capitalizeNext;

    /*
    Lines with their trailing separators, as of the last layout.
     */
    private String lines2[];

    /**
     * Caret as a char index into the real text (password when masked); insertChar inserts at it,
     * and the navigation code keeps it in step with lineIndex and cursorInLine.
     */
    public int caretPos;
    /**
     * Offset within currentLine, counting its trailing separator, so the end of one line and the
     * start of the next denote the same caretPos.
     */
    private int cursorInLine;
    private int lineIndex;

    /**
     * Pixel offset of the caret from the content origin, where paintContent draws the cursor
     * glyph.
     */
    public int caretX;
    private int caretY;
    /**
     * Width of the pending char or cursor; RIGHT on the last line adds it to caretX to step past a
     * char just committed.
     */
    private int pendingWidth;

    /**
     * The lines2 entry at lineIndex, cached so key handlers can split it around the caret.
     */
    private String currentLine;

    /**
     * When set, the mode subtitle is prefixed with the current character count, refreshed after
     * each insert or delete.
     */
    private boolean showCount;

    /*
    MultiTap vars
     */
    private int lastKey;
    /**
     * Time of the last multi-tap press; isUpdating commits the pending char once 1500 ms pass
     * without another press.
     */
    public long lastKeyTime;
    /**
     * Position inside the current key's cycle string; reset to 0 on a different key or when
     * nothing is pending.
     */
    private int multiTapIndex;

    private static final String hashChars=null;

    /**
     * Indexed by keyCode - 48, so entry n is the cycle for key n; repeated presses step through
     * the string and wrap to its start, and each entry ends with its own digit.
     */
    private static final String[] multiTapTable =
            {" 0", ".,!?:/@_-+1", "abcąćĄĆ2", "defęĘ3", "ghi4", "jklłŁ5", "mnońóŃÓ6", "pqrsśŚ7", "tuv8", "wxyzźżŹŻ9"};

    /* set once the cursor has been placed after layout */
    private boolean layoutDone;

    /*
    When set, # does not switch the case mode
     */
    private boolean noSymbolMode;

    /**
     * Parts of currentLine left and right of the caret; afterWidth is the pixel width of
     * textAfter, which layoutContent fills only for right-aligned or centered text.
     */
    private String textBefore, textAfter;
    private int afterWidth;

    /**
     * Vertical step between rows: glyph or font height plus gap, set in layoutContent and used by
     * every vertical caret move.
     */
    private int lineHeight;

    /**
     * Style-given floor for minInnerHeight, applied in layoutContent.
     */
    public int minHeight;


    /**
     * Builds the item, masks the initial text when the password bit is set, registers the delete
     * and clear commands and then applies the constraints, which may change multiTap, caseMode and
     * the mode subtitle.
     */
    public TextInputItem(String id, String text, int maxSize, int constraints, Style style) {
        super(id, text, 3, style);
        this.constraints = constraints;
        this.maxSize = maxSize;

        if (id != null) title = id;
        else title = "Input";

        // The password flag must be set before setInputText so that the initial text is stored in
        // password and shown as asterisks.
        if ((constraints & 0x10000) == 0x10000) {
            this.isPassword = true;
            setInputText(text);
        }

        if (( constraints & 2) == 2) {
            multiTap = true;
        }

        addCommand(deleteCommand);
        addCommand(clearCommand);
        listener = this;
        this.setConstraints(constraints);

    }

    /**
     * The native TextBox is built only on first use, and later edits reuse it. It gets the same
     * title, real text, maximum size and constraints, so the platform editor enforces the same limits.
     */
    private void buildTextBox() {
        this.textBox = new TextBox(title, getText(), maxSize, constraints);
        this.textBox.addCommand(Styles.okCommand);
        this.textBox.addCommand(Styles.cancelCommand);
        // OK and Cancel from the box come back to commandAction.
        this.textBox.setCommandListener(this);
    }

    /**
     * if pass is set - this will return a real password, not asterisks
     * @return password
     */
    public final String getText(){
        if ( isPassword ) {
            return password;
        } else return text;
    }

    /**
     * Special setter to handle passwords
     * @param t text
     */
    public final synchronized void setInputText(String t) {
        // keep the real password and show asterisks instead
        if (isPassword) {
            // One asterisk per char keeps every length-based check equal for the masked and real
            // value; a null value skips masking and clears both fields.
            password = t;
            if (t != null) {
                int l = t.length();
                StringBuffer p = new StringBuffer(l);
                for (int i = 0; i < l; i++) p.append('*');
                t = p.toString();
            }
        }
        setText(t);

        // Emptying the field in mode 1 re-arms capitalization, so the next typed char comes out
        // upper case again.
        if ((t==null || t.length()==0) && caseMode==1) {
            capitalizeNext=true;
        }
        // The box always receives the real value, never the asterisks.
        if (textBox!=null) {
            if (isPassword) textBox.setString(password);
            else textBox.setString(t);
        }
    }

    /**
     * Applies constraints and the input modes they imply.
     * @param c constraints
     */
    public final void setConstraints(int c) {
        this.constraints=c;
        if (textBox!=null) {
            textBox.setConstraints(c);
        }
        // Later checks overwrite caseMode, so order matters: with c = 0x100002 bit 2 first sets
        // caseMode 3, multiTap and noSymbolMode, then bit 0x100000 resets caseMode to 1 while the
        // other two stay set.
        if ((constraints & 0x10000) == 0x10000) isPassword = true;
        if (( constraints & 2) == 2) {
            noSymbolMode =true;
            caseMode=3; // set fixed 123 mode
            multiTap=true;
        } else {
            noSymbolMode = false;
        }
        // Needs both the 1 and 4 bits together; either alone leaves caseMode as it was.
        if (( constraints & 5 ) == 5 ) {
            caseMode=3;
        }
        if (( constraints & 0x100000) == 0x100000) {
            caseMode=1;
            capitalizeNext =true;
        }
        updateModeIndicator();
    }

    /**
     * Draws the cursor only when an image factory exists, on top of the text at the caret offset
     * and only on visible blink phases; pendingGlyph shows the pending char while one exists.
     */
    public void paintContent(int x, int y, int w, int h, Graphics g) {
        if (!selectable) {
            super.paintContent(x, y, w, h, g);
            return;
        }
        else
        /* if in editable mode */
        {
            if (imageFactory != null) {
                super.paintContent(x, y, w, h, g);

                /* draw cursor if on */
                if (cursorVisible) {

                    /* draw idle or pending */
                    pendingGlyph.draw(x + caretX, y + caretY, g);
                }

            } else {
                super.paintContent(x, y, w, h, g);
            }
        }
    }


    /**
     * Lays out the text and initializes/resets cursor position.
     * @param w width of container
     * @param h height of container
     */
    public final synchronized void layoutContent(int w, int h) {

        super.layoutContent(w, h);

        if (font == null) font = Font.getDefaultFont();

        if (labelOffset < minWidth) labelOffset = minWidth;

        // The style minimum wins when larger; otherwise the font height is the floor.
        if (minInnerHeight < minHeight) minInnerHeight = minHeight;
        else if (minInnerHeight < font.getHeight()) minInnerHeight = font.getHeight();

        // Image mode measures rows by the glyph height, line mode by the font height.
        if ( image != null ) lineHeight = image.glyphHeight + gap;
        else lineHeight = font.getHeight() + gap;

        // Builds lines2 by reattaching to each wrapped row the space or newline that follows it in
        // text; for text "ab cd" wrapped as "ab" and "cd", c reaches 2, finds a space, and lines2
        // becomes "ab " and "cd" with c at 3.
        if (lines != null) {
            int yd=0;
            String[] lines2 = new String[lines.length];
            int length=lines.length;
            boolean isL2 = this.lines2 !=null;

            int c=0;
            int textLength=text.length();

            for (int i = 0; i < length; i++) {
                String line = lines[i];
                c+=line.length();

                if ( c < textLength ) {
                char sep = text.charAt(c);
                    if (sep ==' ' || sep=='\n' ) {
                        line+=sep;
                        c++;
                    }
                }
                lines2[i]=line;

                // adjust previous line so the cursor is not left at its very end
                if (isL2 && lineIndex==i+1 ) {
                    // On a rewrap that pulls chars up from the next row, a caret within those
                    // first offset chars moves up; old row "ab " and new row "ab cd " give offset
                    // 3, so a caret at 2 on the row below becomes 2 + 3 = 5 on this row. lineIndex
                    // now equals i, so the block below runs for this row too.
                    if ( i<this.lines2.length) {
                        String lead = this.lines2[i];

                        if ( lead.length() < line.length() ) {
                            int offset = line.length() - lead.length();
                            // if it's swept cursor - move right
                            if (cursorInLine <= offset  ) {
                                lineIndex--;
                                caretY -=lineHeight;
                                cursorInLine+=lead.length();
                                caretX += font.stringWidth(lead);
                            }
                        }
                    }
                }

                // Splits the caret's row; yd is 1 only when the caret arrived from the row above
                // in this same pass, so caretX is measured afresh.
                if (i == lineIndex){
                    currentLine =line;
                    if (cursorInLine<=line.length())
                    {
                        textBefore=line.substring(0,cursorInLine);
                        textAfter=line.substring(cursorInLine);
                        if (alignedRight||centered) afterWidth =font.stringWidth(textAfter);
                        // if adjusted, recalculate pos
                        if ( yd==1 )  caretX =font.stringWidth(textBefore);
                    } else {
                        // A caret past the row's end carries over: with row "abc " and
                        // cursorInLine 6 it moves down with cursorInLine 2, and the next pass
                        // handles it. On the last row it clamps to the end instead.
                        if (i<lines.length-1) {
                            yd=1;
                            cursorInLine-=line.length();
                            lineIndex++;
                            caretY +=lineHeight;
                        } else
                        {
                            textBefore = line;
                            textAfter="";
                            cursorInLine=line.length();
                            caretX =font.stringWidth(line);

                        }
                    }
                }
            }
            // Kept for the next layout's comparison and for navigation and deletion.
            this.lines2=lines2;
        }
        int l = text==null?0:text.length();

        // on first layout or after the text got shorter, move cursor to the end
        if (!layoutDone || caretPos >l ) {
            // Sets the caret at the end of the last row, with caretPos equal to the text length.
            layoutDone=true;
            if (text != null) {

                if (lines != null) {
                    caretPos = text.length();
                    lineIndex = lines2.length - 1;

                    currentLine = lines2[lineIndex];
                    cursorInLine = currentLine.length();
                    caretY = lineHeight * (lines2.length - 1);
                    caretX = font.stringWidth(currentLine);

                    // append end of line space
                    lines[lines.length-1]=new StringBuffer().append(lines[lines.length-1]).append(" ").toString();
                } else {
                    // jump cursor to last possible
                    caretPos = text.length();
                    // totalHeight minus one glyph height is the top of the last row: 3 rows of
                    // height 10 with spacing 2 give 34 - 10 = 24 = 2 × 12.
                    caretX =image.maxLineWidth;
                    caretY =image.totalHeight-image.glyphHeight;
                }
            } else {
                // No text: the caret sits at the origin.
                caretPos = 0;
                lineIndex = 0;
                cursorInLine = 0;
                caretX = 0;
                caretY = 0;
                currentLine = null;
            }
        }

        owner = getOwner();

    }

    public final String getLabel() {
        return "textfield";
    }

    /**
     * Reads style keys 27 to 32 for minimum width and height, multi-tap, mode, cursor char and
     * count display, then sizes the cursor.
     */
    public final void applyStyle(Style s) {
        super.applyStyle(s);
        Integer mi = s.lookupInteger(27);
        if (mi != null) minWidth = mi;
        mi = s.lookupInteger(28);
        if (mi != null) minHeight = mi;
        Boolean b = s.lookupBoolean(29);
        if (b != null) multiTap = b;
        mi = s.lookupInteger(30);
        // Without style key 30, a mode still unset at -1 takes color.
        if (mi != null) mode = mi;
        else if (mode == -1) mode = color;
        String v = s.lookupString(31);
        // Setting both chars equal means nothing counts as pending after a style change.
        if (v != null) idleChar = pendingChar = v.charAt(0);
        b = s.lookupBoolean(32);
        if (b != null) showCount = b;

        /* GLYPH */
        if (imageFactory != null) {
            // Built only while null; later calls reuse the existing glyph.
            if (idleGlyph == null) idleGlyph = imageFactory.layout("" + idleChar);
            pendingGlyph = idleGlyph;
        }

        if ( imageFactory!=null) pendingWidth=pendingGlyph.maxLineWidth;
        else pendingWidth=font.charWidth(pendingChar);


    }


    /**
     * Force insert pending character at cursor position, shift rest forward
     */
    public final synchronized void insertChar() {
        // Commits pendingChar at caretPos and advances the caret by its width; a masked field
        // advances by the width of '*' because that is what gets drawn.
        int w;
        String t;
        if (isPassword) {
            t=password;
            // password is shown as asterisks
            if (imageFactory!=null) w = imageFactory.layout("*").maxLineWidth;
            else w = font.charWidth('*');
        } else {
            t=text;
            if (imageFactory!=null) w = pendingGlyph.maxLineWidth;
            else w=font.charWidth(pendingChar);
        }

        caretX += w;

        if (t == null) {
            t = ""+pendingChar;
        } else {
            // Splicing at caretPos requires caretPos to be no greater than the current length; for
            // "abd" with caretPos 2 and pending 'c' the result is "abcd".
            t = new StringBuffer().append(t.substring(0, caretPos)).append(pendingChar).append(t.substring(caretPos)).toString();

        }
        caretPos++;

        cursorInLine++;

        // Mode 1 capitalizes a single char, then falls back to lower case.
        if (caseMode == 1) {
            caseMode =0;
            capitalizeNext = false;
        }


        // Clears the pending state before setInputText, so the new value is built from the
        // committed char only.
        this.pendingChar = idleChar;
        if (imageFactory!=null) pendingGlyph = idleGlyph;
        else pendingWidth=font.charWidth(pendingChar);
        setInputText(t);

        if (showCount) updateModeIndicator();


    }

    /**
     * Writes the mode name, prefixed with the count when showCount is set (for example "5 | abc"),
     * into the owner screen's subtitle; without an owner it does nothing.
     */
    private void updateModeIndicator (){
        // the screen may not be known before layout
        if (owner==null) owner = getOwner();

        // if indicator is available
        if (owner!=null) {
            String m;
            switch (caseMode) {
                case 0:
                    m = "abc";
                    break;
                case 1:
                    m = "Abc";
                    break;
                case 2:
                    m = "ABC";
                    break;
                default:
                    m = "123";
            }
            if (showCount) {
                int l = text == null?0:text.length();
                m = new StringBuffer().append(l).append(" | ").append(m).toString();
            }
            owner.setSubtitle(m);

        }
    }

    /**
     * Timer hook: commits a pending char after 1500 ms without a key, then toggles the cursor; it
     * returns true only on toggle ticks, after more than 500 ms.
     */
    public synchronized boolean isUpdating() {
        if (!selectable) return false;
        long t=System.currentTimeMillis();
        // if we have pending char while move cursor
        if (pendingChar!=idleChar && t-lastKeyTime>=1500) insertChar();
        // run the cursor
        if (t - lastBlinkTime > 500) {
            lastBlinkTime = t;
            cursorVisible = !cursorVisible;
            // While a char is pending the cursor stays visible so the pending glyph does not blink
            // away.
            if (pendingChar != idleChar) cursorVisible = true;
            return true;
        } else return false;
    }

    /**
     * @param keyCode code
     * @param gameAction game action
     * @return true is handled
     */
    public synchronized boolean handleKey(int keyCode, int gameAction) {
        // keyCode 35 is '#', 42 is '*' and 48 to 57 are '0' to '9'.
        if (multiTap) {
            // '#' switches the case mode
            if (keyCode == 35 && !noSymbolMode) {
                // Cycles 0, 1, 2, 3 and back to 0.
                caseMode++;
                if (caseMode>3) caseMode =0;
                updateModeIndicator();
                // insertChar drops "Abc" to lower case, so the new mode is kept across it.
                int mode = caseMode;
                if (pendingChar!=idleChar) insertChar();
                caseMode = mode;
                if (caseMode ==1) capitalizeNext=true;
                else capitalizeNext=false;
                return true;
            } else {
                // In the no-symbol mode '#' is swallowed without effect.
                if ( keyCode == 35) return true;
                int textLength=text==null?0:text.length();

                // 123 mode
                if (caseMode == 3 && textLength < maxSize && keyCode >= 48 && keyCode <= 57) {
                    // Digit entry commits immediately, with no pending phase or timeout.
                    int d = keyCode - 48;
                    this.pendingChar = Integer.toString(d).charAt(0);
                    if (imageFactory != null) {
                        pendingGlyph = imageFactory.layout("" + pendingChar);
                    }
                    insertChar();
                    return true;
                } else if ( caseMode != 3 && textLength < maxSize &&  ( (keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42 )) {
                    String c;
                    if (keyCode == 35) c=hashChars;
                    else if (keyCode == 42) c="!@#%^*()-+[]{};:\'\",./?<>~`_=|";
                    else c=  multiTapTable[keyCode - 48];

                    if (c == null || c.length() == 0) return false;

                    // Restarts the 1500 ms commit timeout in isUpdating.
                    lastKeyTime=System.currentTimeMillis();

                    int len = c.length();
                        /* if same key, cycle letters */
                    if (keyCode == lastKey && pendingChar != idleChar) {
                        // Pressing 2 three times gives 'a', then 'b', then 'c'; after the last
                        // entry the index wraps to 0.
                        multiTapIndex++;
                        if (multiTapIndex >= len) multiTapIndex = 0;
                    } else {
                            /* on next key, insert previous */
                        if (pendingChar!=idleChar) {
                            // A different key commits the previous char first, which also ends
                            // mode 1, so with Abc only the first letter is capitalized.
                            insertChar();
                        }

                        multiTapIndex = 0;
                        lastKey = keyCode;
                    }

                        /* set char to pending mode */
                    char key = c.charAt(multiTapIndex);

                    // The pending char is shown capitalized; insertChar stores it as shown.
                    if (caseMode == 2 || capitalizeNext) {
                        key=Character.toUpperCase(key);
                    }
                    if (imageFactory != null) {
                        pendingGlyph = imageFactory.layout("" + key);
                    } else pendingWidth=font.charWidth(key);

                    pendingChar=key;



                    // if only one char then insert and move
                    if ( len == 1 ) {
                        // Single-entry cycles have nothing to choose, so they commit at once.
                        insertChar();
                    }
                    return true;
                } else {

                    // commit the pending char before moving
                    boolean deletedPending=false;
                    // Any other key first commits the pending char; deletedPending records that
                    // this happened.
                    char orgPending=pendingChar;
                    if (pendingChar!=idleChar) {
                        insertChar();
                        deletedPending=true;
                    }
                    if ( text == null ) return false;
                    // up
                    if ( gameAction == Canvas.UP) {
                        // Vertical moves apply only in line mode and stop at the first or last
                        // row.
                        if ( image != null ) return false;
                        if ( lineIndex==0 ) return false;
                        lineIndex--;
                        caretY -=lineHeight;
                        String l= lines2[lineIndex];
                        currentLine=l;
                        // if next line is shorter
                        String before = cursorInLine < l.length() ?l.substring(0,cursorInLine):l;

                        textBefore=before;
                        // Converts via the row starts: with rows "hello " and "wor" and caretPos 8
                        // (offset 2), subtracting 2 reaches the row start 6, then the 4 chars of
                        // "hello " after "he" are subtracted, giving caretPos 2.
                        caretPos -= cursorInLine;
                        caretX =font.stringWidth(before);
                        cursorInLine=before.length();
                        caretPos -=l.length()-before.length();
                        textAfter=l.substring(cursorInLine); // all after cursor
                        afterWidth =font.stringWidth(textAfter);

                        return true;
                    // down
                    } else if ( gameAction == Canvas.DOWN) {
                        if ( image != null ) return false;
                        if ( lineIndex >= lines.length-1 ) return false;

                        // Adds one for a char just committed by insertChar, which does not update
                        // currentLine itself.
                        int l = currentLine.length();
                        if ( deletedPending ) l++;

                        lineIndex++;
                        caretY +=lineHeight;
                        String line= lines2[lineIndex];
                        currentLine=line;

                            // if next line is shorter
                            String before = cursorInLine < line.length() ?line.substring(0,cursorInLine):line;

                        textBefore=before;
                        // Moves to the start of the next row and then forward by the kept offset:
                        // from caretPos 2 in "hello " it goes to 6, then adds 2 for "wo", giving
                        // 8.
                        caretPos += l - cursorInLine;
                        caretX = font.stringWidth(before);
                        cursorInLine = before.length();
                        caretPos+=before.length();
                        textAfter=line.substring(cursorInLine); // all after cursor
                        afterWidth =font.stringWidth(textAfter);
                        return true;
                    // left
                    } else if ( gameAction == Canvas.LEFT ) {
                        // In image mode LEFT deletes instead of moving.
                        if (image !=null) {
                            return deleteChar();
                        }

                        if (cursorInLine > 0) {
                            caretPos--;
                            cursorInLine--;
                            // The width of the char stepped over moves from the left part into
                            // afterWidth.
                            int sub = caretX;
                            String before;
                            // cursor at line start - set position to 0, keep text before empty
                            if ( cursorInLine==0) {
                                caretX =0;
                                before="";
                            } else {
                                before = currentLine.substring(0, cursorInLine);
                                caretX = font.stringWidth(before);
                            }
                            textBefore=before;
                            textAfter=currentLine.substring(cursorInLine);
                            afterWidth+=sub-caretX;
                            return true;

                        } else if (lineIndex > 0) {
                            // move cursor to the end of the line above
                            lineIndex--;
                            // caretPos stays the same because the end of a row, after its
                            // separator, is the same index as the start of the next row.
                            String l = lines2[lineIndex];
                            currentLine=l;
                            cursorInLine=l.length();
                            caretX =font.stringWidth(l);
                            caretY-=lineHeight;
                            textBefore=l;
                            textAfter="";
                            afterWidth =0;
                            return true;

                        }
                    // right
                    } else if ( gameAction == Canvas.RIGHT ) {

                        // if we inserted temp char, then skip
                        if (deletedPending) return true;

                        // single line image mode
                        if (image !=null) return false;

                        // A committed char already advanced the caret, so RIGHT does not move it
                        // further.
                        if ( cursorInLine < currentLine.length()) {
                            cursorInLine++;
                            caretPos++;
                          String l = currentLine.substring(0,cursorInLine);
                            caretX =font.stringWidth(l);
                            textBefore=l;
                            String aft = currentLine.substring(cursorInLine);
                            textAfter=aft;
                            afterWidth =font.stringWidth(aft);
                            return true;
                        // if not at last line
                        } else if ( lineIndex < lines2.length -1 ) {
                            // Stepping from a row's end to the next row's start keeps caretPos, as
                            // with LEFT.
                            lineIndex++;
                            currentLine = lines2[lineIndex];

                            if ( deletedPending  ) {
                                caretX = font.charWidth(orgPending);
                                cursorInLine=1;
                            } else {
                                caretX = 0;
                                textBefore="";
                                cursorInLine=0;
                                String l = currentLine.substring(cursorInLine);
                                textAfter=l;
                                afterWidth=font.stringWidth(l);
                            }
                            caretY += lineHeight;
                            return true;
                            // or we're at last line
                        } else if ( deletedPending ) {
                            // Moves past the committed char on the last row by its width.
                            caretX += pendingWidth;
                            textBefore=new StringBuffer().append(textBefore).append(orgPending).toString();
                            cursorInLine++;
                            caretPos++;
                            return true;
                        }

                        return false;
                    }
                }
                // Any other game action is left unhandled.
                return false;
            }
        } else {
            // Without multi-tap, digit or select keys (FIRE) open the native TextBox
            // instead of editing in place.
            int textLength=text==null?0:text.length();
            // direct digit entry and deletion
            if (multiTap) {
                if (textLength < maxSize && keyCode >= 48 && keyCode <= 57) {
                    setInputText(new StringBuffer().append(text == null ? "" : text).append(keyCode - 48).toString());
                    return true;
                }
                if (textLength > 0 && gameAction == Canvas.LEFT) {
                    setInputText(text.substring(0, textLength - 1));
                    return true;
                }
                return false;
            }
            // Digits or FIRE hand editing to the native TextBox.
            if ( ( keyCode >= 48 && keyCode <= 57 || gameAction == Canvas.FIRE  )) {

                show();
                return true;

            }

            return false;
        }
    }

    /**
     * Deletes the pending char or the char before the cursor.
     * @return true is deleted
     */
    public final synchronized boolean deleteChar() {
        // if cursor/pending is on, delete it
        if (pendingChar!=idleChar) {
            // With a pending char, delete discards it without inserting and leaves the text
            // untouched.
            pendingChar=idleChar ;
            if (imageFactory!=null) pendingGlyph = idleGlyph;
            pendingWidth=font.charWidth(idleChar);
            return true;
        } else {
            // Image mode removes the last char of the real value, whatever the caret position.
            if (imageFactory != null) {
                String t=isPassword?password:text; // dont touch default
                if (t!=null && t.length() > 0) {
                    cursorInLine--;
                    setInputText(t.substring(0, t.length() - 1));
                    if (showCount) updateModeIndicator();
                    return true;
                } else return false;
            } else {

                // On the last row the display fields can be patched in place.
                boolean last = lineIndex == lines2.length-1;


                // Removes the char just left of the caret from currentLine, lines2 and the real
                // value.
                if (cursorInLine > 0) {
                    cursorInLine--;
                    caretPos--;
                    String leftOf = currentLine.substring(0, cursorInLine);
                    String rightOf = currentLine.substring(cursorInLine+1);
                    caretX = font.stringWidth(leftOf);
                    currentLine=new StringBuffer().append(leftOf).append(rightOf).toString();
                    lines2[lineIndex] = currentLine;

                    String t=isPassword?password:text; // dont touch default

                    t=new StringBuffer().append(t.substring(0, caretPos)).append(t.substring(caretPos+1)).toString();

                    // On the last line the display fields are patched directly. For non-passwords,
                    // assigning text avoids setInputText, which would re-lay out the text. Otherwise
                    // setInputText triggers a rewrap.
                    if (last) {
                        textBefore=leftOf;
                        textAfter=rightOf;
                        afterWidth=font.stringWidth(rightOf);

                        if (isPassword) setInputText(t);
                        else text=t;
                    } else setInputText(t);



                    if (showCount) updateModeIndicator();
                    return true;

                } else if ( lineIndex > 0 ) {

                    // At a row start, deletes the char before the row, which is the previous row's
                    // separator or last char.
                    caretPos--;
                    String t=isPassword?password:text; // dont touch default
                    t=new StringBuffer().append(t.substring(0, caretPos)).append(t.substring(caretPos+1)).toString();

                    lineIndex--;
                    String l = lines2[lineIndex];
                    // Puts the caret before that row's final char: rows "ab " and "cd" with the
                    // caret at caretPos 3 give value "abcd", caretPos 2 and cursorInLine 2 on row
                    // 0.
                    String before = l.substring(0, l.length()-1);
                    cursorInLine=before.length();

                    caretX = font.stringWidth(before);
                    caretY -= lineHeight;
                    setInputText(t);
                    if (showCount) updateModeIndicator();
                    return true;
                }

                else return false;
            }
        }
    }


    /**
     * Opens the native editor, building it on first use, and records the current screen as owner
     * so commandAction can return to it.
     */
    public final void show() {
        if (textBox == null) {
            buildTextBox();
        }
        owner = (AppScreen) JGGCMidlet.getCurrentScreen();
        Styles.display.setCurrent(textBox);
    }


    /**
     * Called when returning from the text box
     * @param c command
     * @param d displayable
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        // Cancel restores the box from the real value, never the asterisks. OK copies the entered
        // string back through setInputText.
        if (c == Styles.cancelCommand) {
            textBox.setString(getText());
        } else {
            // OK and any other command from the box copy its string back; an
            // IllegalArgumentException from that update is logged, and the value it rejected is
            // not applied.
            try {
                setInputText (textBox.getString());
            } catch (IllegalArgumentException iae){
                JGGCMidlet.logger.logLine("[TF] iae");
            }
        }

        // Returns to the screen that was current when show ran.
        Styles.display.setCurrent(owner);
    }


    /**
     * Handles this item's own commands: delete trims one char, clear empties the value, and
     * anything else goes to nextListener.
     */
    public final synchronized void handleCommand(Command c, BaseElement m) {

        if (c == deleteCommand) {
            if (text != null && text.length() > 0) {
                // Multi-tap deletion goes through deleteChar, which may only cancel a pending
                // char; otherwise the last char is cut, and since getText() and text have equal
                // length the cut is also correct for a masked password.
                if (multiTap) {
                    deleteChar();
                } else setInputText(getText().substring(0, text.length() - 1));
            }
        } else if (c == clearCommand) {
            setInputText(null);
        } else if (nextListener != null){
            nextListener.handleCommand(c,m);
        }
    }

}
