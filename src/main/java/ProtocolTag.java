/**
 * Value holder for a tag's page, number and attribute value, rendered on one line by describe,
 * which ignores its argument.
 */
public final class ProtocolTag
{
    public byte page;
    public int id;
    public int attributes;
    
    public ProtocolTag(final byte page, final int id, final int attributes) {
        this.id = id;
        this.page = page;
        this.attributes = attributes;
    }
    
    public final String describe(final int n) {
        return new StringBuffer().append("tagPage: ").append(this.page).append(", tagNum: ").append(this.id).append(", tagAttributes: ").append(this.attributes).toString();
    }
}
