/* Stand-in for jai_imageio's com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi: makes the JPEG 2000 writer above. */
package com.sun.media.imageioimpl.plugins.jpeg2000;

import javax.imageio.ImageWriter;

public class J2KImageWriterSpi extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi {

	public ImageWriter createWriterInstance(Object extension) {
		return new J2KImageWriter(this);
	}
}
