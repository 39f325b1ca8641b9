package it.drarivo.imageviewer.widgets;

import app.viewer.SwingUtils;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingConstants;

/**
 * Thumbnail of a file: the file's picture when it is an image, otherwise a document icon with the
 * file name below it.
 */
public class DraggableFileLabel extends DraggableImageLabel {
	private final File file;

	public DraggableFileLabel(File file) {
		// The superclass constructor calls updateIcon before file is set. That is why updateIcon
		// treats a null file like a plain image.
		super(null);
		this.file = file;
		try {
			// A read failure or an unsupported format leaves image null, which selects the
			// document icon.
			image = ImageIO.read(file);
		} catch (Exception e) {
			image = null;
		}
		updateIcon();
	}

	@Override
	public void updateIcon() {
		if (file == null || image != null) {
			super.updateIcon();
			return;
		}
		// The icon is half the preset width, or 60 px when no size was set.
		int size = isPreferredSizeSet() ? getPreferredSize().width / 2 : 60;
		SVGIcon icon = SwingUtils.loadSvgIcon("Document.svg");
		icon.setPreferredSize(new Dimension(size, size));
		setIcon(icon);
		setText(file.getName());
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
	}
}
