/*
 * Holds a code and the values given to its constructor, none of which change afterwards in the
 * code here. Equality and hashing look only at the code, so two instances with different labels
 * but the same code are equal and land in the same hash bucket.
 */
package app.viewer;

/**
 * A code with its label, scope, note and level; shown as "label [code]"
 * and compared by code.
 */
public class CodeLabel
{
    private String code;
    private String label;
    private String scope;
    private String note;
    private int level;

    public CodeLabel(String code, String label, String scope, String note, int level)
    {
        this.code = code;
        this.label = label;
        this.scope = scope;
        this.note = note;
        this.level = level;
    }


    public String toString( )
    {
        // A null label or code is printed as "null" by string concatenation.
        return label + " [" + code + "]";
    }


    public boolean equals(Object obj)
    {
        if (!(obj instanceof CodeLabel))
            return false;

        CodeLabel other = (CodeLabel) obj;

        return ObjectUtil.equalsNullSafe(getCode( ), other.getCode( ));
    }


    public int hashCode( )
    {
        // A null code hashes to 0, which keeps hashCode consistent with the code-only equality
        // above.
        return getCode( ) == null ? 0 : getCode( ).hashCode( );
    }


    public String getCode( )
    {
        return code;
    }


    public String getLabel( )
    {
        return label;
    }


    public int getLevel( )
    {
        return level;
    }
}
