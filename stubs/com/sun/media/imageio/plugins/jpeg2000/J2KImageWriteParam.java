/* Stand-in for jai_imageio's com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam: the served jai-imageio-jpeg2000 parameters under their original name. */
package com.sun.media.imageio.plugins.jpeg2000;

public class J2KImageWriteParam extends com.github.jaiimageio.jpeg2000.J2KImageWriteParam {
}
