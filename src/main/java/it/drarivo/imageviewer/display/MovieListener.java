/*
 * Callbacks a MoviePlayer invokes on its registered listeners for playback start and stop and for
 * frame index, frame count and rate notifications.
 */
package it.drarivo.imageviewer.display;

public interface MovieListener
{
	public void movieStarted(MoviePlayer moviePlayer);
	public void movieStopped(MoviePlayer moviePlayer);
	public void frameIndexChanged(MoviePlayer moviePlayer, int index);
	public void frameCountChanged(MoviePlayer moviePlayer, int count);
	public void frameRateChanged(MoviePlayer moviePlayer, double rate);
}
