/*
 * Toolbar strip for the annotation tools, plus a movable popup that holds the closed, filled and
 * anchor-point checkboxes. The annotation kind comes from the active tool's name or, under the
 * selection tool, from the class and mode of the selected annotation. deactivate uses that kind to
 * choose which checkboxes are shown, then loads their states from the selected annotation or, when
 * none is selected, from ViewerSettings. A checkbox click first writes the matching ViewerSettings
 * flag for the current kind and then copies those flags onto the selected annotation. The settings
 * singleton is therefore the state shared between the controls and the shapes.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * getActivePanel and the base deactivate used here are inherited from WindowLevelToolBase.
 */
public class AnnotationOptionsPanel extends WindowLevelToolBase
{
	/**
	 * Created once in initPopup and reused on every click; it shows contentPanel next to
	 * optionsButton.
	 */
	private JidePopup optionsPopup;

	public AnnotationOptionsPanel(ViewerFrame frame)
	{
		super(frame);
		// buildComponents must run before initPopup, because initPopup puts contentPanel into the
		// popup and contentPanel only exists once buildComponents has created it.
		buildComponents();
		initPopup();
	}

	private void initPopup()
	{
		optionsPopup = new JidePopup();
		optionsPopup.setFocusable(true);
		optionsPopup.setMovable(true);
		optionsPopup.getContentPane().setLayout(new BorderLayout());
		optionsPopup.getContentPane().add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * A flip of the displayed image refreshes this panel the same way deactivating the tool does.
	 */
	@Override
	public void onFlip(DicomImage oImage)
	{
		deactivate();
	}

	@Override
	public void deactivate()
	{
		// The base class work runs first; the refresh of the controls is then handed to
		// runOnEventThread because it changes Swing components.
		super.deactivate();

		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The action listeners are detached while the toggle is set from the stored
				// setting, so this update made from code does not reach onApplySeriesToggled and
				// write the value back. They are reattached straight after.
				ActionListener[] elfListeners = SwingUtils.removeActionListeners(applyToSeriesButton);
				applyToSeriesButton.setSelected(ViewerSettings.getInstance().isAnnotApplyToWholeSeries());
				SwingUtils.restoreActionListeners(applyToSeriesButton, elfListeners);

				// The arguments are closed, filled and anchor visibility. A line shows no box, so
				// the options button is hidden too. Polyline, interpolated and free-hand show
				// closed and filled, rectangle and ellipse show only filled, and text shows only
				// the anchor box. An empty kind matches no case and leaves the current visibility
				// as it was.
				switch (getAnnotationType())
				{
					case "AnnotLine":
					{
						setOptionVisibility(false, false, false);
						break;
					}
					case "AnnotPolyline":
					{
						setOptionVisibility(true, true, false);
						break;
					}

					case "AnnotInterpolated":
					{
						setOptionVisibility(true, true, false);
						break;
					}

					case "AnnotFreeHand":
					{
						setOptionVisibility(true, true, false);
						break;
					}

					case "AnnotRectangle":
					{
						setOptionVisibility(false, true, false);
						break;
					}

					case "AnnotEllipse":
					{
						setOptionVisibility(false, true, false);
						break;
					}

					case "AnnotText":
					{
						setOptionVisibility(false, false, true);
						break;
					}
				}

				// This runs after visibility is set. The box states come from the selected
				// annotation if there is one, otherwise from the per-kind defaults in
				// ViewerSettings.
				syncControlsWith(findSelectedAnnotation());
			}
		}, false);
	}

	/**
	 * optionsButton is hidden when no checkbox is visible, so the popup cannot be opened empty.
	 * For example, (false, false, false) for a line hides it, while (false, true, false) for a
	 * rectangle keeps it.
	 */
	public void setOptionVisibility(final boolean closedVisible, final boolean filledVisible, final boolean anchorVisible)
	{
		closedCaptionBox.setVisible(closedVisible);
		filledCaptionBox.setVisible(filledVisible);
		showAnchorPointBox.setVisible(anchorVisible);

		optionsButton.setVisible(closedVisible || filledVisible || anchorVisible);

		repaint();
	}

	/**
	 * Returns one of seven kind names, or an empty string when there is no active tool or the tool
	 * name is not recognised. Each drawing tool maps to its own name.
	 */
	private String getAnnotationType()
	{
		Tool activeTool = ImageViewer.getInstance().getWindowManager().getActiveTool();
		if (activeTool == null)
		{
			return ("");
		}

		switch (activeTool.getName())
		{
			case "AnnotLine":
			{
				return ("AnnotLine");
			}

			case "AnnotPolyline":
			{
				return ("AnnotPolyline");
			}

			case "AnnotInterpolated":
			{
				return ("AnnotInterpolated");
			}

			case "AnnotFreeHand":
			{
				return ("AnnotFreeHand");
			}

			case "AnnotEllipse":
			{
				return ("AnnotEllipse");
			}

			case "AnnotRectangle":
			{
				return ("AnnotRectangle");
			}

			case "AnnotText":
			{
				return ("AnnotText");
			}

			// Under the selection tool the kind follows the selected annotation: an EllipseRegion
			// gives the ellipse kind, a TextAnnotation the text kind, and a PolylineShape is
			// mapped by its mode.
			case "SelMeasShape":
			{
				EditTool oActiveAnnot = findSelectedAnnotation();
				if (oActiveAnnot != null)
				{
					if (oActiveAnnot instanceof EllipseRegion)
					{
						return ("AnnotEllipse");
					}
					else if (oActiveAnnot instanceof PolylineShape)
					{
						// Mode 0 is a line, 1 a polyline, 2 interpolated, 3 a rectangle and 4
						// free-hand. For example, a selected shape in mode 3 yields
						// "AnnotRectangle"; any other mode yields an empty string.
						switch (((PolylineShape) oActiveAnnot).getMode())
						{
							case 0:
							{
								return ("AnnotLine");
							}

							case 1:
							{
								return ("AnnotPolyline");
							}

							case 2:
							{
								return ("AnnotInterpolated");
							}

							case 3:
							{
								return ("AnnotRectangle");
							}

							case 4:
							{
								return ("AnnotFreeHand");
							}

							default:
							{
								return ("");
							}
						}
					}
					else if (oActiveAnnot instanceof TextAnnotation)
					{
						return ("AnnotText");
					}
				}

				// With no selection, or a selection of another class, control reaches the final
				// return and the kind is empty.
				break;
			}
		}

		return ("");
	}

	/**
	 * First checks the active display's current overlay and returns it if it is an ellipse,
	 * polyline or text annotation. Otherwise it scans the displayed image's overlay items from
	 * last to first and returns the first active item of those three classes, so the most recently
	 * added active one wins. Returns null when there is no display, no image, no list or no match.
	 */
	private EditTool findSelectedAnnotation()
	{
		ImageDisplayPanel oActiveDisplay = getActivePanel();

		DicomImage oImage = null;

		if (oActiveDisplay != null)
		{
			oImage = oActiveDisplay.getPresentation();

			if (oActiveDisplay.getOverlay() != null)
			{
				if ((oActiveDisplay.getOverlay() instanceof EllipseRegion) ||
					(oActiveDisplay.getOverlay() instanceof PolylineShape) ||
					(oActiveDisplay.getOverlay() instanceof TextAnnotation))
				{
					return (oActiveDisplay.getOverlay());
				}
			}
		}

		if (oImage != null)
		{
			Vector oAnnotationList = oImage.getOverlayItems();
			if (oAnnotationList != null)
			{
				for (int i = oAnnotationList.size() - 1; i > -1; i--)
				{
					// Every list element is cast to EditTool, so the list must hold only EditTool
					// instances.
					EditTool oAnnotation = (EditTool) oAnnotationList.elementAt(i);
					if ((oAnnotation.isActive()) && ((oAnnotation instanceof EllipseRegion) || (oAnnotation instanceof PolylineShape) ||
													 (oAnnotation instanceof TextAnnotation)))
					{
						return (oAnnotation);
					}
				}
			}
		}

		return (null);
	}

	/**
	 * Copies the per-kind ViewerSettings flags onto the selected annotation, using the same flag
	 * pairs that syncControlsWith reads. Ellipse fill comes from isShowGridFlag. Polyline modes 1,
	 * 2 and 4 set both fill and closed, mode 3 sets only fill, and text sets the leader from
	 * isShowHistFlag. Mode 0 has no case and is left untouched; with no selection nothing happens.
	 */
	public void applyPreferencesToAnnotation()
	{
		EditTool oActiveAnnot = findSelectedAnnotation();

		if (oActiveAnnot != null)
		{
			if (oActiveAnnot instanceof EllipseRegion)
			{
				((EllipseRegion) oActiveAnnot).setFilled(ViewerSettings.getInstance().isShowGridFlag());

			}
			else if (oActiveAnnot instanceof PolylineShape)
			{
				switch (((PolylineShape) oActiveAnnot).getMode())
				{
					case 1:
					{
						((PolylineShape) oActiveAnnot).setFilled(ViewerSettings.getInstance().isShowMeasFlag());
						((PolylineShape) oActiveAnnot).setClosed(ViewerSettings.getInstance().isShowAnnotFlag());

						break;
					}

					case 2:
					{
						((PolylineShape) oActiveAnnot).setFilled(ViewerSettings.getInstance().isShowTextFlag());
						((PolylineShape) oActiveAnnot).setClosed(ViewerSettings.getInstance().isShowLineFlag());

						break;
					}

					case 3:
					{
						((PolylineShape) oActiveAnnot).setFilled(ViewerSettings.getInstance().isShowStatsFlag());

						break;
					}

					case 4:
					{
						((PolylineShape) oActiveAnnot).setFilled(ViewerSettings.getInstance().isShowAngleFlag());
						((PolylineShape) oActiveAnnot).setClosed(ViewerSettings.getInstance().isShowRoiFlag());

						break;
					}
				}
			}
			else if (oActiveAnnot instanceof TextAnnotation)
			{
				((TextAnnotation) oActiveAnnot).setLeaderEnabled(ViewerSettings.getInstance().isShowHistFlag());
			}
		}
	}

	/**
	 * All three boxes are updated with their action listeners detached, so the handlers cannot
	 * push the shown values back into ViewerSettings. Both return paths reattach the listeners.
	 */
	private void syncControlsWith(EditTool oDicomAnnot)
	{
		{
			ActionListener[] closedListeners = SwingUtils.removeActionListeners(closedCaptionBox);
			ActionListener[] filledListeners = SwingUtils.removeActionListeners(filledCaptionBox);
			ActionListener[] anchorListeners = SwingUtils.removeActionListeners(showAnchorPointBox);

			// With nothing selected, the boxes show the stored defaults for the current kind. A
			// line or an empty kind matches no case and keeps the previous states.
			if (oDicomAnnot == null)
			{
				switch (getAnnotationType())
				{
					case "AnnotPolyline":
					{
						filledCaptionBox.setSelected(ViewerSettings.getInstance().isShowMeasFlag());
						closedCaptionBox.setSelected(ViewerSettings.getInstance().isShowAnnotFlag());

						break;
					}

					case "AnnotInterpolated":
					{
						filledCaptionBox.setSelected(ViewerSettings.getInstance().isShowTextFlag());
						closedCaptionBox.setSelected(ViewerSettings.getInstance().isShowLineFlag());

						break;
					}

					case "AnnotFreeHand":
					{
						filledCaptionBox.setSelected(ViewerSettings.getInstance().isShowAngleFlag());
						closedCaptionBox.setSelected(ViewerSettings.getInstance().isShowRoiFlag());

						break;
					}

					case "AnnotRectangle":
					{
						filledCaptionBox.setSelected(ViewerSettings.getInstance().isShowStatsFlag());

						break;
					}

					case "AnnotEllipse":
					{
						filledCaptionBox.setSelected(ViewerSettings.getInstance().isShowGridFlag());

						break;
					}

					case "AnnotText":
					{
						showAnchorPointBox.setSelected(ViewerSettings.getInstance().isShowHistFlag());

						break;
					}
				}

				SwingUtils.restoreActionListeners(closedCaptionBox, closedListeners);
				SwingUtils.restoreActionListeners(filledCaptionBox, filledListeners);
				SwingUtils.restoreActionListeners(showAnchorPointBox, anchorListeners);

				return;
			}

			// With a selection, the boxes mirror the annotation itself rather than the settings. A
			// PolylineShape in mode 0 or an unknown mode matches no case and leaves the boxes
			// unchanged.
			if (oDicomAnnot instanceof EllipseRegion)
			{
				if (filledCaptionBox != null)
				{
					filledCaptionBox.setSelected(((EllipseRegion) oDicomAnnot).isFilled());
				}
			}
			else if (oDicomAnnot instanceof PolylineShape)
			{
				switch (((PolylineShape) oDicomAnnot).getMode())
				{
					case 1:
					{
						if (filledCaptionBox != null)
						{
							filledCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isFilled());
						}

						if (closedCaptionBox != null)
						{
							closedCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isClosed());
						}

						break;
					}

					case 2:
					{
						if (filledCaptionBox != null)
						{
							filledCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isFilled());
						}

						if (closedCaptionBox != null)
						{
							closedCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isClosed());
						}

						break;
					}

					case 3:
					{
						if (filledCaptionBox != null)
						{
							filledCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isFilled());
						}

						break;
					}

					case 4:
					{
						if (filledCaptionBox != null)
						{
							filledCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isFilled());
						}

						if (closedCaptionBox != null)
						{
							closedCaptionBox.setSelected(((PolylineShape) oDicomAnnot).isClosed());
						}

						break;
					}
				}
			}
			else if (oDicomAnnot instanceof TextAnnotation)
			{
				if (showAnchorPointBox != null)
				{
					showAnchorPointBox.setSelected(((TextAnnotation) oDicomAnnot).getLeaderEnabled());
				}
			}

			SwingUtils.restoreActionListeners(closedCaptionBox, closedListeners);
			SwingUtils.restoreActionListeners(filledCaptionBox, filledListeners);
			SwingUtils.restoreActionListeners(showAnchorPointBox, anchorListeners);
		}
	}

	/**
	 * Creates every control, wires each checkbox and the toggle and options buttons to their
	 * handlers, and lays out two containers: contentPanel, which stacks the three checkboxes
	 * vertically for the popup, and this toolbar as a single row.
	 */
	private void buildComponents()
	{
		contentPanel = new JPanel();
		closedCaptionBox = new JCheckBox();
		filledCaptionBox = new JCheckBox();
		showAnchorPointBox = new JCheckBox();
		spacerLabel = new JLabel();
		applyToSeriesButton = new JideToggleButton();
		deleteSelectedButton = new JideButton();
		deleteAllButton = new JideButton();
		optionsButton = new JideButton();
		separator = new JSeparator();

		closedCaptionBox.setText(Messages.getPrimaryLogger().getString("tool.annot.closedCaption"));
		closedCaptionBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onClosedCaptionChanged(e);
			}
		});

		filledCaptionBox.setText(Messages.getPrimaryLogger().getString("tool.annot.filledCaption"));
		filledCaptionBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onFilledCaptionChanged(e);
			}
		});

		showAnchorPointBox.setText(Messages.getPrimaryLogger().getString("tool.annot.showAnchorPointCaption"));
		showAnchorPointBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onAnchorPointChanged(e);
			}
		});

		GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
		contentPanel.setLayout(contentPanelLayout);
		// The trailing container gap has default preferred size and a Short.MAX_VALUE maximum, so
		// extra space collects after the checkboxes instead of stretching them.
		contentPanelLayout.setHorizontalGroup(
			contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(contentPanelLayout.createSequentialGroup().addContainerGap()
				.addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(closedCaptionBox).
				addComponent(filledCaptionBox).addComponent(showAnchorPointBox)).addContainerGap(-1, Short.MAX_VALUE)));
		contentPanelLayout.setVerticalGroup(
			contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(contentPanelLayout.createSequentialGroup().addContainerGap().addComponent(closedCaptionBox)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(filledCaptionBox)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(showAnchorPointBox).addContainerGap(-1, Short.MAX_VALUE)));

		// The toolbar is one large button high and may grow wide. The spacer is 1.8 times the
		// toolbar size, truncated to int; a toolbar size of 40 gives 72 pixels.
		setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
		setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));
		spacerLabel.setPreferredSize(new Dimension((int) (SwingUtils.getToolbarSize() * 1.8), SwingUtils.getLargeButtonSize()));

		applyToSeriesButton.setText(Messages.getPrimaryLogger().getString("tool.meas.applyToWholeSeriesCaption"));
		applyToSeriesButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onApplySeriesToggled(e);
			}
		});

		// Both delete buttons take their behaviour from shared actions in the ImageViewer action
		// manager. The icon is copied from the action's "SmallIcon" value, and the text is then
		// replaced with a localized caption.
		deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDelSelAnnotsSelImage"));
		deleteSelectedButton.setIcon((Icon) deleteSelectedButton.getAction().getValue("SmallIcon"));
		deleteSelectedButton.setText(Messages.getPrimaryLogger().getString("tool.annot.delSelectedCaption"));

		deleteAllButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllNonMeasAnnotations"));
		deleteAllButton.setIcon((Icon) deleteAllButton.getAction().getValue("SmallIcon"));
		deleteAllButton.setText(Messages.getPrimaryLogger().getString("tool.annotText.delAllAnnotCaption"));

		optionsButton.setFocusPainted(false);
		optionsButton.setIcon(toolOptionsIcon);
		optionsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onOptionsButtonClicked(e);
			}
		});

		separator.setOrientation(SwingConstants.VERTICAL);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		// The row holds the spacer, an 18-pixel gap, the series toggle, both delete buttons, the
		// options button, another 18-pixel gap and the separator. The final gap prefers 351 pixels
		// and can grow without limit to take the remaining width.
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup().addContainerGap()
				.addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(optionsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(0, 351, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(separator)
			.addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(optionsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
			.addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

		// Linking the vertical size gives these five components one common height.
		layout.linkSize(SwingConstants.VERTICAL,
		                new Component[] {applyToSeriesButton, deleteAllButton, deleteSelectedButton, spacerLabel, optionsButton});
	}

	/**
	 * Only stores the toggle state; deactivate reads it back from ViewerSettings.
	 */
	private void onApplySeriesToggled(ActionEvent event)
	{
		ViewerSettings.getInstance().setAnnotApplyToWholeSeries(applyToSeriesButton.isSelected());
	}

	/**
	 * Toggles the popup, so a second click on the options button hides it. Owner, resizable and
	 * movable are set again on each click before the visibility check.
	 */
	private void onOptionsButtonClicked(ActionEvent event)
	{
		optionsPopup.setOwner(optionsButton);
		optionsPopup.setResizable(true);
		optionsPopup.setMovable(true);
		if (optionsPopup.isPopupVisible())
		{
			optionsPopup.hidePopup();
		}
		else
		{
			SwingUtilities.convertPointToScreen(optionsButton.getLocation(), optionsButton.getParent());
			optionsPopup.showPopup(optionsButton);
		}
	}

	/**
	 * The setting is written before applyPreferencesToAnnotation because that method reads the new
	 * value from ViewerSettings. For kinds without a closed option, only the reapply step runs.
	 */
	private void onClosedCaptionChanged(ActionEvent event)
	{
		String annotationType = getAnnotationType();

		if (annotationType.equals("AnnotPolyline"))
		{
			ViewerSettings.getInstance().setShowAnnotFlag(closedCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotInterpolated"))
		{
			ViewerSettings.getInstance().setShowLineFlag(closedCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotFreeHand"))
		{
			ViewerSettings.getInstance().setShowRoiFlag(closedCaptionBox.isSelected());
		}

		applyPreferencesToAnnotation();
	}

	/**
	 * Each kind keeps its own fill flag. For example, with a rectangle selected under the
	 * selection tool, ticking the box calls setShowStatsFlag(true), and
	 * applyPreferencesToAnnotation then calls setFilled(true) on that mode-3 shape.
	 */
	private void onFilledCaptionChanged(ActionEvent event)
	{
		String annotationType = getAnnotationType();

		if (annotationType.equals("AnnotPolyline"))
		{
			ViewerSettings.getInstance().setShowMeasFlag(filledCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotInterpolated"))
		{
			ViewerSettings.getInstance().setShowTextFlag(filledCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotFreeHand"))
		{
			ViewerSettings.getInstance().setShowAngleFlag(filledCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotRectangle"))
		{
			ViewerSettings.getInstance().setShowStatsFlag(filledCaptionBox.isSelected());
		}
		else if (annotationType.equals("AnnotEllipse"))
		{
			ViewerSettings.getInstance().setShowGridFlag(filledCaptionBox.isSelected());
		}

		applyPreferencesToAnnotation();
	}

	/**
	 * Only the text kind stores an anchor setting; other kinds just reapply their existing flags.
	 */
	private void onAnchorPointChanged(ActionEvent event)
	{
		String annotationType = getAnnotationType();

		if (annotationType.equals("AnnotText"))
		{
			ViewerSettings.getInstance().setShowHistFlag(showAnchorPointBox.isSelected());
		}

		applyPreferencesToAnnotation();
	}

	/**
	 * Shown inside optionsPopup, not in this toolbar row.
	 */
	private JPanel contentPanel;
	private JideButton deleteAllButton;
	private JideButton deleteSelectedButton;
	private JideToggleButton applyToSeriesButton;
	private JCheckBox closedCaptionBox;
	private JCheckBox showAnchorPointBox;
	private JCheckBox filledCaptionBox;
	private JLabel spacerLabel;
	private JSeparator separator;
	private JideButton optionsButton;
}
