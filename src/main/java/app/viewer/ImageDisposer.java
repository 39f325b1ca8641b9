package app.viewer;

import java.lang.reflect.Field;

import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

public class ImageDisposer 
{
	/**
	 * Called to dispose of the image data used by the JAI RenderedOp.
	 * @param image The RenderedOp whose image data needs to be disposed.
	 */
	public static void disposeImage(RenderedOp image) 
	{
	    Field field = null;
		try 
		{
			// Reads the private field "theImage" by reflection; if the class has no such field,
			// the NoSuchFieldException is caught below and nothing is disposed.
			field = image.getClass().getDeclaredField("theImage");
		    if (field == null) 
		    {
				return;
			}
		    field.setAccessible(true);
		    PlanarImage rmI = (PlanarImage)field.get(image);
		    if (rmI != null) 
		    {
		    	rmI.dispose();
		    	// Clearing the field after dispose keeps later calls from disposing the same image
		    	// twice.
		    	field.set(image, null);
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		}
	}
}
