/*
 * Lets the user keep an ordered list of print destinations inside a settings dialog, editing a
 * private copy and writing it back only on OK or Apply. markInitialized copies the shared printer
 * settings from ViewerSettings into printerModel, then builds the table and buttons on top of that
 * copy. Each button, or a double-click on a row, runs a handler that changes printerModel
 * directly. Add and modify go through a modal PrinterSettingsDialog that reopens until the name is
 * unique or the user cancels. isOkAllowed and isApplyAllowed copy the edited list back into the
 * shared settings.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class PrinterListPanel extends SettingsPanel
{
	/**
	 * Working copy of the shared printer list, and also the table's model. It stays null until
	 * markInitialized runs, and no change made here reaches ViewerSettings until saveModel copies
	 * it back.
	 */
	private PrinterTableModel printerModel = null;

	private JButton addButton;
	private JButton duplicateButton;
	private JButton modifyButton;
	private JButton moveDownButton;
	private JButton moveUpButton;
	private JPanel listPanel;
	private JScrollPane scrollPane;
	private JTable printerTable;
	private JButton removeAllButton;
	private JButton removeButton;

	public PrinterListPanel(ImageViewer viewer, SettingsDialog ctx)
	{
		super(viewer, ctx);
	}

	/**
	 * loadSelectedModel has to run before buildUi, because buildUi hands printerModel to the table
	 * and JTable rejects a null model. super.markInitialized comes last, once the panel holds both
	 * a model and its widgets.
	 */
	@Override
	public void markInitialized()
	{
		loadSelectedModel();

		buildUi();
		super.markInitialized();
	}

	@Override
	public boolean isApplyAllowed()
	{
		// The guard skips saving for a panel that was never initialized, whose printerModel is
		// still null, so the shared settings are left as they were. Apply is allowed even when the
		// save inside fails.
		if (initialized)
		{
			saveModel();
		}
		return true;
	}

	@Override
	public boolean isCancelAllowed()
	{
		return true;
	}

	@Override
	public boolean isOkAllowed()
	{
		// Same save as Apply; this panel never refuses OK.
		if (initialized)
		{
			saveModel();
		}

		return true;
	}

	private void loadSelectedModel()
	{
		// Works on a copy so that Cancel drops every edit made in the table simply because
		// saveModel is never called.
		printerModel = ViewerSettings.getInstance().getPrinterSettings().copy();
	}
	
	private void saveModel()
	{
		try
		{
			// Copies the working list into the existing shared settings object instead of
			// replacing it. Any exception is printed and swallowed, so OK and Apply still return
			// true.
			ViewerSettings.getInstance().getPrinterSettings().copyFrom(printerModel);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void buildUi()
	{
		listPanel = new JPanel();
		scrollPane = new JScrollPane();
		printerTable = new JTable();
		addButton = new JButton();
		modifyButton = new JButton();
		removeButton = new JButton();
		moveUpButton = new JButton();
		moveDownButton = new JButton();
		duplicateButton = new JButton();
		removeAllButton = new JButton();

		listPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("dicomPrinter.listGroupCaption")));
		printerTable.setModel(printerModel);
		printerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// mouseClicked fires for every click; onDoubleClick lets only a click count of two
		// through.
		printerTable.addMouseListener(new java.awt.event.MouseAdapter()
														{
															public void mouseClicked(MouseEvent evt)
															{
																onDoubleClick(evt);
															}
														});
		scrollPane.setViewportView(printerTable);
		
		SwingUtils.styleTable(printerTable);

		addButton.setText(Messages.getPrimaryLogger().getMessage("generic.add"));
		addButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon addIcon = SwingUtils.loadSvgIcon("Add.svg");
		addIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		addButton.setIcon(addIcon);
		addButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onAdd(evt);
															}
														});

		modifyButton.setText(Messages.getPrimaryLogger().getMessage("generic.modify"));
		modifyButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon modifyIcon = SwingUtils.loadSvgIcon("Edit.svg");
		modifyIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		modifyButton.setIcon(modifyIcon);
		modifyButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onModify(evt);
															}
														});

		removeButton.setText(Messages.getPrimaryLogger().getMessage("generic.remove"));
		removeButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon removeIcon = SwingUtils.loadSvgIcon("Remove.svg");
		removeIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeButton.setIcon(removeIcon);
		removeButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onRemove(evt);
															}
														});

		// The move buttons carry only a tooltip and an icon, no text, which keeps them narrow
		// beside the table.
		moveUpButton.setToolTipText(Messages.getPrimaryLogger().getMessage("generic.moveUp"));
		moveUpButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon moveUpIcon = SwingUtils.loadSvgIcon("Up.svg");
		moveUpIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveUpButton.setIcon(moveUpIcon);
		moveUpButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onMoveUp(evt);
															}
														});

		moveDownButton.setToolTipText(Messages.getPrimaryLogger().getMessage("generic.moveDown"));
		moveDownButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon moveDownIcon = SwingUtils.loadSvgIcon("Down.svg");
		moveDownIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveDownButton.setIcon(moveDownIcon);
		moveDownButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onMoveDown(evt);
															}
														});

		duplicateButton.setText(Messages.getPrimaryLogger().getMessage("generic.duplicate"));
		SVGIcon duplicateIcon = SwingUtils.loadSvgIcon("Duplicate.svg");
		duplicateIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		duplicateButton.setIcon(duplicateIcon);
		duplicateButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onDuplicate(evt);
															}
														});

		removeAllButton.setText(Messages.getPrimaryLogger().getMessage("generic.removeAll"));
		removeAllButton.setMargin(new Insets(2, 6, 2, 6));
		SVGIcon removeAllIcon = SwingUtils.loadSvgIcon("RemoveAll.svg");
		removeAllIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeAllButton.setIcon(removeAllIcon);
		removeAllButton.addActionListener(new java.awt.event.ActionListener()
														{
															public void actionPerformed(ActionEvent evt)
															{
																onRemoveAll(evt);
															}
														});
                
                // Horizontally, the table stretches with the up and down buttons on its right.
                // Below it sit a row of add, modify and duplicate over a row of remove and remove
                // all, and a trailing gap absorbs any extra width.
                GroupLayout listLayout = new GroupLayout(listPanel);
                listPanel.setLayout(listLayout);
                listLayout.setHorizontalGroup(
                        listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(listLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(listLayout.createSequentialGroup()
                                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(moveUpButton, GroupLayout.Alignment.TRAILING)
                                                                .addComponent(moveDownButton, GroupLayout.Alignment.TRAILING)))
                                                .addGroup(listLayout.createSequentialGroup()
                                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addGroup(listLayout.createSequentialGroup()
                                                                        .addComponent(removeButton)
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                        .addComponent(removeAllButton))
                                                                .addGroup(listLayout.createSequentialGroup()
                                                                        .addComponent(addButton)
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                        .addComponent(modifyButton)
                                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                        .addComponent(duplicateButton)))
                                                        .addGap(0, 0, Short.MAX_VALUE)))
                                        .addContainerGap())
                );
                // Gives the five text buttons one common width, the widest preferred width among
                // them, so the two button rows line up in columns.
                listLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});

                // Vertically, the scroll pane takes the extra height and the move buttons stack at
                // its top right. The two button rows sit below it, after a wider unrelated gap.
                listLayout.setVerticalGroup(
                        listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, listLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(listLayout.createSequentialGroup()
                                                        .addComponent(moveUpButton)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(moveDownButton)
                                                        .addGap(0, 0, Short.MAX_VALUE))
                                                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(addButton)
                                                .addComponent(modifyButton)
                                                .addComponent(duplicateButton))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(listLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(removeButton)
                                                .addComponent(removeAllButton))
                                        .addContainerGap())
                );
                // The same five buttons also share one height.
                listLayout.linkSize(SwingConstants.VERTICAL, new Component[] {addButton, duplicateButton, modifyButton, removeAllButton, removeButton});

                // The titled list panel fills this panel, inset by the default container gaps on
                // every side.
                GroupLayout groupLayout = new GroupLayout(this);
                setLayout(groupLayout);
                groupLayout.setHorizontalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(listPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                );
                groupLayout.setVerticalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(listPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addContainerGap())
                );
	}

	/**
	 * Only a double-click opens the editor for the selected row; a single click just lets the
	 * table select. onModify ignores its argument, so null is passed.
	 */
	private void onDoubleClick(MouseEvent ev)
	{
		if (ev.getClickCount() == 2)
		{
			onModify(null);
		}
	}
	
	private void onAdd(ActionEvent ev)
	{
		addPrinter();
	}

	private void onModify(ActionEvent ev)
	{
		modifyPrinter();
	}
	
	private void onRemove(ActionEvent ev)
	{
		removePrinter();
	}

	/**
	 * Swaps the selected printer with the one below it, and the selection follows so repeated
	 * presses keep moving the same entry. The last row cannot move down: with three printers, row
	 * 2 gives 2 >= 3 - 1 and the method returns.
	 */
	private void onMoveDown(ActionEvent ev)
	{
		int index = printerTable.getSelectedRow();
		
		if ((index == -1) || (index >= printerModel.getPrinterCount() - 1))
		{
			return;
		}
		
		// Both entries are read before either write, so the second setPrinter still has the
		// original neighbour to put back.
		PrinterSettings printer = printerModel.getPrinter(index);
		PrinterSettings nextPrinter = printerModel.getPrinter(index + 1);
		
		printerModel.setPrinter(printer, index + 1);
		printerModel.setPrinter(nextPrinter, index);
		
		printerTable.getSelectionModel().setSelectionInterval(index + 1, index + 1);
	}

	/**
	 * Mirror of onMoveDown. Row 0, or no selection, returns at once; row 2 swaps with row 1 and
	 * the selection moves to 1.
	 */
	private void onMoveUp(ActionEvent ev)
	{
		int index = printerTable.getSelectedRow();
		
		if ((index == -1) || (index <= 0))
		{
			return;
		}
		
		PrinterSettings printer = printerModel.getPrinter(index);
		PrinterSettings prevPrinter = printerModel.getPrinter(index - 1);
		
		printerModel.setPrinter(printer, index - 1);
		printerModel.setPrinter(prevPrinter, index);
		
		printerTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
	}

	private void onRemoveAll(ActionEvent ev)
	{
		removeAllPrinters();
	}
	
	private void onDuplicate(ActionEvent ev)
	{
		duplicatePrinter();
	}
	
	/**
	 * Proposes a name from the current count, for example "DICOM Printer 3" when two printers
	 * exist, and opens the editor on a fresh PrinterSettings. The dialog writes straight into
	 * tempPrinter on OK, so the clash test sees the edited name. On a clash the same dialog
	 * instance is shown again with what the user typed. The loop ends either by adding tempPrinter
	 * or by a cancel, which adds nothing. The proposed name is checked for uniqueness only after
	 * the user accepts.
	 */
	protected void addPrinter()
	{
		String printerName = "DICOM Printer " + (printerModel.getPrinterCount() + 1);
		PrinterSettings tempPrinter = new PrinterSettings();
		boolean done = false;

		tempPrinter.setName(printerName);

		PrinterSettingsDialog dlg = new PrinterSettingsDialog(viewer, tempPrinter, dialog, true);

		do
		{
			dlg.setVisible(true);

			if (dlg.getResult() == 0)
			{
				// A non-null findPrinter result is taken to mean the name is already in use.
				if (printerModel.findPrinter(tempPrinter.getName()) != null)
				{
					SwingUtils.showInfoDialog(this,
											Messages.getPrimaryLogger().getMessage("err.dlg.duplicatePrinterName.msg"),
											Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
											JOptionPane.ERROR_MESSAGE);
					done = false;
				}
				else
				{
					done = true;

					printerModel.addPrinter(tempPrinter);
				}
			}
		} while ((!done) && (dlg.getResult() == 0));
	}

	/**
	 * Edits a copy made by copySettings, so a cancelled dialog leaves the stored printer
	 * unchanged. Only an accepted, unique name is copied back into the original object. The clash
	 * test lets a printer keep its own name: renaming "A" to "A" passes, while renaming it to an
	 * existing "B" reopens the dialog.
	 */
	protected void modifyPrinter()
	{
		int row = printerTable.getSelectedRow();
		
		if (row == -1)
		{
			return;
		}
		
		PrinterSettings origPrinter = printerModel.getPrinter(row);
		
		if (origPrinter == null)
		{
			return;
		}

		PrinterSettings printer = origPrinter.copySettings();
		boolean done = false;
		String origName = printer.getName();
		PrinterSettingsDialog dlg = new PrinterSettingsDialog(viewer, printer, dialog, true);

		do
		{
			dlg.setVisible(true);

			if (dlg.getResult() == 0)
			{
				if ((printerModel.findPrinter(printer.getName()) != null) &&
					(!printer.getName().equals(origName)))
				{
					SwingUtils.showInfoDialog(this,
											Messages.getPrimaryLogger().getMessage("err.dlg.duplicatePrinterName.msg"),
											Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
											JOptionPane.ERROR_MESSAGE);
					done = false;
				}
				else
				{
					done = true;
					
					// copyFrom changes the stored object in place rather than going through
					// setPrinter, so the model is told separately through fireDevicesChanged.
					origPrinter.copyFrom(printer);
					printerModel.fireDevicesChanged();
				}
			}
		} while ((!done) && (dlg.getResult() == 0));
	}

	/**
	 * Does nothing when no row is selected. After removing row r the selection moves to r - 1, so
	 * removing row 3 selects row 2; removing row 0 sets no selection here.
	 */
	protected void removePrinter()
	{
		int row = printerTable.getSelectedRow();
		
		if (row != -1)
		{
			printerModel.removePrinter(row);
			
			if (row > 0)
			{
				printerTable.getSelectionModel().setSelectionInterval(row - 1, row - 1);
			}
		}
	}

	/**
	 * Clears the working list without asking. The shared settings keep the old list until OK or
	 * Apply.
	 */
	protected void removeAllPrinters()
	{
		printerModel.clear();
	}
	
	/**
	 * Adds a copy of the selected printer under a name not yet in use, without opening a dialog.
	 * Nothing happens when no row is selected.
	 */
	protected void duplicatePrinter()
	{
		int row = printerTable.getSelectedRow();
		
		if (row == -1)
		{
			return;
		}
		
		PrinterSettings origPrinter = printerModel.getPrinter(row);
		
		if (origPrinter == null)
		{
			return;
		}
		
		PrinterSettings copy = origPrinter.copySettings();
		String baseName = copy.getName();
		// For a printer named "Lab" the first try is "Lab - Copy". If that is taken, the loop
		// tries "Lab - Copy 2", then "Lab - Copy 3", and so on until findPrinter finds no match.
		// The counter starts at 2 so the unnumbered form counts as the first copy.
		String newName = baseName + " - Copy";
		int copyCounter = 2;

		while (printerModel.findPrinter(newName) != null)
		{
			newName = baseName + " - Copy " + (copyCounter++);
		}
		
		copy.setName(newName);
		printerModel.addPrinter(copy);
	}
}
