package app.viewer;

/**
 * Interface for a text editor that interacts with an annotation it is associated with.
 */
public interface TextEditor {

    /**
     * Implement this method to show the text editor and get the text entered by the user.
     */
    public String edit(TextAnnotation model, String old);

}
