/*
 * Draws a one-line status bar with a filled background. When connected it shows a status icon and
 * a "#"-prefixed number; otherwise it shows a fixed unavailable label. After that comes a time or
 * access text that scrolls sideways inside a clipped area. The text is chosen on each paint from
 * shared state in AppScreen and AppState, and its item is rebuilt only when that text changes.
 * setNumberText and setCurrentNumber swap the number or icon item and re-lay out, skipping the
 * work when the value is unchanged.
 */
import javax.microedition.lcdui.Graphics;

// MessageItem - chat message screen item
//
public final class MessageItem extends BaseElement
{
	private WrappedTextItem  titleField;
	private WrappedTextItem  timeField;
	private String           numberText;
	/**
	 * -1 means setCurrentNumber has not run yet, because the constructor builds the icon without
	 * setting this field.
	 */
	private int              currentNumber = -1;
	private WrappedTextItem  numberField;
	
	public boolean           showControls = false;
	public boolean           connected   = false;
	public boolean           useAlternateClock = false;
	
	/**
	 * X position at which the scrolling text is drawn; it starts far to the left so that the first
	 * paint wraps it to the right edge.
	 */
	public int               scrollOffset = -1000;
	
	private WrappedTextItem  overflowIcon;
	private WrappedTextItem  unavailableField;
	
	private String           timeText;
	private String           lastTimeText = null;
		
	/**
	 * Left edge of the 16-pixel slot kept for overflowIcon when showControls is set.
	 */
	private int              iconX;
	
	private int              savedClipX;
	private int              savedClipY;
	private int              savedClipHeight;
	private int              savedClipWidth;
	
	private int              cursorX;
	private int              savedColor;
	
	public MessageItem(int messageType, String number, String connectionKey, boolean withControls, Style baseStyle)
	{
		String icon  = Contact.getStatusIcon(messageType, connectionKey);
		titleField   = new WrappedTextItem(null, icon, Styles.smallTextStyle);
		numberField  = new WrappedTextItem("numerek", "#" + number, Styles.smallTextStyle);
		
		showControls = withControls;
		style        = baseStyle;
		connected   = false;

		unavailableField = new WrappedTextItem(null, "\u03b5 Niedost\u0119pny", Styles.smallTextStyle);
		// Measured once here; paintContent reads its preferredWidth without measuring it again.
		unavailableField.getHeight(10000, 10000);
		
		overflowIcon = new WrappedTextItem(null, "\u03c9", Styles.smallTextStyle);
		overflowIcon.getHeight(16, 16);
	}
	
	// Implementation
	public final String getLabel()
	{
		return null;
	}
	
	public final void layoutContent(int x, int y)
	{
		super.invalidate();
		// One row taller than the title font; paint uses it for the fill height, the clip height
		// and the centering.
		minInnerHeight = DeviceProfile.titleFontSize + 1;
		
		titleField.getHeight(x, y);
		numberField.getHeight(x, y);
	}
	
	public final void paintContent(int x, int y, int left, int right, Graphics g)
	{
		savedColor = g.getColor();
		g.setColor(0x00C5EB65);
		// The fill spans from x to right and is minInnerHeight rows tall, starting one row down.
		g.fillRect(x, y + 1, right - x, minInnerHeight);
		g.setColor(savedColor);
		// Content starts on the same row as the fill, one row below y.
		y++;
		
		int ty;
		int th;
		
		timeText = "";
		// The alternate clock takes priority. Otherwise the access text is shown only when it is
		// non-blank and the item is connected; in every other case the current date and time are
		// shown.
		if(useAlternateClock)
			timeText = AppScreen.banner.linkText;
		else if(StringUtil.isBlank(AppState.mobileAccessText) || !connected)
			timeText = StringUtil.currentTimestamp();
		else
			timeText = AppState.mobileAccessText;
		
		// Parsed as (non-null and changed) or no item yet, so the item is built on the first paint
		// even for null text, and later only when the text differs.
		if (timeText != null && !timeText.equals(lastTimeText) || timeField == null)
		{
			timeField = new WrappedTextItem(null, timeText, Styles.smallTextStyle);
			lastTimeText = timeText;
		}
		cursorX   = x;
		
		th = timeField.getHeight(10000, 10000);
		// For example, minInnerHeight 13 and th 9 put the text 1 + 2 = 3 rows below y; text as
		// tall as the line or taller stays at y.
		ty = y;
		// Center the text vertically within the line
		if (th < minInnerHeight)
			ty += 1 + (minInnerHeight - th) / 2;
		
		// Connected layout is icon, a 2-pixel gap, number, then a 4-pixel gap; cursorX ends where
		// the scrolling text region begins.
		if(connected)
		{
			titleField.paintContent(cursorX, ty, left, right, g);
			cursorX += titleField.preferredWidth + 2;
			numberField.paintContent(cursorX, ty, left, right, g);
			cursorX += numberField.preferredWidth + 4;	
		}
		else
		{
			unavailableField.paintContent(x, ty, left, right, g);
			cursorX += unavailableField.preferredWidth + 4;
		}
		
		if(showControls)
		{
			iconX = right - 16;
			
			savedClipX      = g.getClipX();
			savedClipY      = g.getClipY();
			savedClipHeight = g.getClipHeight();
			savedClipWidth  = g.getClipWidth();
			
			// With offset 0 the text is drawn unclipped at x 0; any other offset clips it to the
			// space between cursorX and the icon.
			if (scrollOffset != 0)
				g.setClip(cursorX, y, iconX - cursorX, minInnerHeight);
			timeField.paintContent(scrollOffset, ty, 0, 10000, g);
			// Once the text's right end is left of cursorX, it restarts at iconX. For example,
			// with width 60 and cursorX 50, the initial -1000 gives -940 < 50, so it wraps on the
			// first paint.
			if (scrollOffset + timeField.preferredWidth < cursorX)
				scrollOffset = iconX;
			if (scrollOffset != 0)
				g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
			
			overflowIcon.paintContent(iconX, ty, left, right, g);
		}
		else
		{
			savedClipX      = g.getClipX();
			savedClipY      = g.getClipY();
			savedClipHeight = g.getClipHeight();
			savedClipWidth  = g.getClipWidth();
			// Without controls the clip is always set, spanning from cursorX to right.
			g.setClip(cursorX, y, right - cursorX, minInnerHeight);
						
			timeField.paintContent(scrollOffset, ty, 0, 10000, g);
			
			if (scrollOffset + timeField.preferredWidth < cursorX)
				scrollOffset = right;
			
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
	}
	
	public final void setNumberText(String value)
	{
		// A null numberText means no value has been set yet, so the first call always rebuilds.
		if (numberText != null && numberText.equals(value))
			return;
		
		numberField = new WrappedTextItem("numerek", "#" + value, Styles.smallTextStyle);
		numberText  = value;
		layout(10000, 10000);
	}
	
	/**
	 * Rebuilds the icon item from the status with an empty key and then re-lays out; repeated
	 * calls with the same status do nothing.
	 */
	public final void setCurrentNumber(int connectStatus)
	{
		if (currentNumber != -1 && currentNumber == connectStatus)
			return;
		
		String icon = Contact.getStatusIcon(connectStatus, "");
		titleField = new WrappedTextItem(null, icon, Styles.smallTextStyle);
		currentNumber = connectStatus;
		layout(10000, 10000);
	}
}
