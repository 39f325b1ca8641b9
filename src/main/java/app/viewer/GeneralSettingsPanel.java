/*
 * Builds the general page of the settings dialog and moves values in both directions between its
 * Swing controls and the ClientSettings and ViewerSettings singletons. The dialog calls
 * markInitialized first: it creates and lays out the components, fills the two screen combos,
 * copies the stored settings into the controls, and only then runs the base initialization. When
 * OK or Apply is pressed, saveSettings validates the screen selection and writes every control
 * back, but only if the panel was initialized. The font and icon radio arrays, the screen
 * checkboxes and the combo indices rely on fixed orders that load and save have to keep in step.
 * The reset-layout button is separate from that flow and changes ClientSettings as soon as it is
 * confirmed.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls live in private fields that stay null until buildComponents runs, so every method
 * that reads them depends on markInitialized having been called first.
 */
public class GeneralSettingsPanel extends SettingsPanel
{
	public GeneralSettingsPanel(ImageViewer viewer, SettingsDialog ctx)
	{
		// Construction stores only what the base class keeps; no Swing component is created here,
		// which keeps a panel that is never shown cheap.
		super(viewer, ctx);
	}

	///////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Builds the panel controls, fills the screen selectors, loads the current
	 * settings and then marks this panel as initialized.
	 */
	@Override
	public void markInitialized()
	{
		// The order matters because each step reads what the step before it produced: the combos
		// must exist before they can be filled, and loadSettings needs filled combos so that
		// setSelectedIndex(0) has an item to select.
		buildComponents();
		// Both screen combos are filled from the current screen count before loadSettings looks in
		// them for the stored device index.
		fillFindScreenCombo();
		fillReportScreenCombo();
		// Any exception inside loadSettings is caught and printed there, so initialization still
		// finishes even when some controls keep their build-time defaults.
		loadSettings();

		// The base call comes last, after the controls exist and hold the loaded values.
		super.markInitialized();
	}

	/**
	 * Saves the settings if the panel has been initialized. Returns false if
	 * they could not be saved.
	 */
	@Override
	public boolean isOkAllowed()
	{
		// Before initialization the controls are null, so saving is skipped and true is returned;
		// a panel that was never opened therefore never overwrites stored settings with blank
		// control states.
		if (initialized)
			return saveSettings();
		else
			return true;
	}


	/**
	 * Always allowed.
	 */
	@Override
	public boolean isCancelAllowed()
	{
		// Cancel writes nothing from this panel, so no check is needed.
		return true;
	}

	/**
	 * Saves the settings if the panel has been initialized. Returns false if
	 * they could not be saved.
	 */
	@Override
	public boolean isApplyAllowed()
	{
		// Apply runs the same validation and save as OK; a false result, for example when no
		// screen is ticked, lets the dialog keep the panel open.
		if (initialized)
			return saveSettings();
		else
			return true;
	}

