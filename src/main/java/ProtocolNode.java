import java.util.Vector;

/**
 * Tree node with a tag, text, and a Vector of child ProtocolNodes.
 */
public final class ProtocolNode
{
    public ProtocolTag tag;
    public Vector children;
    public String value;
    
    public ProtocolNode() {
        this.children = new Vector();
    }
    
    public final String toString() {
        return this.format(0, "");
    }
    
    /**
     * Indents by format spaces; each child gets two more spaces and the path prefix str + "[j]".
     * For example, the second child of the root's first child is prefixed "[0][1]" and indented 4.
     */
    public final String format(int format, final String str) {
        String str2 = "";
        for (int i = format; i > 0; --i) {
            str2 = new StringBuffer().append(str2).append(" ").toString();
        }
        // tag must be non-null, because describe is called on it.
        String s = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(str).append(str2).append("\n<node>\n").toString()).append(str2).append("  <tag: ").append(this.tag.describe(format)).append(" />\n").toString()).append(str2).append("  <text: ").append(this.value).append(" />\n").toString();
        for (int j = 0; j < this.children.size(); ++j) {
            s = new StringBuffer().append(s).append(((ProtocolNode)this.children.elementAt(j)).format(format + 2, new StringBuffer().append(str).append("[").append(j).append("]").toString())).toString();
        }
        return new StringBuffer().append(s).append(str2).append("</node>\n").toString();
    }
    
    /**
     * Returns a snapshot. Later changes to children are not reflected in the array.
     */
    public final ProtocolNode[] getChildren() {
        final ProtocolNode[] array = new ProtocolNode[this.children.size()];
        this.children.copyInto(array);
        return array;
    }
    
    /**
     * Indexes at or past the end give null. n must not be negative.
     */
    public final ProtocolNode getChild(final int n) {
        if (n >= this.children.size()) {
            return null;
        }
        return (ProtocolNode)this.children.elementAt(n);
    }
}
