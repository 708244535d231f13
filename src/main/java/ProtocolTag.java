public final class ProtocolTag
{
    public byte page;
    public int id;
    public int attributes;
    
    public ProtocolTag(final byte page, final int tagNum, final int attributes) {
        this.id = tagNum;
        this.page = page;
        this.attributes = attributes;
    }
    
    /**
     * n does not affect the output.
     */
    public final String describe(final int n) {
        return new StringBuffer().append(new StringBuffer().append("tagPage: ").append(this.page).append(", tagNum: ").append(this.id).toString()).append(", tagAttributes: ").append(this.attributes).toString();
    }
}
