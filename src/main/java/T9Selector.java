/*
 * Adds letter jumps on keys 2 to 9 to the tab's contact menu, and draws a highlighted band showing
 * labels taken from the selected contact. The initialized flag caches those labels. Any change of
 * selection clears it, and refreshSelection reloads the labels from the selected item, either at
 * once or on the next paint. Painting, lookup and selection all lock the menu so that they work on
 * a consistent item list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// T9Selector - T9-like contact selection screen
//
public final class T9Selector extends TabItem
{
	/**
	 * True while primaryLabel and secondaryLabel match the current selection; cleared whenever the
	 * selection moves.
	 */
	public boolean          initialized = false;
	private WrappedTextItem primaryLabel;
	private WrappedTextItem secondaryLabel;
	
	/**
	 * Picks which pair of contact items loadLabels uses.
	 */
	public boolean          alternateMode = false;
	/**
	 * When false, number keys go straight to the menu.
	 */
	public boolean          keypadEnabled = false;
	
	public T9Selector(boolean visible)
	{
		super(visible);
	}		
	
	// Implementation
	public final void loadLabels(Contact contact)
	{
		if(contact == null)
			return;
		
		if (!initialized)
		{			
			// secondaryLabel is fetched only on larger screens, and paintContent checks the same
			// condition before drawing it.
			if (!alternateMode)
			{
				primaryLabel = contact.getChatItem();
				if (!DeviceProfile.isSmallScreen())
					secondaryLabel = contact.getEditItem();
			}
			else
			{
				primaryLabel = contact.getSmallItem();
				if (!DeviceProfile.isSmallScreen())
					secondaryLabel = contact.getInfoItem();
			}
			initialized = true;
		}
	}
		
	public final void refreshSelection()
	{
		// Does nothing unless the menu exists, the tab is visible and the menu is active; in that
		// case initialized stays false and paint falls back to the plain menu.
		if (menu != null && visible && menu.active)
		{
			synchronized(menu)
			{
				// An empty menu leaves the labels unloaded.
				if(menu.items.length < 1)
					return;
					
				WrappedTextItem selected = null;
				if(menu.selectedIndex < menu.items.length)
					selected = ((WrappedTextItem)menu.getItem(menu.selectedIndex));
				
				// An out-of-range selectedIndex leaves selected null, and then no labels load.
				if (selected != null)
					loadLabels(selected.contact); // Will do nothing if initialized
			}
		}
	}
	
	public final boolean isUpdating()
	{
		return menu.isUpdating();
	}
	
	public final void paintContent(int x, int y, int left, int right, Graphics g)
	{
		synchronized(menu)
		{
			if (!initialized)
				refreshSelection();
		
			int labelHeight = DeviceProfile.textFontSize; 
						
			if (initialized && menu.items.length > 0)
			{
				// Moves the menu up by one band height so that the band fits above it; for
				// example, index 50, font size 12 and topOffset 2 give 50 - 14 - 2 = 34.
				menu.index = index - (labelHeight + DeviceProfile.topOffset) - 2;
					
				g.setColor(0x00FFFFFF);				
				// The white band is labelHeight + topOffset + 3 rows tall, starting at y +
				// menu.index + 1, and is framed by the two lines below.
				g.fillRect(0, y + menu.index + 1, (right - left) + 1, labelHeight + DeviceProfile.topOffset + 3);
				
				g.setColor(0x00669900);
				int topLineY = y + menu.index + 1;
				g.drawLine(0, topLineY, right, topLineY);
				
				// The lower line sits labelHeight + topOffset + 2 rows under the top one, which is
				// 16 rows for the numbers above.
				int lowerLineY = topLineY + (labelHeight + DeviceProfile.topOffset + 2);
				g.drawLine(0, lowerLineY, right, lowerLineY);
					
				primaryLabel.paintContent(x, y + menu.index + 1, left, right, g);
				if(!DeviceProfile.isSmallScreen())
					secondaryLabel.paintContent(x, y + menu.index + 2 + labelHeight, left, right, g);
				menu.paintContent(x, y, left, right, g);
			}
			else
			{
				// Without loaded labels or without items, the menu is drawn at the tab's own
				// index.
				menu.index = index;
				menu.paintContent(x, y, left, right, g);
			}
		}
	}

	public final boolean processKey(int keyCode, int y)
	{
		// Each number key jumps by the first letter of its group; with the keypad disabled, every
		// key reaches the menu.
		if (keypadEnabled)
			switch(keyCode)
			{
				case Canvas.KEY_NUM2: // a, b, c
					selectKey("a");
					return true;
							
				case Canvas.KEY_NUM3: // d, e, f
					selectKey("d");
					return true;
					
				case Canvas.KEY_NUM4: // g, h, i
					selectKey("g");
					return true;
					
				case Canvas.KEY_NUM5: // j, k, l
					selectKey("j");
					return true;
					
				case Canvas.KEY_NUM6: // m, n, o
					selectKey("m");
					return true;
					
				case Canvas.KEY_NUM7: // p, q, r, s
					selectKey("p");
					return true;
					
				case Canvas.KEY_NUM8: // t, u, v
					selectKey("t");
					return true;
					
				case Canvas.KEY_NUM9: // w, x, y, z
					selectKey("w");
					return true;
			}
		
		// If the menu consumed the key, the selection may have moved, so the labels are cleared
		// and reloaded.
		if(menu.processKey(keyCode, y))
		{
			initialized = false;
			refreshSelection();
			return true;
		}
		return false;
	}
	
	private int indexOf(Contact node)
	{
		synchronized(menu)
		{
			for(int i = 0; i < menu.items.length; i++)
			{
				WrappedTextItem item    = (WrappedTextItem)menu.items[i];
				Contact         contact = item.contact;
				// Returns the first item that sorts after the reference (sortsBefore is true when
				// this contact goes after the given one, as insertSorted uses it); -1 when none does.
				if (contact.sortsBefore(node))
					return i;			
			}
			return -1;
		}
	}
	
	private void selectKey(String key)
	{
		synchronized(menu)
		{
			// Search for matching contacts
			int          index;
			// A probe contact with the letter as its name and status 2 locates the first item that
			// sorts after it.
			Contact      reference = new Contact();
			reference.displayed = key;
			reference.status    = 2;
			
			Contact      contact   = ((WrappedTextItem)menu.getSelectedItem()).contact;
			
			initialized = false;
			index = indexOf(reference);
			// No item sorts after the probe, so the last item is chosen.
			if(index == -1)
				index = menu.items.length - 1;
			else
			{
				Contact matchItem = ((WrappedTextItem)menu.items[index]).contact;				
				// If the match has status 16 or is already selected, the search is repeated with
				// the probe's status set to 16, again falling back to the last item.
				if (matchItem.status == 16 || matchItem == contact)
				{
					reference.status = 16;
					index = indexOf(reference);
					
					if(index == -1)
						index = menu.items.length - 1;
				}
			}
			
			// Selects the found item and reloads the labels, since initialized was cleared above.
			menu.setState(index);
			refreshSelection();
		}
	}	
}
