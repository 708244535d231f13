// ObjectList - simple dynamic object container
//
public final class ObjectList
{
	private Object[]    items;
	private int         growthPercent;
	/**
	 * Count of stored elements; the slots from size up to items.length hold no live elements.
	 */
	public int          size;

	public ObjectList()
	{
		this(10, 75);
	}
	
	public ObjectList(int initialCapacity, int percentGrow)
	{
		items         = new Object[initialCapacity];
		growthPercent = percentGrow;
	}
	
	// Implementation
	public final boolean contains(Object node)
	{
		// Nulls are rejected here and in add, so the equals scan over the first size slots never
		// meets a null.
		if (node == null)
			throw new IllegalArgumentException("ArrayList cannot contain a null element.");

		for (int i = 0; i < size; i++)
		{
			Object item = items[i];
			if (item.equals(node))
				return true;
		}
		return false;
	}
	
	public final void add(Object node)
	{
		if (node == null)	
			throw new IllegalArgumentException("ArrayList cannot contain null.");
		
		if (size >= items.length)		
			grow();

		items[size] = node;
		size++;
	}
	
	/**
	 * Copies the first size elements into targetArray, which must hold at least size slots.
	 */
	public final Object[] toArray(Object[] targetArray)
	{
		System.arraycopy(items, 0, targetArray, 0, size);
		return targetArray;
	}
	
	private void grow()
	{
		// Grow by growthPercent, but always by at least one slot
		int capacity = items.length;
		// For example, capacity 10 at 75% gives 10 + 7 = 17, while capacity 1 gives a bump of 0,
		// so the new capacity is 2.
		int bump = (capacity * growthPercent) / 100;
		int newCapacity = capacity + bump;
		if (newCapacity == capacity) {
			newCapacity++;
		}
		Object[] temp = new Object[newCapacity];
		System.arraycopy(items, 0, temp, 0, size);
		items = temp;	
	}
}
