// SimpleNode
//
public final class SimpleNode extends BaseNode
{
	/**
	 * Adds nothing to BaseNode; only the BaseNode constructor runs.
	 */
	public SimpleNode(int ix, int iy)
	{
		super();
	}
}
