/*
 * Supplies everything a print run needs: session-wide values, then per-film-box layout and density
 * values indexed from 0 to getFilmBoxCount() - 1, and the image for each film box and image
 * position, also 0-based.
 */
package app.viewer;

import java.awt.image.RenderedImage;

public interface FilmParameters
{
	String getFilmOrientation();
	String getMediumType();
	String getPriority();
	String getFilmSize();
	int getNumberOfCopies();
	
	int getFilmBoxCount();
	String getImageDisplayFormat(int filmBoxIndex);
	String getMagnificationType(int filmBoxIndex);
	String getPolarity(int filmBoxIndex);
	String getBorderDensity(int filmBoxIndex);
	String getEmptyImageDensity(int filmBoxIndex);
	String getMinDensity(int filmBoxIndex);
	String getMaxDensity(int filmBoxIndex);
	int getRows(int filmBoxIndex);
	int getColumns(int filmBoxIndex);
	String getSmoothingType(int filmBoxIndex);
	String getConfigurationInformation(int filmBoxIndex);
	
	RenderedImage getImage(int filmBoxNumber, int imageBoxNumber);
}
