/**
 * Abstract base type with no fields or methods; SimpleNode extends it.
 */
public abstract class BaseNode
{
}
