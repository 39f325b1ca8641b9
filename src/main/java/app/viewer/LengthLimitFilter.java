package app.viewer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Filter limiting input length.
 */
public class LengthLimitFilter extends DocumentFilter {

    private int limit;

    /**
     * Constructor.
     * @param limit The maximum input length.
     */
    public LengthLimitFilter(int limit) {
        // A zero or negative limit is rejected, since no input could then be accepted.
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit can not be <= 0");
        }
        this.limit = limit;
    }

    /**
     * Replaces text, truncating the inserted string so that the document does not exceed the limit.
     * @param fb The specific filter to alter.
     * @param offset The offset to remove some text from.
     * @param length The length to remove.
     * @param str The string to insert.
     * @param attr The attributes to associate to inserted text.
     * @throws BadLocationException This is thrown if the location where the change occurs is invalid.
     */
    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String str, AttributeSet attr) throws BadLocationException {
        // Resulting length = current length + inserted text − replaced text. For example, at limit
        // 10 with 8 characters, replacing 1 with "abcd" gives 11, so "abc" is inserted.
        int totLength = (fb.getDocument().getLength() + str.length()-length);            
        int toRemoveCount = totLength-limit;
        if (toRemoveCount > 0) {
            str = str.substring(0, str.length()-toRemoveCount);
        }
        // An empty or fully truncated string still removes the selected text, if any.
        if (str.length() > 0 || length > 0) {
            super.replace(fb,offset,length,str,attr);
        }
    }
}
