/*
 * Tree node of a parsed protocol message: a tag, an optional text value and ordered child nodes.
 * format renders the subtree recursively as indented pseudo-XML for debugging. The accessors read
 * children by position.
 */
import java.util.Vector;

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
     * Indents by indent spaces; each child gets two more spaces and the path prefix path + "[j]".
     * For example, the second child of the root's first child is prefixed "[0][1]" and indented 4.
     */
    public final String format(int indent, final String path) {
        // Requires a non-null tag, since describe is called on it; a null value prints as "null".
        String padding = "";
        for (int i = indent; i > 0; --i) {
            padding = new StringBuffer().append(padding).append(" ").toString();
        }
        String s = new StringBuffer().append(path).append(padding).append("\n<node>\n").append(padding).append("  <tag: ").append(this.tag.describe(indent)).append(" />\n").append(padding).append("  <text: ").append(this.value).append(" />\n").toString();
        for (int j = 0; j < this.children.size(); ++j) {
            s = new StringBuffer().append(s).append(((ProtocolNode)this.children.elementAt(j)).format(indent + 2, new StringBuffer().append(path).append("[").append(j).append("]").toString())).toString();
        }
        return new StringBuffer().append(s).append(padding).append("</node>\n").toString();
    }
    
    public final ProtocolNode[] getChildren() {
        // A fresh array, so callers can change it without touching the node's vector; the child
        // nodes themselves are shared.
        final ProtocolNode[] array = new ProtocolNode[this.children.size()];
        this.children.copyInto(array);
        return array;
    }
    
    public final ProtocolNode getChild(final int n) {
        // Positions at or past the end give null instead of throwing.
        if (n >= this.children.size()) {
            return null;
        }
        return (ProtocolNode)this.children.elementAt(n);
    }
}
