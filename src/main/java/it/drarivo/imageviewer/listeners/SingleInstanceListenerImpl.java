/*
 * Passes new activation arguments on to the applet given to the constructor, which is cast to
 * RemotEye, so any other JApplet subclass throws ClassCastException there.
 */
package it.drarivo.imageviewer.listeners;

import it.drarivo.imageviewer.RemotEye;

import javax.swing.JApplet;

public class SingleInstanceListenerImpl
{
    private RemotEye remotEye = null;

    public SingleInstanceListenerImpl( JApplet aRealEye )
    {
        this.remotEye = (RemotEye) aRealEye;
    }

    public void newActivation( String[] someArgs )
    {
        System.out.println( ">>> New activation of RemotEye..." );
        if ( this.remotEye != null )
        {
            this.remotEye.newActivation( someArgs );
        }
    }
}
