import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Okno w postaci formularza
 */
public final class ChatTabbedForm
	extends Component {

	/**
	 * Karty
	 */
	public Vector tabs = new Vector();

	/**
	 * Indeks wybranej karty
	 */
	public int selectedIndex = -1;

	/**
	 * Przesuniêcie poziome
	 */
	public int scrollX = 0;

	/**
	 * Szerokoœæ stron
	 */
	private int viewWidth;

	/**
	 * Form of the selected tab
	 */
	private TabItem currentForm;

	/**
	 * Tab being painted
	 */
	private Tab currentTab;

	/**
	 * Wysokoœæ paska (karty)
	 */
	private int tabBarHeight;

	/**
	 * Saved drawing color
	 */
	private int savedColor;

	/**
	 * Saved clip X
	 */
	private int savedClipX;

	/**
	 * Saved clip Y
	 */
	private int savedClipY;

	/**
	 * Konstruktor
	 * @param unfocusable Passed to the base component
	 * @param style Style
	 */
	public ChatTabbedForm(boolean unfocusable, Style style) {

		super(unfocusable, style);
	}

	/**
	 * Handles a key: left and right switch tabs, other keys go to the selected tab.
	 * @param posX Key code
	 * @param posY Game action
	 * @return TRUE if the key was handled
	 */
	public final boolean processKey(int posX, int posY) {

		if(this.tabs.size() > 0) {

			// This assumes selectedIndex is valid whenever tabs is non-empty; -1 would throw here.
			Tab tab = (Tab)this.tabs.elementAt(this.selectedIndex);
			if(posY == Canvas.RIGHT && posX != Canvas.KEY_NUM6) {

				if(this.selectedIndex < this.tabs.size() - 1)
					this.selectTab(this.selectedIndex + 1);

				return true;

			} else if(posY == Canvas.LEFT && posX != Canvas.KEY_NUM4) {

				if(this.selectedIndex > 0)
					this.selectTab(this.selectedIndex - 1);

				return true;
			} else
				return tab.screen.processKey(posX, posY);
		}
		return false;
	}

	/**
	 * Rysuje formularz wybranej karty i pasek kart.
	 * @param x Wspó³rzêdna X komponentu
	 * @param y Wspó³rzêdna Y komponentu
	 * @param clipLeft Left edge
	 * @param clipRight Right edge
	 * @param g Graphics
	 */
	public final synchronized void paintContent(int x, int y, int clipLeft, int clipRight, Graphics g) {

		if(this.tabs.size() > 0) {

			// get max height of the tab bar
			this.tabBarHeight = getMaxHeight();
			this.barHeight = this.tabBarHeight;
			this.viewWidth = clipRight - clipLeft;
			this.savedColor = g.getColor();

			// fill the background
			g.setColor(0x00E0FFC0);
			g.fillRect(0, 16, this.viewWidth, this.barHeight); 

			// restore color
			g.setColor(this.savedColor);

			// paint the selected form
			g.translate(0, 16);

			this.savedClipX = g.getClipX();
			this.savedClipY = g.getClipY();
			int clipHeight = g.getClipHeight();
			int clipWidth = g.getClipWidth();

			g.setClip(0, 0, this.viewWidth, index);
			if(this.selectedIndex != -1) {

				Tab tab = (Tab)this.tabs.elementAt(this.selectedIndex);
				tab.screen.index = index - 16 - 1;
				tab.screen.paintContent(0, 1, 0, this.viewWidth, g);
			}

			// paint the tabs
			g.setClip(this.savedClipX, this.savedClipY, clipWidth, clipHeight);
			g.translate(0, -16);
			drawTabs(g, 0);
		}
	}

	/**
	 * Pobiera maksymaln¹ wysokoœæ
	 * @return Maksymalna wysokoœæ
	 */
	public final int getMaxHeight() {

		return index;
	}

	/**
	 * Height of the filled background
	 */
	private int barHeight;

	/**
	 * Rysuje karty
	 * @param g Graphics
	 * @param lineHeight Vertical offset
	 */
	private void drawTabs(Graphics g, int lineHeight) {

		g.translate(0, lineHeight);

		int x = -this.scrollX;
		int i = 0;
		int tw = 0;
		int selTabX = 0;
		int selTabWidth = 0;
		Tab selectedTab = null;
		for(boolean sep = false; x < this.viewWidth && i < this.tabs.size(); ++i) {

			this.currentTab = (Tab)this.tabs.elementAt(i);
			// Subtracting -2 adds a 2 px gap before every tab except the first; tabsWidth counts
			// the same 2 px per tab.
			if(sep) x -= -2;

			sep = true;
			g.translate(x, 0);
			if(i == this.selectedIndex) {

				this.currentTab.selectedHeader.paintItem(0, 0, -1, 100, g);
				selTabWidth = this.currentTab.selectedHeader.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);
				tw = selTabWidth;
				selTabX = x;
				this.currentTab.unread = false;

				boolean unread = false;

				// clear the alert if no tab has the flag set
				for(Enumeration e = this.tabs.elements(); e.hasMoreElements() ;) {

					if(((Tab)e.nextElement()).unread)
						unread = true;
				}
				// The shared connection-bar alert is cleared only when no tab still has unread
				// set.
				if(!unread) AppScreen.connectionBar.showControls = false;
				selectedTab = this.currentTab;
			} else {

				if(this.currentTab.unread) {

					this.currentTab.unreadHeader.paintItem(0, 0, -1, 100, g);
					tw = this.currentTab.unreadHeader.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);
				} else {

					this.currentTab.header.paintItem(0, 0, -1, 100, g);
					tw = this.currentTab.header.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);
				}
			}
			g.translate(-x, 0);
			x += tw;
		}

		int colr = 0x00669900;
		g.setColor(colr);
		g.drawLine(0, 16, g.getClipWidth(), 16);

		// draw active tab
		if(selectedTab != null) {

			g.translate(selTabX, 0);
			selectedTab.selectedHeader.paintItem(0, 0, -1, 100, g);
			g.translate(-selTabX, 0);
		}

		g.translate(0, -lineHeight);
	}

	/**
	 * Checks whether any flagged tab has options
	 * @return TRUE if such a tab exists
	 */
	final public boolean isUpdating() {

		boolean unread = false;
		for(int i = 0; i < this.tabs.size(); i++) {

			Tab app = (Tab)this.tabs.elementAt(i);
			boolean hard = app.unreadHeader.isUpdating();
			if(hard && app.unread)
				unread = true;
		}
		return unread;
	}

	/**
	 * Pobiera nazwê komponentu
	 * @return Nazwa komponentu
	 */
	final public String getLabel() {

		return "chatTabbedForm";
	}

	/**
	 * Wybiera kartê odpowiadaj¹c¹ podanej stronie
	 * @param index Indeks strony
	 */
	final public void selectTab(int index) {

		if(this.selectedIndex != -1) {

			Tab tab = (Tab)this.tabs.elementAt(this.selectedIndex);
			tab.screen.update();
		}
		this.selectedIndex = index;
		Tab tab = (Tab)this.tabs.elementAt(index);

		if(tab.dirty)
			Tab.lastSelected = tab;

		tab.screen.layout();

		this.currentForm = tab.screen;
		this.currentForm.setItemData(this);

		tab.unread = false;

		boolean unread = false;

		// clear the alert if no tab has the flag set
		for(Enumeration e = this.tabs.elements(); e.hasMoreElements() ;) {

			if(((Tab)e.nextElement()).unread)
				unread = true;
		}
		if(!unread) AppScreen.connectionBar.showControls = false;

		if(this.viewWidth == 0)
			this.scrollX = 0;

		else {

			// maybe we need to scroll horisonatlly
			int tx = this.tabsWidth(0, index);
			int tw = this.tabsWidth(index, index + 1);
			int xc;

			// Scrolls just enough to bring the selected tab into view. For example, with tx = 150,
			// tw = 60, viewWidth = 176 and scrollX = 0, the new scrollX is 34.
			if((xc = tx - this.scrollX) < 0)
				this.scrollX = tx;

			else if(xc + tw > this.viewWidth)
				this.scrollX = tx + tw - this.viewWidth;
		}

		AppScreen.needsRepaint = true;
	}

	/**
	 * Podaje szerokoœæ kart z zakresu
	 * @param a Pierwsza karta
	 * @param b Karta za ostatni¹
	 * @return Szerokoœæ kart
	 */
	private int tabsWidth(int a, int b) {

		int w = 0;
		for(int i = a; i < b; i++) {

			Tab tab = (Tab)this.tabs.elementAt(i);
			if(i == this.selectedIndex)
				w += tab.selectedHeader.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);

			else if(tab.unread)
				w += tab.unreadHeader.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);

			else
				w += tab.header.getPreferredWidth(AppResources.tabLabelWidth, AppResources.tabLabelWidth);

			w += 2;
		}
		return w;
	}

	/**
	 * Pobiera wybran¹ kartê
	 * @return Wybrana karta lub NULL, jeœli indeks jest równy -1
	 */
	public final Tab getSelectedTab() {

		if(this.selectedIndex != -1)
			return (Tab)this.tabs.elementAt(this.selectedIndex);

		return null;
	}

	/**
	 * Usuwa aktualnie wybran¹ kartê
	 */
	final public void removeSelectedTab() {

		int i = this.selectedIndex;
		// The previous tab is selected before the removal, so that index is still valid. Removing
		// tab 0 calls selectTab(-1), which throws.
		selectTab(this.selectedIndex - 1);
		this.tabs.removeElementAt(i);
		AppScreen.needsRepaint = true;
	}

	/**
	 * Selects tab specified by friendly name
	 * @param name Select tab specified by friendly name
	 * @return true if tab exists
	 */
	public final boolean selectTabByName(String name) {

		for(int i = 0; i < this.tabs.size(); i++) {

			Tab tab = (Tab)this.tabs.elementAt(i);
			if(tab.tabName != null && name.equals(tab.tabName)) {

				selectTab(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Od¿wie¿a
	 */
	public final void update() {

		if(getSelectedTab() != null)
			getSelectedTab().screen.update();
	}

	/**
	 * Layout
	 */
	public final void layout() {

		if(getSelectedTab() != null)
			getSelectedTab().screen.layout();
	}

	/**
	 * Ustala wymiary komponentu
	 * @param maxWidth Szerokoœæ komponentu
	 * @param maxHeight Wysokoœæ komponentu
	 */
	public final void layoutContent(int maxWidth, int maxHeight) {}

	/**
	 * Czyœci
	 */
	public final void clear() {

		// This reselects Tab.lastSelected if it is among the tabs; otherwise it picks the first
		// dirty tab, and if there is none the selection is unchanged.
		if(Tab.lastSelected != null) {

			int tabt = -1;
			for(int i = 0; i < this.tabs.size(); i++) {

				Tab tab = (Tab)this.tabs.elementAt(i);
				if(tab == Tab.lastSelected) {

					selectTab(i);
					return;

				} else if(tab.dirty && tabt == -1)
					tabt = i;
			}

			if(tabt != -1)
				selectTab(tabt);
		}
	}

	/**
	 * Stan
	 * @param addressablesState
	 */
	public final void setState(int addressablesState) {

		getSelectedTab().screen.setState(addressablesState);
	}
}
