/*
 * Turns an overlay text element into display text; a null result is shown as empty text.
 */
package app.viewer;

public interface ElementValueResolver
{
    public String resolve(OverlayTextElement element);
}
