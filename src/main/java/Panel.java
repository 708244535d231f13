/*
 * Stacks two or three child elements vertically and forwards input to one of them. The
 * constructors swap their first two arguments, so the field second is drawn at the top and the
 * field first 2 pixels below it, with the optional third another 2 pixels below first.
 * paintContent and getPreferredHeight use the same 2- and 4-pixel gaps, so a change to one gap has
 * to be made in both. Commands, entries, reload and clear reach first only when it is a
 * CommandScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Panel extends BaseElement implements CommandScreen {
 public BaseElement first;
 public BaseElement second;
 /**
  * Stays null with the two-element constructors; each use in painting and measuring checks it for
  * null first.
  */
 private BaseElement third = null;
 /**
  * Set only by center; shifts the top element right by half the spare width.
  */
 private boolean centered = false;
 /**
  * When set, children are measured 2 pixels narrower and first is drawn 1 pixel to the left of x.
  */
 public boolean framed = false;
 /**
  * Measures first 10 pixels narrower and, outside framed mode, insets it 5 pixels on each side
  * when painting.
  */
 public boolean indented = false;
 public Panel (BaseElement first, BaseElement second) {
  this.first = second;
  this.second = first;
 }
 public Panel (BaseElement first, BaseElement second, Style s) {
  super (s);
  this.first = second;
  this.second = first;
 }
 public Panel (BaseElement first, BaseElement second, BaseElement third, Style s) {
  super (s);
  this.first = second;
  this.second = first;
  this.third = third;
 }
 public final void layoutContent (int w, int h) {
  first.getPreferredHeight (w, h);
  second.getPreferredHeight (w, h);
 }
 public final void paintContent (int x, int y, int x_start, int x_end, Graphics g) {
  int px = 0;
  if (centered)
   px = ((((x_end - x_start) - second.getPreferredWidth (1000 , 1000)) / 2));
  if (framed) {
   second.paintNow (x + px, y, x_start, x_end, g);
   first.paintNow (x - 1, y + 2 + second.getPreferredHeight ((x_end - x_start) - 2, (x_end - x_start) - 2), x_start, x_end, g);
   if (third != null)
    third.paintNow (x, y + 4 + second.getPreferredHeight ((x_end - x_start) - 2, (x_end - x_start) - 2) + first.getPreferredHeight ((x_end - x_start) - 2, (x_end - x_start) - 2), x_start, x_end, g);
  } else {
   // Both heights are measured once and reused for the offsets of first and of third.
   int sh = second.getPreferredHeight (x_end - x_start, x_end - x_start);
   int fh;
   if (indented)
    fh = first.getPreferredHeight ((x_end - x_start) - 10, (x_end - x_start) - 10);
   else
    fh = first.getPreferredHeight (x_end - x_start, x_end - x_start);
   second.paintNow (x + px, y, x_start, x_end, g);
   if (indented)
    first.paintNow (x + 5, y + 2 + sh, x_start + 5, x_end - 5, g);
   else
    first.paintNow (x, y + 2 + sh, x_start, x_end, g);
   if (third != null)
    third.paintNow (x, y + 4 + sh + fh, x_start, x_end, g);
  }
 }
 /**
  * Adds the children's heights to a 2-pixel gap, or to 4 when third is present; the parameters are
  * passed on as widths. Example: heights 20 and 30 give 52, and a third of 10 makes 64.
  */
 public final int getPreferredHeight (int x_start, int x_end) {
  if (framed) {
   x_start -= 2;
   x_end -= 2;
  }
  if (third == null) {
   if (indented) {
    return first.getPreferredHeight (x_start - 10, x_end - 10) + second.getPreferredHeight (x_start, x_end) + 2;
   }
   return first.getPreferredHeight (x_start, x_end) + second.getPreferredHeight (x_start, x_end) + 2;
  } else {
   if (indented)
    return first.getPreferredHeight (x_start - 10, x_end - 10) + second.getPreferredHeight (x_start, x_end) + 4 + third.getPreferredHeight (x_start, x_end);
   return first.getPreferredHeight (x_start, x_end) + second.getPreferredHeight (x_start, x_end) + 4 + third.getPreferredHeight (x_start, x_end);
  }
 }
 public final String getLabel() {
  return null;
 }
 /**
  * Commands, entries and keys go only to first, the lower element passed as the second
  * constructor argument.
  */
 public final Vector getEntries() {
  if (first instanceof CommandScreen) {
   CommandScreen cs = (CommandScreen)first;
   return cs.getEntries();
  } else
   return new Vector();
 }
 public final void reload() {
  if (first instanceof CommandScreen) {
   CommandScreen cs = (CommandScreen)first;
   cs.reload();
  }
 }
 public final void clear() {
  if (first instanceof CommandScreen) {
   CommandScreen cs = (CommandScreen)first;
   cs.clear();
  }
 }
 public final void center() {
  centered = true;
 }
 public final void setMode (int m) {
  first.setFlags (m);
  second.setFlags (m);
 }
 public final boolean handleCommand (Command c) {
  if (first instanceof CommandScreen) {
   CommandScreen cs = (CommandScreen)first;
   return cs.handleCommand (c);
  }
  return false;
 }
 public final boolean handleKey (int keyCode, int gameAction) {
  // Unlike commands, keys reach first whether or not it is a CommandScreen.
  return first.handleKeyAction (keyCode, gameAction);
 }
 public final boolean isUpdating() {
  // Both children are queried before the results are combined, so each isUpdating call runs; third
  // is not consulted.
  boolean h = second.isUpdating();
  boolean pn_h = first.isUpdating();
  if (h || pn_h)
   return true;
  return false;
 }
}
