/*
 * Wraps a ViewerPanel in a dialog page with a banner showing the subtitle. The page content is
 * built only when lazyInitialize runs, which first initializes the panel and then lays out the
 * banner above it.
 */
package app.viewer;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.BannerPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.BevelBorder;

/**
 * A simple banner-dialog for simple pages
 *
 */
public class BannerDialogPage extends AbstractDialogPage {

	protected String title;
	protected String subtitle;
	protected ExportFormatDialog context;
	protected ViewerPanel content;

	public BannerDialogPage(ExportFormatDialog context,String title,String subtitle,Icon icon,ViewerPanel content) {
		super(title,icon);
		this.title = title;
		this.subtitle = subtitle;
		this.context = context;
		this.content = content;
	}

	/**
	 * Initializing the panel before buildLayout means its widgets exist by the time it is added to
	 * the centre of the page.
	 */
	public void lazyInitialize() {
		content.initialize();
		buildLayout();
	}

	public void buildLayout() {

		setLayout(new BorderLayout());

		BannerPanel panel = new BannerPanel(subtitle,null);
		panel.setForeground(Color.DARK_GRAY);
		panel.setBackground(new Color(177,223,248));
		panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.darkGray,Color.darkGray,Color.gray));
		add(panel,BorderLayout.NORTH);

		add(content,BorderLayout.CENTER);
	}

}
