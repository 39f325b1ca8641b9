/*
 * Callback that ButtonDescr.fireChanged invokes, passing the button concerned.
 */
package app.viewer;

public interface ButtonDescrListener {
    public void onChanged(ButtonDescr src);
}
