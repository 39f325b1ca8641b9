/* Stand-in for jai_imageio's com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter: the served jai-imageio-jpeg2000 writer, handing out J2KImageWriteParam under its original name. */
package com.sun.media.imageioimpl.plugins.jpeg2000;

import com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam;
import javax.imageio.ImageWriteParam;
import javax.imageio.spi.ImageWriterSpi;

public class J2KImageWriter extends com.github.jaiimageio.jpeg2000.impl.J2KImageWriter {

	public J2KImageWriter(ImageWriterSpi originator) {
		super(originator);
	}

	public ImageWriteParam getDefaultWriteParam() {
		return new J2KImageWriteParam();
	}
}
