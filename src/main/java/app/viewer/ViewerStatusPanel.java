/*
 * Shows a status strip with the description of the displayed series, the frame position, the zoom
 * percentage and a combo box for the zoom interpolation mode. Image changes, zoom changes and
 * panel switches all call activate from the base class, while the refresh of labels and combo
 * selection lives in the deactivate override and runs on the event thread. The combo and
 * ViewerSettings.zoomInterpolation mirror each other: picking an entry writes the setting, and the
 * refresh reads it back with the combo's action listeners detached so that syncing does not write
 * it again. The layout is built once in the constructor with GroupLayout.
 */
package app.viewer;

import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class ViewerStatusPanel extends WindowLevelToolBase {
	
	/**
	 * buildLayout runs after the base constructor, so the components do not exist yet while
	 * super(viewer) runs.
	 */
	public ViewerStatusPanel(ViewerFrame viewer) {
		super(viewer);
		buildLayout();
	}
	
	/**
	 * Refills the three entries with listeners detached, so removing and adding items cannot fire
	 * onInterpolationChanged and overwrite the setting. The entry order 0, 1, 2 has to match the
	 * zoomInterpolation values used in deactivate and onInterpolationChanged.
	 */
	private void fillInterpolationCombo() {
		ActionListener[] listeners = SwingUtils.removeActionListeners(this.interpolationCombo);		
		this.interpolationCombo.removeAllItems();
		
		this.interpolationCombo.addItem(Messages.getPrimaryLogger().getString("tool.zoom.nearestSliderTooltip"));
		this.interpolationCombo.addItem(Messages.getPrimaryLogger().getString("tool.zoom.bilinearSliderTooltip"));
		this.interpolationCombo.addItem(Messages.getPrimaryLogger().getString("tool.zoom.bicubicSliderTooltip"));
		
		SwingUtils.restoreActionListeners(this.interpolationCombo, listeners);
	}
	
	/**
	 * Runs super.deactivate first, then refreshes the combo and the labels through
	 * SwingUtils.runOnEventThread, with false passed as it stands.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		
		SwingUtils.runOnEventThread(new Runnable() {			
			@Override
			public void run() {
				// interpolation
				ActionListener[] listeners = SwingUtils.removeActionListeners(interpolationCombo);
				// Selects the entry for settings 0 to 2; any other value leaves the current
				// selection unchanged.
				switch (ViewerSettings.getInstance().zoomInterpolation) {
				case 0: {
					interpolationCombo.setSelectedIndex(0);
					break;
				}
				case 1: {
					interpolationCombo.setSelectedIndex(1);
					break;
				}				
				case 2: {
					interpolationCombo.setSelectedIndex(2);
					break;
				}				
				default: {
					
				}
				}
				SwingUtils.restoreActionListeners(interpolationCombo, listeners);
				
				// info
				ImageDisplayPanel panel = getActivePanel();
				DicomImage image = null;
				Series s = null;
				if (panel != null) {
					image = panel.getDisplayedImage();
					if (image!=null) {
						s = image.getSeries();
					}
				}
				
				if (s!= null&&image!=null) {
					setFrameText(image.getCurrentFrame(), s.getImageCount(), true);
					setLoadedText(s.getDescription());
				} else {
					setFrameText(-1, -1, true);
					setLoadedText("-");
				}
				
				// Without a panel the zoom label shows a dash, the same output as a zero or
				// negative factor.
				if (panel != null) {
					setZoomText(panel.getZoomFactor());					
				} else {
					setZoomText(-1);
				}				
			}
		}, false);
	}
	
	/**
	 * Multiplies the factor by 100 for a percentage, so 1.5 is formatted from 150 and followed by
	 * " %"; zero or negative, used when there is no panel, shows a dash.
	 */
	private void setZoomText(float zoom) {
		if (zoom>0) {
			this.zoomValueLabel.setText(FormatUtil.formatFloat(zoom*100, 1) + " %");
		} else {
			this.zoomValueLabel.setText("-");
		}
	}
	
	private void setLoadedText(String text) {
		this.loadedValue.setText(text);
	}
	
	/**
	 * frameIndex is zero based and shown plus one, and -1 in either argument shows "?". E.g. (4,
	 * 20, true) gives "5 / 20", and with complete false it gives "5 / 20 (+)".
	 */
	private void setFrameText(int frameIndex, int frameCount, boolean complete) {
		String index = "?";
		if (frameIndex!=-1) {
			index = ""+(frameIndex+1);
		}
		if (frameCount==-1) {
			this.frameValue.setText(index + " / ?");
		} else {
			if (complete) {
				this.frameValue.setText(index + " / " + frameCount);
			} else {
				this.frameValue.setText(index + " / " + frameCount + " (+)");
			}
		}
	}
	
	/**
	 * Each of these three events re-runs the base class activation rather than updating labels
	 * here.
	 */
	@Override
	public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage) {
		activate();
	}
	
	@Override
	public void zoomFactorModified(ImageDisplayPanel panel) {
		activate();	
	}
	
	@Override
	public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
		activate();
	}
	
	/**
	 * Creates every component before configuring any, because the GroupLayout groups below
	 * reference all the fields; the panel's height is bounded by the large button size and its
	 * width runs from 100 to 10000 px.
	 */
	private void buildLayout() {
		this.spacerLabel = new JLabel();
		this.loadedLabel = new JLabel();
		this.loadedValue = new JLabel();
		this.loadedSeparator = new JSeparator();
		this.frameLabel = new JLabel();
		this.frameValue = new JLabel();
		this.frameSeparator = new JSeparator();
		this.zoomLabel = new JLabel();
		this.zoomValueLabel = new JLabel();
		this.interpolationLabel = new JLabel();
		this.zoomSeparator = new JSeparator();
		this.interpolationCombo = new JComboBox<String>();

		this.setMaximumSize(new Dimension(10000,SwingUtils.getLargeButtonSize()));
		this.setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

		// The spacer is 1.8 toolbar sizes wide, e.g. a toolbar size of 32 gives 57 px after the
		// int cast drops 57.6's fraction.
		this.spacerLabel.setPreferredSize(new Dimension((int)(SwingUtils.getToolbarSize()*1.8),SwingUtils.getLargeButtonSize()));
		
		// Bold variant of the label's current font; the OR keeps any style bits it already has.
		this.loadedLabel.setFont(this.loadedLabel.getFont().deriveFont(loadedLabel.getFont().getStyle() | Font.BOLD));
		this.loadedLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curLoadedLabel")); // NOI18N

		// Placeholder text until the first refresh writes real values.
		this.loadedValue.setText("[]"); // NOI18N

		this.loadedSeparator.setOrientation(SwingConstants.VERTICAL);

		this.frameLabel.setFont(this.frameLabel.getFont().deriveFont(this.frameLabel.getFont().getStyle() | Font.BOLD));
		this.frameLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curFrameLabel")); // NOI18N

		this.frameValue.setText("[]"); // NOI18N

		this.frameSeparator.setOrientation(SwingConstants.VERTICAL);

		this.zoomLabel.setFont(this.zoomLabel.getFont().deriveFont(this.zoomLabel.getFont().getStyle() | Font.BOLD));
		this.zoomLabel.setText(Messages.getPrimaryLogger().getString("tool.selectStack.curZoomLabel")); // NOI18N

		this.zoomValueLabel.setText("100.0 %");

		this.interpolationLabel.setFont(this.interpolationLabel.getFont().deriveFont(this.interpolationLabel.getFont().getStyle() | Font.BOLD));
		this.interpolationLabel.setText(Messages.getPrimaryLogger().getString("tool.zoom.interpolLabel")); // NOI18N

		this.zoomSeparator.setOrientation(SwingConstants.VERTICAL);

		// The combo is filled before its listener is attached, so the initial items never reach
		// onInterpolationChanged.
		this.fillInterpolationCombo();
		this.interpolationCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onInterpolationChanged(e);				
			}
		});

		// Horizontally all components sit in one row with 18 px gaps around the vertical
		// separators, the zoom separator fixed at 2 px wide, and a trailing gap preferred at 246
		// px that can grow.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(this.spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(this.loadedLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(this.loadedValue)
					.addGap(18, 18, 18)
					.addComponent(this.loadedSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(this.frameLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(this.frameValue)
					.addGap(18, 18, 18)
					.addComponent(this.frameSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(this.zoomLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(this.zoomValueLabel)
					.addGap(18, 18, 18)
					.addComponent(this.zoomSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(this.interpolationLabel)
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addComponent(this.interpolationCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(246, Short.MAX_VALUE))
			);
		// Separators are added on their own so they stretch to the full height; only the spacer
		// and loaded label share a baseline group.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(this.loadedSeparator)
			.addComponent(this.frameSeparator)
			.addComponent(this.zoomSeparator)
			.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(this.spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(this.loadedLabel))
			.addComponent(this.zoomValueLabel)
			.addComponent(this.frameValue)
			.addComponent(this.frameLabel)
			.addComponent(this.zoomLabel)
			.addComponent(this.interpolationLabel)
			.addComponent(this.interpolationCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(this.loadedValue)
			);
		// Gives all nine listed components the same height, the largest of their preferred
		// heights.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {this.zoomLabel, this.zoomValueLabel, this.loadedLabel, this.loadedValue, this.frameLabel, this.frameValue, this.interpolationCombo, this.interpolationLabel, this.spacerLabel});

	}
	
	/**
	 * Writes the chosen entry index straight to ViewerSettings.zoomInterpolation; an index of -1,
	 * for no selection, leaves the setting unchanged.
	 */
	private void onInterpolationChanged(ActionEvent e) {
		switch (this.interpolationCombo.getSelectedIndex()) {
		case 0: {
			ViewerSettings.getInstance().zoomInterpolation = 0;
			break;
		}
		case 1: {
			ViewerSettings.getInstance().zoomInterpolation = 1;
			break;
		}
		case 2: {
			ViewerSettings.getInstance().zoomInterpolation = 2;
			break;
		}
		default: {
			
		}
		}
	}
	
	/**
	 * Assigned only in buildLayout, which the constructor calls, so they are non-null from then
	 * on.
	 */
	private javax.swing.JSeparator zoomSeparator;
	private javax.swing.JSeparator frameSeparator;
	private javax.swing.JSeparator loadedSeparator;
	private javax.swing.JLabel loadedLabel;
	private javax.swing.JLabel loadedValue;
	private javax.swing.JLabel frameLabel;
	private javax.swing.JLabel frameValue;
	private javax.swing.JLabel zoomLabel;
	private javax.swing.JLabel zoomValueLabel;
	private javax.swing.JLabel interpolationLabel;
	private javax.swing.JComboBox<String> interpolationCombo;
	private javax.swing.JLabel spacerLabel;

}