	///////////////////////////////////////////////////////////////////////////
	// PRIVATE METHODS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Loads the current settings from the <code>ClientSettings</code> and
	 * <code>ViewerSettings</code> objects into the panel controls.
	 */
	private void loadSettings()
	{
		// Array order is the stored numeric size: index 0 is the smallest and index 5 the largest,
		// the same values saveSettings writes. A stored font size of 3 selects guiFontLargeRadio,
		// for example. A value outside 0 to 5 throws an index exception, which the catch below
		// handles.
		JRadioButton[] fontButs = new JRadioButton[] { guiFontXSmallRadio, guiFontSmallRadio, guiFontMediumRadio, guiFontLargeRadio, guiFontXLargeRadio, guiFontXXLargeRadio };
		// Uses the same 0 to 5 scale as the font array, in the order that saveSettings writes icon
		// sizes.
		JRadioButton[] iconsButs = new JRadioButton[] { iconsXSmallRadio, iconsSmallRadio, iconsMediumRadio, iconsLargeRadio, iconsXLargeRadio, iconsXXLargeRadio };

		// Position i in this array is zero-based device index i, so screen1Check stands for device
		// 0 and screen5Check for device 4, the same mapping buildScreenList uses.
		JCheckBox[] scrbtns =
				new JCheckBox[] { screen1Check, screen2Check, screen3Check, screen4Check, screen5Check };

		// A single try block covers every step. An exception stops all the loading that follows
		// it, so the later controls keep the defaults set in buildComponents.
		try
		{
			fontButs[ClientSettings.getInstance().getGuiFontSize()].setSelected(true);
			iconsButs[ClientSettings.getInstance().getGuiIconsSize()].setSelected(true);

			// JSlider clamps the value into the 64 to 256 range set in buildComponents. Its change
			// listener also rewrites the value label, which the next line then sets explicitly.
			thumbSizeSlider.setValue(ClientSettings.getInstance().getThumbnailsSize());
			thumbSizeValueLabel.setText("[" + ClientSettings.getInstance().getThumbnailsSize() + " px]");

			// These three checkboxes map one-to-one onto ViewerSettings flags and are written back
			// unchanged by saveSettings.
			showOnThumbCheck.setSelected(ViewerSettings.getInstance().isShowOnScreenImgsOnThumbs());
			showSelThumbCheck.setSelected(ViewerSettings.getInstance().isShowSelImgOnThumbs());
			syncThumbSelCheck.setSelected(ViewerSettings.getInstance().isSyncThumbSelWithImgSel());

			// Hide checkboxes for screens which don't exist on this system
			int nScreens = SwingUtils.getScreenCount();
			// A screen is ticked when ClientSettings already holds a window configuration for its
			// device index. A hidden checkbox keeps its ticked state, so a configured screen that
			// is now hidden is still counted and saved.
			for (int i = 0; i < scrbtns.length; i++)
			{
				if (ClientSettings.getInstance().findImagingWindowConfig(i) != null)
					scrbtns[i].setSelected(true);
				else
					scrbtns[i].setSelected(false);

				// In demo mode, we don't allow the user to enable or disable any of
				// the other screens
				if (AppConstants.demoMode)
				{
					// ...unless frame scrolling may overflow to the other series
					if (!ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries())
					{
						// With the demo flag set and overflow turned off, the user cannot change
						// the selection: every checkbox is disabled and only the ticked ones stay
						// visible.
						scrbtns[i].setEnabled(false);

						// Also hide unselected screens
						if (!scrbtns[i].isSelected())
							scrbtns[i].setVisible(false);
					}
				}

				// Hide excess screen buttons
				if (i >= nScreens)
					scrbtns[i].setVisible(false);

			}

			// A stored device index of -1 means the Find window opens on the invoking screen; it
			// is the value saveSettings writes when the invoking radio is chosen.
			if (ClientSettings.getInstance().getFindWinDevIndex() ==
					-1)
			{
				findInvokingRadio.setSelected(true);
				// Item 0 is selected even when the combo is unused, so switching to the screen
				// radio later starts from a valid choice.
				findScreenCombo.setSelectedIndex(0);
			}
			else
			{
				// Scans the combo for the ScreenItem whose zero-based index equals the stored
				// index. The loop does not break, but fillFindScreenCombo adds each index only
				// once, so at most one item matches.
				findScreenRadio.setSelected(true);
				boolean blnFound = false;
				for (int i = 0; i < findScreenCombo.getItemCount(); i++)
				{
					if (((ScreenItem)findScreenCombo.getItemAt(i)).getIndex() == ClientSettings.getInstance().getFindWinDevIndex())
					{
						blnFound = true;
						findScreenCombo.setSelectedIndex(i);
					}
				}
				// A stored index with no matching item, such as 3 on a two-screen system, falls
				// back to item 0 while the screen radio stays selected; saving without changes
				// then stores 0.
				if (!blnFound)
					findScreenCombo.setSelectedIndex(0);
			}

			// Report windows follow the same rule as the Find window: -1 means the invoking
			// screen, and any other value is looked up among the combo's ScreenItem indices.
			if (ClientSettings.getInstance().getRepWinsDevIndex() ==
					-1)
			{
				repInvokingRadio.setSelected(true);
				repScreenCombo.setSelectedIndex(0);
			}
			else
			{
				repScreenRadio.setSelected(true);
				boolean blnFound = false;
				for (int i = 0; i < repScreenCombo.getItemCount(); i++)
				{
					if (((ScreenItem)repScreenCombo.getItemAt(i)).getIndex() == ClientSettings.getInstance().getRepWinsDevIndex())
					{
						blnFound = true;
						repScreenCombo.setSelectedIndex(i);
					}
				}
				// The same fallback to the first screen applies when the stored report screen
				// index is no longer listed.
				if (!blnFound)
					repScreenCombo.setSelectedIndex(0);
			}

			// The stored value is a position in the combo list, so it must stay below 9 for dates
			// and below 3 for names; a larger value makes JComboBox throw
			// IllegalArgumentException, which the catch handles.
			dateFormatCombo.setSelectedIndex(ViewerSettings.getInstance().getBeautifFormatDate());
			namesFormatCombo.setSelectedIndex(ViewerSettings.getInstance().getBeautifFormatName());

			// Only the four JTabbedPane placement constants are recognised. Any other stored value
			// leaves all four toggles unselected, and saveSettings then writes no placement, so
			// the stored value is kept.
			if (ViewerSettings.getInstance().getStudyPanelsTabPlac() ==
					JTabbedPane.TOP)
			{
				topTabToggle.setSelected(true);
			}
			else if (ViewerSettings.getInstance().getStudyPanelsTabPlac() ==
					JTabbedPane.BOTTOM)
			{
				bottomTabToggle.setSelected(true);
			}
			else if (ViewerSettings.getInstance().getStudyPanelsTabPlac() ==
					JTabbedPane.LEFT)
			{
				leftTabToggle.setSelected(true);
			}
			else if (ViewerSettings.getInstance().getStudyPanelsTabPlac() ==
					JTabbedPane.RIGHT)
			{
				rightTabToggle.setSelected(true);
			}

			show3dPlanesCheck.setSelected(ClientSettings.getInstance().isMpr3dViewEnabled());
		}
		catch (Exception ex)
		{
			// Load failures are only printed; the panel stays usable with whatever values were set
			// before the failure.
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the settings entered on this panel into the <code>ClientSettings</code>
	 * and <code>ViewerSettings</code> objects. Returns false if validation
	 * fails or an error occurs.
	 */
	private boolean saveSettings()
	{
		// Validation runs before any setter, so a rejected save leaves both settings objects
		// untouched. An exception thrown later, after some setters have run, keeps those values
		// and returns false.
		try
		{

			// This is the only check that can fail: with no screen ticked, an error dialog is
			// shown and the dialog gets false.
			if (!checkScreenSelected())
				return false;

			if (!isFindWindowValid())
				return false;

			if (!isReportWindowValid())
				return false;


			// The else-if chain writes the 0 to 5 value of the selected radio, matching the index
			// order of fontButs in loadSettings. If no radio in the group is selected, the stored
			// font size is left as it was.
			if (guiFontXSmallRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(0);

			else if (guiFontSmallRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(1);

			else if (guiFontMediumRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(2);

			else if (guiFontLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(3);

			else if (guiFontXLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(4);

			else if (guiFontXXLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiFontSize(5);

			// Icon sizes use the same 0 to 5 scale and the same rule for when nothing is selected.
			if (iconsXSmallRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(0);

			else if (iconsSmallRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(1);

			else if (iconsMediumRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(2);

			else if (iconsLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(3);

			else if (iconsXLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(4);

			else if (iconsXXLargeRadio.isSelected())
				ClientSettings.getInstance().setGuiIconsSize(5);

			// The slider keeps its value within 64 to 256, so the stored thumbnail size is always
			// in that range after a save.
			ClientSettings.getInstance().setThumbnailsSize(thumbSizeSlider.getValue());

			ViewerSettings.getInstance().setShowOnScreenImgsOnThumbs(showOnThumbCheck.isSelected());
			ViewerSettings.getInstance().setShowSelImgOnThumbs(showSelThumbCheck.isSelected());
			ViewerSettings.getInstance().setSyncThumbSelWithImgSel(syncThumbSelCheck.isSelected());

			// The list of window configurations is replaced as a whole by one entry for each
			// ticked checkbox, hidden ones included.
			ClientSettings.getInstance().setImagingWindowConfigs(buildScreenList());

			// Selecting the invoking radio stores -1. With the screen radio selected and no combo
			// item chosen, the stored index stays unchanged.
			if (findInvokingRadio.isSelected())
				ClientSettings.getInstance().setFindWinDevIndex(-1);
			else if (findScreenRadio.isSelected())
			{
				// The combo holds ScreenItem objects, so the cast gives back the zero-based device
				// index it was built with.
				ScreenItem si = (ScreenItem)findScreenCombo.getSelectedItem();
				if (si != null)
					ClientSettings.getInstance().setFindWinDevIndex(si.getIndex());
			}

			// Report placement is saved by the same rules as the Find window placement above.
			if (repInvokingRadio.isSelected())
				ClientSettings.getInstance().setRepWinsDevIndex(-1);
			else if (repScreenRadio.isSelected())
			{
				ScreenItem si = (ScreenItem)repScreenCombo.getSelectedItem();
				if (si != null)
					ClientSettings.getInstance().setRepWinsDevIndex(si.getIndex());
			}

			// Combo positions are stored as they are, so the item order in fillDateFormats and
			// fillNameFormats defines what each stored number means.
			ViewerSettings.getInstance().setBeautifFormatDate(dateFormatCombo.getSelectedIndex());
			ViewerSettings.getInstance().setBeautifFormatName(namesFormatCombo.getSelectedIndex());

			// The tab placement toggles share a ButtonGroup, so at most one of them is selected
			// and at most one placement constant is stored.
			if (topTabToggle.isSelected())
			{
				ViewerSettings.getInstance().setStudyPanelsTabPlac(JTabbedPane.TOP);
			}
			else if (bottomTabToggle.isSelected())
			{
				ViewerSettings.getInstance().setStudyPanelsTabPlac(JTabbedPane.BOTTOM);
			}
			else if (leftTabToggle.isSelected())
			{
				ViewerSettings.getInstance().setStudyPanelsTabPlac(JTabbedPane.LEFT);
			}
			else if (rightTabToggle.isSelected())
			{
				ViewerSettings.getInstance().setStudyPanelsTabPlac(JTabbedPane.RIGHT);
			}

			// The MPR 3D planes flag is a plain boolean copied from its checkbox.
			ClientSettings.getInstance().setMpr3dViewEnabled(show3dPlanesCheck.isSelected());

			return true;
		}
		catch (Exception ex)
		{
			// On failure the stack trace is printed and false is returned, so OK or Apply does not
			// complete.
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Fills a combo box with date formats and selects the first one.
	 */
	private void fillDateFormats(JComboBox cmb)
	{
		// Clearing first makes the method safe to call again without duplicating entries. Item
		// positions 0 to 8 are the values stored by the date format setting, so inserting or
		// reordering entries changes the meaning of saved values.
		cmb.removeAllItems();
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.yyyymmdd.dot"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.ddmmyyyy.dot"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.mmddyyyy.dot"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.yyyymmdd.dash"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.ddmmyyyy.dash"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.mmddyyyy.dash"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.yyyymmdd.slash"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.ddmmyyyy.slash"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat.mmddyyyy.slash"));
		// Index 0 is only a default; loadSettings replaces it with the stored position.
		cmb.setSelectedIndex(0);
	}

	/**
	 * Fills a combo box with names formats.
	 */
	private void fillNameFormats(JComboBox cmb)
	{
		// Positions 0 to 2 are the stored name format values, so the order here is a persistence
		// contract just like the date list.
		cmb.removeAllItems();
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.namesFormat.familyGiven.blank"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.namesFormat.givenFamily.blank"));
		cmb.addItem(Messages.getPrimaryLogger().getMessage("dispSettings.namesFormat.familyGiven.comma"));
		cmb.setSelectedIndex(0);
	}

	/**
	 * Returns the count of screens currently selected by the user for
	 * placement of study windows.
	 */
	private int countSelectedScreens()
	{
		// Each checkbox is tested on its own, hidden or disabled ones included. With boxes 1 and 3
		// ticked the result is 2; only a result of 0 fails validation.
		int nCount = 0;

		if (screen1Check.isSelected())
			nCount++;
		if (screen2Check.isSelected())
			nCount++;
		if (screen3Check.isSelected())
			nCount++;
		if (screen4Check.isSelected())
			nCount++;
		if (screen5Check.isSelected())
			nCount++;

		return nCount;
	}

	/**
	 * Returns a list with a window configuration for each screen currently
	 * selected by the user for placement of study windows.
	 */
	private ArrayList<DeviceIndex> buildScreenList()
	{
		// Entries are added in ascending device order because the checkboxes are tested from
		// screen1Check to screen5Check.
		ArrayList<DeviceIndex> lst = new ArrayList<DeviceIndex>();
		int nPos = 0;


		if (screen1Check.isSelected())
		{
			// The checkbox number minus one gives the device index, so screen1Check becomes device
			// 0.
			DeviceIndex config = new DeviceIndex(0);

			// Looks up the configuration already stored for the same device so that its vertical
			// toolbar inversion flag survives; without this, every save would reset that flag on
			// each new DeviceIndex.
			DeviceIndex prevConfig = ClientSettings.getInstance().findImagingWindowConfig(config.getDevIndex());
			if (prevConfig != null) // preserve toolbars layout setting
				config.setInvertVerticalToolbars(prevConfig.isInvertVerticalToolbars());

			// Screens that are not ticked get no entry, so with boxes 1 and 3 ticked the list is
			// [device 0, device 2].
			lst.add(config);
		}

		if (screen2Check.isSelected())
		{
			DeviceIndex config = new DeviceIndex(1);

			DeviceIndex prevConfig = ClientSettings.getInstance().findImagingWindowConfig(config.getDevIndex());
			if (prevConfig != null) // preserve toolbars layout setting
				config.setInvertVerticalToolbars(prevConfig.isInvertVerticalToolbars());

			lst.add(config);
		}

		if (screen3Check.isSelected())
		{
			DeviceIndex config = new DeviceIndex(2);

			DeviceIndex prevConfig = ClientSettings.getInstance().findImagingWindowConfig(config.getDevIndex());
			if (prevConfig != null) // preserve toolbars layout setting
				config.setInvertVerticalToolbars(prevConfig.isInvertVerticalToolbars());

			lst.add(config);
		}

		if (screen4Check.isSelected())
		{
			DeviceIndex config = new DeviceIndex(3);

			DeviceIndex prevConfig = ClientSettings.getInstance().findImagingWindowConfig(config.getDevIndex());
			if (prevConfig != null) // preserve toolbars layout setting
				config.setInvertVerticalToolbars(prevConfig.isInvertVerticalToolbars());

			lst.add(config);
		}

		if (screen5Check.isSelected())
		{
			DeviceIndex config = new DeviceIndex(4);

			DeviceIndex prevConfig = ClientSettings.getInstance().findImagingWindowConfig(config.getDevIndex());
			if (prevConfig != null) // preserve toolbars layout setting
				config.setInvertVerticalToolbars(prevConfig.isInvertVerticalToolbars());

			lst.add(config);
		}
		// An empty list is possible here, but saveSettings only calls this method after
		// checkScreenSelected has passed.
		return lst;
	}

	/**
	 * Checks that the user has selected at least one screen for placement of
	 * study windows. If not, displays an error message and returns false.
	 */
	private boolean checkScreenSelected()
	{
		// The count includes hidden checkboxes, so a ticked screen that is hidden is enough to
		// pass this check.
		if (countSelectedScreens() == 0)
		{
			// The message is shown through the info dialog helper, with the error message type
			// giving it error styling.
			SwingUtils.showInfoDialog(this,
					Messages.getPrimaryLogger().getMessage("dispSettingsFrame.noMainWinScreenSelectedError.msg"),
					Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * Validates the screen selected for the Find window. Currently always
	 * valid.
	 */
	private boolean isFindWindowValid()
	{
		return true;
	}

	/**
	 * Validates the screen selected for the Report windows. Currently always
	 * valid.
	 */
	private boolean isReportWindowValid()
	{
		return true;
	}

	/**
	 * Fills the combo box used to select a screen to place the Find window
	 * on. Each screen is represented by a ScreenItem that contains the screen
	 * index and a printable string.
	 */
	private void fillFindScreenCombo()
	{
		// One item is added per screen reported by SwingUtils; with a count of 0 the combo stays
		// empty, and the setSelectedIndex(0) in loadSettings then throws into its catch.
		int nScreenCount = SwingUtils.getScreenCount();
		findScreenCombo.removeAllItems();
		// Item position and device index are the same number because items are added from 0
		// upwards, though loadSettings still matches on getIndex rather than on position.
		for (int i = 0; i < nScreenCount; i++)
		{
			findScreenCombo.addItem(new ScreenItem(i));
		}
	}

	/**
	 * Fills the combo box used to select a screen to place the Report
	 * windows on. Each screen is represented by a ScreenItem that contains the screen
	 * index and a printable string.
	 */
	private void fillReportScreenCombo()
	{
		// Report combo items are built the same way as the Find combo items, so the two combos
		// list identical screens.
		int nScreenCount = SwingUtils.getScreenCount();
		repScreenCombo.removeAllItems();
		for (int i = 0; i < nScreenCount; i++)
		{
			repScreenCombo.addItem(new ScreenItem(i));
		}
	}

	/**
	 * An item of the screen selection combo boxes: holds the index of the
	 * screen and prints it as a one-based label.
	 */
	protected class ScreenItem
	{
		/**
		 * The zero-based device index, as stored in ClientSettings; only toString shifts it to
		 * one-based.
		 */
		private int index = 0;

		public ScreenItem(int idx)
		{
			index = idx;
		}

		public int getIndex()
		{
			return index;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Two items are equal when their indices match. The lookups in loadSettings compare
			// getIndex directly and do not call this.
			if (!(obj instanceof ScreenItem))
				return false;

			return ((ScreenItem)obj).index == index;
		}

		@Override
		public String toString()
		{
			// Prints index 0 as " #1 ", which matches the one-based numbers on the screen
			// checkboxes.
			return " #" + (index + 1) + " ";
		}
	}


	/**
	 * Creates and lays out the components of the panel.
	 */
	private void buildComponents()
	{
		// Every field is created here, before any text, listener or layout is set, because the
		// layout code further down refers to all of them.
		guiFontGroup = new ButtonGroup();
		iconsGroup = new ButtonGroup();
		findWinGroup = new ButtonGroup();
		repWinGroup = new ButtonGroup();
		tabPlacementGroup = new ButtonGroup();
		guiPanel = new JPanel();
		guiFontSizeLabel = new JLabel();
		guiFontSmallRadio = new JRadioButton();
		guiFontMediumRadio = new JRadioButton();
		guiFontLargeRadio = new JRadioButton();
		iconsSizeLabel = new JLabel();
		iconsSmallRadio = new JRadioButton();
		iconsMediumRadio = new JRadioButton();
		iconsLargeRadio = new JRadioButton();
		guiFontXSmallRadio = new JRadioButton();
		iconsXSmallRadio = new JRadioButton();
		guiFontXLargeRadio = new JRadioButton();
		iconsXLargeRadio = new JRadioButton();
		thumbSizeLabel = new JLabel();
		thumbSizeSlider = new JSlider();
		showOnThumbCheck = new JCheckBox();
		showSelThumbCheck = new JCheckBox();
		syncThumbSelCheck = new JCheckBox();
		thumbSizeValueLabel = new JLabel();
		guiFontXXLargeRadio = new JRadioButton();
		iconsXXLargeRadio = new JRadioButton();
		mainWinPanel = new JPanel();
		maximizeMainWinLabel = new JLabel();
		screen1Check = new JCheckBox();
		screen2Check = new JCheckBox();
		screen3Check = new JCheckBox();
		screen4Check = new JCheckBox();
		screen5Check = new JCheckBox();
		// A JideButton; its click runs resetDockingLayout.
		resetLayoutButton = new JideButton();
		findWinPanel = new JPanel();
		findWinLabel = new JLabel();
		findInvokingRadio = new JRadioButton();
		// A fixed 50 by 10 filler, with minimum, preferred and maximum all equal, that puts a
		// constant gap between the invoking radio and the screen radio.
		findWinFiller = new Box.Filler(new Dimension(50, 10),
															 new Dimension(50, 10),
															 new Dimension(50, 10));
		findScreenRadio = new JRadioButton();
		findScreenCombo = new JComboBox();
		repWinPanel = new JPanel();
		repWinLabel = new JLabel();
		repInvokingRadio = new JRadioButton();
		repWinFiller = new Box.Filler(new Dimension(50, 10),
																	 new Dimension(50, 10),
																	 new Dimension(50, 10));
		repScreenRadio = new JRadioButton();
		repScreenCombo = new JComboBox();
		studyPanelsPanel = new JPanel();
		tabPlacementLabel = new JLabel();
		topTabToggle = new JideToggleButton();
		bottomTabToggle = new JideToggleButton();
		leftTabToggle = new JideToggleButton();
		rightTabToggle = new JideToggleButton();
		mprPanel = new JPanel();
		show3dPlanesCheck = new JCheckBox();
		dataFormatPanel = new JPanel();
		dateFormatLabel = new JLabel();
		dateFormatCombo = new JComboBox<>();
		namesFormatLabel = new JLabel();
		namesFormatCombo = new JComboBox<>();

		guiPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiPrefsCaption")));

		guiFontSizeLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeLabel"));

		// Adding each radio to guiFontGroup makes the six font sizes mutually exclusive, which the
		// else-if chain in saveSettings relies on.
		guiFontGroup.add(guiFontSmallRadio);
		guiFontSmallRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeSmallCaption"));

		guiFontGroup.add(guiFontMediumRadio);
		guiFontMediumRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeMediumCaption"));

		guiFontGroup.add(guiFontLargeRadio);
		guiFontLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeLargeCaption"));

		iconsSizeLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.iconsSizeLabel"));

		// The icon size radios reuse the font size caption keys, so both rows show the same size
		// words.
		iconsGroup.add(iconsSmallRadio);
		iconsSmallRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeSmallCaption"));

		iconsGroup.add(iconsMediumRadio);
		iconsMediumRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeMediumCaption"));

		iconsGroup.add(iconsLargeRadio);
		iconsLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeLargeCaption"));

		guiFontGroup.add(guiFontXSmallRadio);
		guiFontXSmallRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXSmallCaption"));

		iconsGroup.add(iconsXSmallRadio);
		iconsXSmallRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXSmallCaption"));

		guiFontGroup.add(guiFontXLargeRadio);
		guiFontXLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXLargeCaption"));

		iconsGroup.add(iconsXLargeRadio);
		iconsXLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXLargeCaption"));


		thumbSizeLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettings.thumbSizeLabel"));


		// The maximum is set before the minimum, and the start value of 100 is only a placeholder
		// until loadSettings puts in the stored size.
		thumbSizeSlider.setMaximum(256);
		thumbSizeSlider.setMinimum(64);
		thumbSizeSlider.setValue(100);
		// The listener runs on every value change, programmatic ones from loadSettings included,
		// and keeps the pixel label in step with the slider.
		thumbSizeSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				onThumbSizeChanged(e);
			}
		});


		showOnThumbCheck.setText(Messages.getPrimaryLogger().getMessage("dispSettings.showOnScreenImgsOnThumb"));


		showSelThumbCheck.setText(Messages.getPrimaryLogger().getMessage("dispSettings.showSelImgOnThumb"));


		syncThumbSelCheck.setText(Messages.getPrimaryLogger().getMessage("dispSettings.syncThumbSelWithImgSel"));


		// A bracketed placeholder that the slider listener or loadSettings replaces with the size
		// in pixels.
		thumbSizeValueLabel.setText("[]");


		guiFontGroup.add(guiFontXXLargeRadio);
		guiFontXXLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXXLargeCaption"));

		iconsGroup.add(iconsXXLargeRadio);
		iconsXXLargeRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.guiFontSizeXXLargeCaption"));


		// The GUI group stacks the font row, the icon row, the thumbnail size row and the three
		// thumbnail checkboxes from top to bottom.
		GroupLayout guiPanelLayout = new GroupLayout(guiPanel);
		guiPanel.setLayout(guiPanelLayout);
		guiPanelLayout.setHorizontalGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(guiPanelLayout.createSequentialGroup().addContainerGap().addGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(syncThumbSelCheck).addComponent(showSelThumbCheck).addComponent(showOnThumbCheck).addGroup(guiPanelLayout.createSequentialGroup().addComponent(guiFontSizeLabel).addGap(18, 18, 18).addComponent(guiFontXSmallRadio).addGap(18, 18, 18).addComponent(guiFontSmallRadio).addGap(18, 18, 18).addComponent(guiFontMediumRadio).addGap(18, 18, 18).addComponent(guiFontLargeRadio).addGap(18, 18, 18).addComponent(guiFontXLargeRadio).addGap(18, 18, 18).addComponent(guiFontXXLargeRadio)).addGroup(guiPanelLayout.createSequentialGroup().addComponent(iconsSizeLabel).addGap(18, 18, 18).addComponent(iconsXSmallRadio).addGap(18, 18, 18).addComponent(iconsSmallRadio).addGap(18, 18, 18).addComponent(iconsMediumRadio).addGap(18, 18, 18).addComponent(iconsLargeRadio).addGap(18, 18, 18).addComponent(iconsXLargeRadio).addGap(18, 18, 18).addComponent(iconsXXLargeRadio)).addGroup(guiPanelLayout.createSequentialGroup().addComponent(thumbSizeLabel).addGap(18, 18, 18).addComponent(thumbSizeValueLabel).addGap(18, 18, 18).addComponent(thumbSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap(118, Short.MAX_VALUE)));
		// Linking the three row labels to one width lines up the radio columns and the slider
		// under each other.
		guiPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{guiFontSizeLabel, iconsSizeLabel, thumbSizeLabel});
		guiPanelLayout.setVerticalGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(guiPanelLayout.createSequentialGroup().addContainerGap().addGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(guiFontSizeLabel).addComponent(guiFontSmallRadio).addComponent(guiFontMediumRadio).addComponent(guiFontLargeRadio).addComponent(guiFontXSmallRadio).addComponent(guiFontXLargeRadio).addComponent(guiFontXXLargeRadio)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(iconsSmallRadio).addComponent(iconsMediumRadio).addComponent(iconsLargeRadio).addComponent(iconsSizeLabel).addComponent(iconsXSmallRadio).addComponent(iconsXLargeRadio).addComponent(iconsXXLargeRadio)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(guiPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(thumbSizeLabel).addComponent(thumbSizeValueLabel)).addComponent(thumbSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(showOnThumbCheck).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(showSelThumbCheck).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(syncThumbSelCheck).addContainerGap(11, Short.MAX_VALUE)));

		mainWinPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.mainWinConfigCaption")));

		// Whether the panel is visible depends on a DemoLicense feature check with a fixed code;
		// the controls are still loaded and saved when the panel is hidden.
		mainWinPanel.setVisible(DemoLicense.hasFeature(32));

		maximizeMainWinLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.maximizeMainWinOnScreensCaption"));

		// The caption is read from the message bundle and then gets a one-based screen number, so
		// screen1Check reads as the caption followed by " 1" and stands for device 0.
		screen1Check.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));
		screen1Check.setText(screen1Check.getText() + " 1");
		screen1Check.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onScreen1Action(e);
			}
		});

		screen2Check.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));
		screen2Check.setText(screen2Check.getText() + " 2");
		screen2Check.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onScreen2Action(e);
			}
		});

		screen3Check.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));
		screen3Check.setText(screen3Check.getText() + " 3");
		screen3Check.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onScreen3Action(e);
			}
		});

		screen4Check.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));
		screen4Check.setText(screen4Check.getText() + " 4");
		screen4Check.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onScreen4Action(e);
			}
		});

		screen5Check.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));
		screen5Check.setText(screen5Check.getText() + " 5");
		screen5Check.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onScreen5Action(e);
			}
		});

		resetLayoutButton.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.resetDockingLayout"));

		// Small insets keep the reset button compact.
		resetLayoutButton.setMargin(new Insets(3, 5, 3, 5));
		resetLayoutButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				resetDockingLayout(e);
			}
		});

		GroupLayout mainWinPanelLayout = new GroupLayout(mainWinPanel);
		mainWinPanel.setLayout(mainWinPanelLayout);
		// The five screen checkboxes sit in one row, under the caption label and above the reset
		// button.
		mainWinPanelLayout.setHorizontalGroup(mainWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mainWinPanelLayout.createSequentialGroup().addContainerGap().addGroup(mainWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mainWinPanelLayout.createSequentialGroup().addComponent(screen1Check).addGap(18, 18, 18).addComponent(screen2Check).addGap(18, 18, 18).addComponent(screen3Check).addGap(18, 18, 18).addComponent(screen4Check).addGap(18, 18, 18).addComponent(screen5Check)).addComponent(maximizeMainWinLabel).addComponent(resetLayoutButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(291, Short.MAX_VALUE)));
		mainWinPanelLayout.setVerticalGroup(mainWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mainWinPanelLayout.createSequentialGroup().addContainerGap().addComponent(maximizeMainWinLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(mainWinPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(screen1Check).addComponent(screen2Check).addComponent(screen3Check).addComponent(screen4Check).addComponent(screen5Check)).addGap(18, 18, 18).addComponent(resetLayoutButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(-1, Short.MAX_VALUE)));

		findWinPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.findWinConfigCaption")));

		// The Find window panel uses the same DemoLicense check as the main window panel.
		findWinPanel.setVisible(DemoLicense.hasFeature(32));

		findWinLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.dispFindWinOnScreensCaption"));

		findWinGroup.add(findInvokingRadio);
		findInvokingRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.invokingScreenCaption"));

		findWinGroup.add(findScreenRadio);
		findScreenRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));

		GroupLayout findWinPanelLayout = new GroupLayout(findWinPanel);
		findWinPanel.setLayout(findWinPanelLayout);
		findWinPanelLayout.setHorizontalGroup(findWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(findWinPanelLayout.createSequentialGroup().addContainerGap().addGroup(findWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(findWinPanelLayout.createSequentialGroup().addComponent(findInvokingRadio).addGap(18, 18, 18).addComponent(findWinFiller, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(findScreenRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(findScreenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(findWinLabel)).addContainerGap(380, Short.MAX_VALUE)));
		findWinPanelLayout.setVerticalGroup(findWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(findWinPanelLayout.createSequentialGroup().addContainerGap().addComponent(findWinLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(findWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(findWinFiller, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGroup(findWinPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(findInvokingRadio).addComponent(findScreenRadio).addComponent(findScreenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap(-1, Short.MAX_VALUE)));

		repWinPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.repWinConfigCaption")));

		repWinPanel.setVisible(DemoLicense.hasFeature(32));

		repWinLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.dispRepWinOnScreensCaption"));

		repWinGroup.add(repInvokingRadio);
		repInvokingRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.invokingScreenCaption"));

		repWinGroup.add(repScreenRadio);
		repScreenRadio.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.screenCaption"));

		GroupLayout repWinPanelLayout = new GroupLayout(repWinPanel);
		repWinPanel.setLayout(repWinPanelLayout);
		repWinPanelLayout.setHorizontalGroup(repWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(repWinPanelLayout.createSequentialGroup().addContainerGap().addGroup(repWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(repWinPanelLayout.createSequentialGroup().addComponent(repInvokingRadio).addGap(18, 18, 18).addComponent(repWinFiller, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(repScreenRadio).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(repScreenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(repWinLabel)).addContainerGap(382, Short.MAX_VALUE)));
		repWinPanelLayout.setVerticalGroup(repWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(repWinPanelLayout.createSequentialGroup().addContainerGap().addComponent(repWinLabel).addGap(6, 6, 6).addGroup(repWinPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(repWinPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(repInvokingRadio).addComponent(repScreenRadio).addComponent(repScreenCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(repWinFiller, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(-1, Short.MAX_VALUE)));

		studyPanelsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.studyPanelsPrefsCaption")));

		repWinPanel.setVisible(DemoLicense.hasFeature(32));

		tabPlacementLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.studyPanelsTabPlacLabel"));

		topTabToggle.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.topCaption"));

		tabPlacementGroup.add(topTabToggle);
		topTabToggle.setFocusPainted(false);

		// The icon is loaded from an SVG resource and sized to the shared button size so that all
		// four placement toggles match.
		SVGIcon topTabIcon = SwingUtils.loadSvgIcon("TabTop.svg");
		topTabIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		topTabToggle.setIcon(topTabIcon);

		bottomTabToggle.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.bottomCaption"));

		tabPlacementGroup.add(bottomTabToggle);
		bottomTabToggle.setFocusPainted(false);

		SVGIcon bottomTabIcon = SwingUtils.loadSvgIcon("TabBottom.svg");
		bottomTabIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		bottomTabToggle.setIcon(bottomTabIcon);

		leftTabToggle.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.leftCaption"));

		tabPlacementGroup.add(leftTabToggle);
		leftTabToggle.setFocusPainted(false);

		SVGIcon leftTabIcon = SwingUtils.loadSvgIcon("TabLeft.svg");
		leftTabIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		leftTabToggle.setIcon(leftTabIcon);

		rightTabToggle.setText(Messages.getPrimaryLogger().getMessage("dispSettingsFrame.rightCaption"));

		tabPlacementGroup.add(rightTabToggle);
		rightTabToggle.setFocusPainted(false);

		SVGIcon rightTabIcon = SwingUtils.loadSvgIcon("TabRight.svg");
		rightTabIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		rightTabToggle.setIcon(rightTabIcon);

		GroupLayout studyPanelsPanelLayout = new GroupLayout(studyPanelsPanel);
		studyPanelsPanel.setLayout(studyPanelsPanelLayout);
		studyPanelsPanelLayout.setHorizontalGroup(studyPanelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(studyPanelsPanelLayout.createSequentialGroup().addContainerGap().addComponent(tabPlacementLabel).addGap(18, 18, 18).addComponent(topTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(bottomTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(leftTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(rightTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(-1, Short.MAX_VALUE)));
		studyPanelsPanelLayout.setVerticalGroup(studyPanelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(studyPanelsPanelLayout.createSequentialGroup().addContainerGap().addGroup(studyPanelsPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addGroup(studyPanelsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(rightTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(leftTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(bottomTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(topTabToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addComponent(tabPlacementLabel)).addContainerGap(-1, Short.MAX_VALUE)));
		// Linking the label and the four toggles vertically gives them one common height, whatever
		// the icon and text sizes.
		studyPanelsPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[]{tabPlacementLabel, bottomTabToggle, leftTabToggle, rightTabToggle, topTabToggle});

		mprPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettings.mprView")));

		show3dPlanesCheck.setText(Messages.getPrimaryLogger().getMessage("dispSettings.show3dPlanesWidget"));

		GroupLayout mprPanelLayout = new GroupLayout(mprPanel);
		mprPanel.setLayout(mprPanelLayout);
		mprPanelLayout.setHorizontalGroup(mprPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mprPanelLayout.createSequentialGroup().addContainerGap().addComponent(show3dPlanesCheck).addContainerGap(-1, Short.MAX_VALUE)));
		mprPanelLayout.setVerticalGroup(mprPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(mprPanelLayout.createSequentialGroup().addContainerGap().addComponent(show3dPlanesCheck).addContainerGap(-1, Short.MAX_VALUE)));

		dataFormatPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dispSettings.dataFormats")));


		dateFormatLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettings.datesFormat"));


		// The combos are filled while the panel is being built, so loadSettings can select a
		// stored position in them right away.
		fillDateFormats(dateFormatCombo);


		namesFormatLabel.setText(Messages.getPrimaryLogger().getMessage("dispSettings.namesFormat"));


		fillNameFormats(namesFormatCombo);


		GroupLayout dataFormatPanelLayout = new GroupLayout(dataFormatPanel);
		dataFormatPanel.setLayout(dataFormatPanelLayout);
		dataFormatPanelLayout.setHorizontalGroup(dataFormatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(dataFormatPanelLayout.createSequentialGroup().addContainerGap().addGroup(dataFormatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(dataFormatPanelLayout.createSequentialGroup().addComponent(dateFormatLabel).addGap(18, 18, 18).addComponent(dateFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(dataFormatPanelLayout.createSequentialGroup().addComponent(namesFormatLabel).addGap(18, 18, 18).addComponent(namesFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap(-1, Short.MAX_VALUE)));
		// The two format labels share one width and, on the next line, the two combos share one
		// width, so the date and name rows line up.
		dataFormatPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{dateFormatLabel, namesFormatLabel});

		dataFormatPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[]{dateFormatCombo, namesFormatCombo});

		dataFormatPanelLayout.setVerticalGroup(dataFormatPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(dataFormatPanelLayout.createSequentialGroup().addContainerGap().addGroup(dataFormatPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(dateFormatLabel).addComponent(dateFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(dataFormatPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(namesFormatLabel).addComponent(namesFormatCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(-1, Short.MAX_VALUE)));

		// The outer layout stacks the section panels from top to bottom: GUI, main window, Find
		// window, Report windows, data formats, study panels, MPR.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(repWinPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(findWinPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(mainWinPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(guiPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(studyPanelsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(mprPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(dataFormatPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(guiPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(mainWinPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(findWinPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(repWinPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(dataFormatPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(studyPanelsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(mprPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addContainerGap(-1, Short.MAX_VALUE)));
	}

	private void onScreen1Action(ActionEvent e)
	{
	}

	private void onScreen2Action(ActionEvent e)
	{
	}

	private void onScreen3Action(ActionEvent e)
	{
	}

	private void onScreen4Action(ActionEvent e)
	{
	}

	private void onScreen5Action(ActionEvent e)
	{
	}

	private void resetDockingLayout(ActionEvent e)
	{
		// Any dialog result other than 0 returns at once, so nothing is cleared unless that answer
		// is given.
		if (SwingUtils.showYesNoCancelDialog(this,
				Messages.getPrimaryLogger().getMessage("dispSettingsFrame.resetDockingLayoutConfirm"),
				Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0) != 0)
			return;


		// Clear the stored panel layouts and suspend layout synchronization;
		// the new layout takes effect after a restart
		ArrayList<PanelData> lstData = ClientSettings.getInstance().getViewerScreenPanels();
		// Clears the stored layout of every viewer screen panel in the list that ClientSettings
		// returns. This acts on ClientSettings directly when the button is used, outside the
		// saveSettings flow of OK and Apply.
		for (int i = 0; i < lstData.size(); i++)
		{
			PanelData pdat = lstData.get(i);
			pdat.clearLayout();
		}

		// The patients and studies layout is cleared together with the screen panel layouts.
		PatientsStudiesLayout pdat2 = ClientSettings.getInstance().getPatientsStudiesPanelData();
		pdat2.clearData();

		// Suspends viewer synchronization so that the cleared layouts are kept rather than taking
		// new values while the application runs.
		ClientSettings.getInstance().setViewerSyncSuspended(true);

		// An information dialog tells the user that the reset needs a restart.
		SwingUtils.showInfoDialog(this,
				Messages.getPrimaryLogger().getMessage("dispSettingsFrame.resetDockingLayoutRestartNeeded"),
				Messages.getPrimaryLogger().getMessage("msg.dlg.generic.title"), JOptionPane.INFORMATION_MESSAGE);
	}

	/*
	 * Called when the user operates the thumbnails size slider; keeps the
	 * displayed value up to date while the slider moves.
	 */
	private void onThumbSizeChanged(ChangeEvent e)
	{
		// Shows the slider's current value, which is already clamped to 64 to 256, for example
		// "[128 px]".
		thumbSizeValueLabel.setText("[" + thumbSizeSlider.getValue() + " px]");
	}

	/**
	 * Each ButtonGroup lets only one of its buttons be selected, which the else-if chains in
	 * saveSettings rely on.
	 */
	private ButtonGroup guiFontGroup;
	private ButtonGroup iconsGroup;
	private ButtonGroup findWinGroup;
	private ButtonGroup repWinGroup;
	private ButtonGroup tabPlacementGroup;
	private JPanel guiPanel;
	private JLabel guiFontSizeLabel;
	private JRadioButton guiFontSmallRadio;
	private JRadioButton guiFontMediumRadio;
	private JRadioButton guiFontLargeRadio;
	private JLabel iconsSizeLabel;
	private JRadioButton iconsSmallRadio;
	private JRadioButton iconsMediumRadio;
	private JRadioButton iconsLargeRadio;
	private JRadioButton guiFontXSmallRadio;
	private JRadioButton iconsXSmallRadio;
	private JRadioButton guiFontXLargeRadio;
	private JRadioButton iconsXLargeRadio;
	private JLabel thumbSizeLabel;
	private JSlider thumbSizeSlider;
	private JCheckBox showOnThumbCheck;
	private JCheckBox showSelThumbCheck;
	private JCheckBox syncThumbSelCheck;
	private JLabel thumbSizeValueLabel;
	private JRadioButton guiFontXXLargeRadio;
	private JRadioButton iconsXXLargeRadio;
	private JPanel mainWinPanel;
	private JLabel maximizeMainWinLabel;
	/**
	 * Checkboxes 1 to 5 stand for zero-based device indices 0 to 4 in loadSettings,
	 * countSelectedScreens and buildScreenList.
	 */
	private JCheckBox screen1Check;
	private JCheckBox screen2Check;
	private JCheckBox screen3Check;
	private JCheckBox screen4Check;
	private JCheckBox screen5Check;
	private JideButton resetLayoutButton;
	private JPanel findWinPanel;
	private JLabel findWinLabel;
	private JRadioButton findInvokingRadio;
	private Box.Filler findWinFiller;
	private JRadioButton findScreenRadio;
	/**
	 * A raw JComboBox whose items are ScreenItem objects; saveSettings and loadSettings cast them
	 * back to ScreenItem.
	 */
	private JComboBox findScreenCombo;
	private JPanel repWinPanel;
	private JLabel repWinLabel;
	private JRadioButton repInvokingRadio;
	private Box.Filler repWinFiller;
	private JRadioButton repScreenRadio;
	private JComboBox repScreenCombo;
	private JPanel studyPanelsPanel;
	private JLabel tabPlacementLabel;
	private JideToggleButton topTabToggle;
	private JideToggleButton bottomTabToggle;
	private JideToggleButton leftTabToggle;
	private JideToggleButton rightTabToggle;
	private JPanel mprPanel;
	private JCheckBox show3dPlanesCheck;
	private JPanel dataFormatPanel;
	private JLabel dateFormatLabel;
	/**
	 * Holds message-bundle strings whose selected position, not their text, is what gets stored.
	 */
	private JComboBox<String> dateFormatCombo;
	private JLabel namesFormatLabel;
	private JComboBox<String> namesFormatCombo;
}
