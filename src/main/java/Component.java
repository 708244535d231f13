import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for screen components.
 */
public abstract class Component extends BaseElement {  
    
    /**
     * New components start visible.
     */
    public boolean visible = true;
   
    public int index = 0;
    
    /**
     * Creates a new Component with the given style.
     * 
     * @param focusable not used
     * @param style the visual style to apply
     */
    public Component(boolean focusable, Style style) {
        super(style);
    }

    
    public Component(boolean focusable) {
        // No style is passed to the base class here, so BaseElement receives null.
        super(null);
    }
    
    /**
     * Keys are passed unchanged to BaseElement.handleKey.
     */
    public boolean processKey(int keyCode, int gameAction) {
        return super.handleKey(keyCode, gameAction);
    }
    
    public abstract void layout();
    
    public abstract void update();
    
    /**
     * Subclasses decide what each state value means.
     */
    public abstract void setState(int state);
}
