/*
 * Turns each received item into a message dialog over a fixed parent component, with the icon
 * chosen by the item's priority. Display is deferred to the Swing event thread, so onItem returns
 * at once and callers on any thread can use it.
 */
package it.drarivo.imageviewer.listeners;

import app.viewer.TimestampedItemListener;
import app.viewer.Messages;
import app.viewer.SwingUtils;
import app.viewer.TimestampedItem;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class MessageDialogListener implements TimestampedItemListener
{
    private Component parentComponent = null;

    /**
     * @param component the parent of the shown dialogs
     */
    public MessageDialogListener( Component component )
    {
        this.parentComponent = component;
    }

    @Override
    public void onItem( final TimestampedItem item )
    {
        // Swing components must be touched only on the event dispatch thread; item is final so the
        // queued Runnable can read it later.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                // Priority 2 gets an error icon, 1 a warning and 0 information; any other value
                // shows nothing.
                if ( item.getPriority() == 2 )
                {
                    SwingUtils.showInfoDialog( parentComponent, item.getLabel(), Messages.getPrimaryLogger().getString(
                            "err.dlg.generic.title" ), JOptionPane.ERROR_MESSAGE );
                }
                else if ( item.getPriority() == 1 )
                {
                    SwingUtils.showInfoDialog( parentComponent, item.getLabel(), Messages.getPrimaryLogger().getString(
                            "err.dlg.generic.title" ), JOptionPane.WARNING_MESSAGE );
                }
                else if ( item.getPriority() == 0 )
                {
                    SwingUtils.showInfoDialog( parentComponent, item.getLabel(), Messages.getPrimaryLogger().getString(
                            "err.dlg.generic.title" ), JOptionPane.INFORMATION_MESSAGE );
                }
            } // run()
        } );
    }

}
