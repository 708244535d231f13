/**
 * Callback contract with enter, leave and update notifications, each receiving a Bundle.
 */
public interface ResponseListener
{
    void onEnter(final Bundle bundle);
    
    void onLeave(final Bundle bundle);
    
    void onUpdate(final Bundle bundle);
}
