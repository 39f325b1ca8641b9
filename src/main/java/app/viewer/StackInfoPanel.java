/*
 * Status strip that shows, for the active display, the loaded series description, the current
 * frame position and the zoom percentage. deactivate and the three listener callbacks shown all
 * call updateAll. updateAll reads the active panel, its presentation image and that image's series
 * on the event thread, then rewrites the three value labels, using "-" or "?" where a value is
 * missing.
 */
package app.viewer;

import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class StackInfoPanel extends WindowLevelToolBase
{
	public StackInfoPanel(ViewerFrame owner)
	{
		super(owner);
		buildLayout();
	}

	@Override
	public void deactivate()
	{
		super.deactivate();
		updateAll();
	}

	/**
	 * All three values are refreshed together, whichever event fired. The frame and series values
	 * need both an image and its series; if either is missing, the frame shows "? / ?" and the
	 * series shows "-". The zoom needs only a display.
	 */
	private void updateAll()
	{
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				ImageDisplayPanel oActiveDisplay = getActivePanel();

				DicomImage oImage = null;
				Series oSeries = null;

				if (oActiveDisplay != null)
				{
					oImage = oActiveDisplay.getPresentation();

					if (oImage != null)
					{
						oSeries = oImage.getSeries();
					}
				}

				if ((oSeries != null) && (oImage != null))
				{
					// The image index is passed unchanged; updateFrameLabel turns it into a
					// 1-based number.
					updateFrameLabel(oImage.getIndex(),
									 oSeries.getImageCount(), true);

					setLoadedValue(oSeries.getDescription());
				}
				else
				{
					updateFrameLabel(-1, -1, true);
					setLoadedValue("-");
				}

				if (oActiveDisplay != null)
				{
					setZoomText(oActiveDisplay.getZoomFactor());
				}
				else
				{
					setZoomText(-1);
				}
			}
		}, false);
	}

	/**
	 * The zoom factor is shown as a percentage: 1.5 becomes FormatUtil.formatFloat(150.0, 1)
	 * followed by " %". Zero or a negative value, including the -1 that updateAll passes when
	 * there is no display, shows "-".
	 */
	private void setZoomText(float fZoom)
	{
		if (fZoom > 0)
		{
			zoomValueLabel.setText(FormatUtil.formatFloat(fZoom * 100f, 1) + " %");
		}
		else
		{
			zoomValueLabel.setText("-");
		}
	}

	private void setLoadedValue(String sValue)
	{
		loadedValueLabel.setText(sValue);
	}

	/**
	 * Turns a 0-based index into 1-based text, and shows -1 in either position as "?". For
	 * example, (4, 120, true) gives "5 / 120", (-1, -1, true) gives "? / ?", and (4, 120, false)
	 * gives "5 / 120 (+)".
	 */
	private void updateFrameLabel(int iCurrentFrame, int iTotalFrames, boolean bAllLoaded)
	{
		String sCurrentFrame = "?";
		if (iCurrentFrame != -1)
		{
			sCurrentFrame = (iCurrentFrame + 1) + "";
		}

		if (iTotalFrames == -1)
		{
			frameValueLabel.setText(sCurrentFrame + " / ?");
		}
		else
		{
			if (bAllLoaded)
			{
				frameValueLabel.setText(sCurrentFrame + " / " + iTotalFrames);
			}
			else
			{
				frameValueLabel.setText(sCurrentFrame + " / " + iTotalFrames + " (+)");
			}
		}
	}

	/**
	 * An image change, a zoom change and a change of selected display all trigger the same full
	 * refresh.
	 */
	@Override
	public void displayedImageChanged(ImageDisplayPanel oDisplay, DicomImage oOldImage, DicomImage oNewImage)
	{
		updateAll();
	}

	@Override
	public void zoomFactorModified(ImageDisplayPanel oDisplay)
	{
		updateAll();
	}

	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oOldDisplay, ImageDisplayPanel oDisplay)
	{
		updateAll();
	}

	/**
	 * Builds one row: a spacer, then bold title and value pairs for series, frame and zoom, with
	 * vertical separators between them. The placeholder texts set here stay until the first
	 * updateAll.
	 */
	private void buildLayout()
	{
		spacerLabel = new JLabel();
		loadedTitleLabel = new JLabel();
		loadedValueLabel = new JLabel();
		loadedSeparator = new JSeparator();
		frameTitleLabel = new JLabel();
		frameValueLabel = new JLabel();
		frameSeparator = new JSeparator();
		zoomTitleLabel = new JLabel();
		zoomValueLabel = new JLabel();

		setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));
		// The strip is one large button high; the spacer is 1.8 times the toolbar size, truncated
		// to int.
		spacerLabel.setPreferredSize(new Dimension((int) (SwingUtils.getToolbarSize() * 1.8), SwingUtils.getLargeButtonSize()));

		loadedTitleLabel.setFont(loadedTitleLabel.getFont().deriveFont(loadedTitleLabel.getFont().getStyle() | Font.BOLD));
		loadedTitleLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curLoadedLabel"));

		loadedValueLabel.setText("[]");

		loadedSeparator.setOrientation(SwingConstants.VERTICAL);

		frameTitleLabel.setFont(frameTitleLabel.getFont().deriveFont(frameTitleLabel.getFont().getStyle() | Font.BOLD));
		frameTitleLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curFrameLabel"));

		frameValueLabel.setText("[]");

		frameSeparator.setOrientation(SwingConstants.VERTICAL);

		zoomTitleLabel.setFont(zoomTitleLabel.getFont().deriveFont(zoomTitleLabel.getFont().getStyle() | Font.BOLD));
		zoomTitleLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curZoomLabel"));

		zoomValueLabel.setText("100.0 %");

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(spacerLabel,
				GroupLayout.PREFERRED_SIZE
				, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18).addComponent(loadedTitleLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(loadedValueLabel).addGap(18, 18, 18).addComponent(
				loadedSeparator,
				GroupLayout.PREFERRED_SIZE,
				GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(frameTitleLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(frameValueLabel).addGap(18, 18, 18).addComponent(frameSeparator,
					GroupLayout.PREFERRED_SIZE,
					GroupLayout.DEFAULT_SIZE,
					GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
				.addComponent(zoomTitleLabel).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(zoomValueLabel).
				addContainerGap(-1, Short.MAX_VALUE)));
		// Titles and values may grow vertically up to Short.MAX_VALUE. The series title, its value
		// and the spacer are baseline-aligned in their own nested group.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(loadedSeparator).addComponent(
			frameSeparator).addComponent(zoomValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(frameValueLabel,
				GroupLayout.DEFAULT_SIZE,
				GroupLayout.DEFAULT_SIZE,
				Short.MAX_VALUE)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(loadedValueLabel, GroupLayout.DEFAULT_SIZE,
				GroupLayout.DEFAULT_SIZE,
				Short.MAX_VALUE)
				.addComponent(loadedTitleLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(spacerLabel,
					GroupLayout.PREFERRED_SIZE,
					GroupLayout.DEFAULT_SIZE,
					GroupLayout.PREFERRED_SIZE)).addComponent(frameTitleLabel, GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE).addComponent(zoomTitleLabel,
							GroupLayout.DEFAULT_SIZE,
							GroupLayout.DEFAULT_SIZE,
							Short.MAX_VALUE));

		// Linking the vertical size gives the labels and the spacer one shared height.
		layout.linkSize(SwingConstants.VERTICAL,
		                new Component[] {zoomTitleLabel, zoomValueLabel, loadedTitleLabel, loadedValueLabel, frameTitleLabel, frameValueLabel,
		                spacerLabel});
	}

	private JLabel spacerLabel;
	private JSeparator loadedSeparator;
	private JSeparator frameSeparator;
	private JLabel zoomTitleLabel;
	private JLabel zoomValueLabel;
	private JLabel loadedTitleLabel;
	private JLabel loadedValueLabel;
	private JLabel frameTitleLabel;
	private JLabel frameValueLabel;
}
