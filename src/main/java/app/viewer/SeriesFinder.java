package app.viewer;

import java.util.ArrayList;

/** Looks up images and series that go with a given series or image. */
public class SeriesFinder {

	/** First image of the series, or null when there is none. */
	public static DicomImage findFirstImage(Series series) {
		if (series == null || series.getImageCount() == 0) {
			return null;
		}
		return series.getImage(0);
	}

	/**
	 * For a mammography image, the ultrasound series of the same study that goes with it: the
	 * first US series holding images. Null when the study has none.
	 */
	public static Series findSeriesGroup(DicomImage image) {
		// image must not be null; an image without series or study gives null.
		Series series = image.getSeries();
		Study study = (series != null) ? series.getStudy() : null;
		if (study == null) {
			return null;
		}
		ArrayList<Series> seriesList = study.getSeriesList();
		for (int i = 0; i < seriesList.size(); i++) {
			Series s = seriesList.get(i);
			// Modality is compared ignoring case; US series with no images are skipped, and the
			// first in study order wins.
			if ("US".equalsIgnoreCase(s.getModality()) && s.getImageCount() > 0) {
				return s;
			}
		}
		return null;
	}
}
