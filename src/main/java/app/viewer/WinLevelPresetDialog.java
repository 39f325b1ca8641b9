/*
 * Modal dialog that creates or edits a window/level preset: a description, a modality or any
 * modality, window width and centre, and an optional keyboard shortcut. The constructor loads the
 * import icon, builds the form, then copies the given preset into it. OK validates the numbers and
 * the description, writes the values into the preset or creates a new one when none was given,
 * sets result to 0 and disposes; Cancel only sets 1 and disposes. Two import buttons fill the
 * modality or the width and centre from the image shown in the currently selected display panel.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class WinLevelPresetDialog extends JDialog
{
	private ImageViewer viewer = null;
	private ViewerFrame displayData = null;
	// 0 = confirmed, 1 = cancelled
	private int result = 1;
	/**
	 * When null, a new preset is created on OK; otherwise the given object is changed in place,
	 * and only after every check passes.
	 */
	private WindowLevelPreset preset = null;
	/**
	 * Filled by validateInput as a side effect and read by onOk, so onOk must validate before
	 * using them.
	 */
	private int winWidth = 0;
	private int winCenter = 0;
	/**
	 * Last key combination captured in the shortcut field; null means no shortcut and is what
	 * Clear stores.
	 */
	private KeyStroke shortcut = null;
	
	/**
	 * Shared by both import buttons and sized to the standard button size from SwingUtils.
	 */
	private SVGIcon importIcon;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton clearButton;
	private javax.swing.JLabel descrLabel;
	private javax.swing.JTextField descrField;
	private com.jidesoft.swing.JideButton importModalityButton;
	private com.jidesoft.swing.JideButton importWinLevelButton;
	private javax.swing.JLabel shortcutLabel;
	private javax.swing.JTextField shortcutField;
	private javax.swing.JComboBox modalityCombo;
	private javax.swing.JLabel modalityLabel;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel winCenterLabel;
	private javax.swing.JTextField winCenterField;
	private javax.swing.JPanel fieldsPanel;
	private javax.swing.JLabel winWidthLabel;
	private javax.swing.JTextField winWidthField;

	/**
	 * The icon must exist before initComponents puts it on the import buttons, and fillFromPreset
	 * must follow initComponents because it relies on the modality list populated there. Making OK
	 * the default button lets Enter confirm the dialog.
	 */
	public WinLevelPresetDialog(ImageViewer viewer, ViewerFrame displayData, java.awt.Dialog parent, WindowLevelPreset preset)
	{
		super(parent, true);

		this.viewer = viewer;
		this.displayData = displayData;
		this.preset = preset;
		
		loadIcon();
		
		initComponents();
		
		fillFromPreset();
		
		this.okButton.setDefaultCapable(true);
		this.getRootPane().setDefaultButton(this.okButton);
		
		SwingUtils.centerDialog(this);
	}

	/**
	 * Same sequence as the Dialog-owner constructor, for a Frame owner.
	 */
	public WinLevelPresetDialog(ImageViewer viewer, ViewerFrame displayData, java.awt.Frame parent, WindowLevelPreset preset)
	{
		super(parent, true);

		this.viewer = viewer;
		this.displayData = displayData;
		this.preset = preset;
		
		loadIcon();
		
		initComponents();
		
		fillFromPreset();
		
		this.okButton.setDefaultCapable(true);
		this.getRootPane().setDefaultButton(this.okButton);
		
		SwingUtils.centerDialog(this);
	}
	
	/**
	 * 0 only after OK succeeds; Cancel or closing the window leaves the initial 1.
	 */
	public int getResult()
	{
		return(result);
	}
	
	private void loadIcon()
	{
		importIcon = SwingUtils.loadSvgIcon("ImportImage.svg");
		importIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}

	/**
	 * Item 0 is the localized any-modality label, so index 0 marks an empty modality in
	 * fillFromPreset and onOk. Each call appends the whole list again; in the code shown it is
	 * called once, from initComponents.
	 */
	public void populateModalities()
	{
		this.modalityCombo.setFont(SwingUtils.defaultFont);
		
		this.modalityCombo.addItem(Messages.getPrimaryLogger().getString("winLevelPresetFrame.anyModalityLabel"));
		for (Object modality : DicomDictionary.getTagList())
			this.modalityCombo.addItem(modality);
	}
	
	public void fillFromPreset()
	{
		if (preset != null)
		{
			// An empty modality means any modality, shown as item 0. A non-empty value missing
			// from the list leaves the selection unchanged, since a non-editable JComboBox ignores
			// setSelectedItem for unknown items.
			if (preset.getModality().length() == 0)
			{
				this.modalityCombo.setSelectedIndex(0);
			}
			else
			{
				this.modalityCombo.setSelectedItem(preset.getModality());
			}
			this.descrField.setText(preset.getDescription());
			this.winWidthField.setText("" + preset.getWindowWidth());
			this.winCenterField.setText("" + preset.getWindowCenter());
			// The existing shortcut is kept in the field so OK stores it back even if the user
			// never touches the shortcut field.
			this.shortcut = preset.getKeyStroke();
			this.shortcutField.setText(SwingUtils.keyStrokeToText(this.shortcut));
		}
	}
	
	/**
	 * Parses the trimmed width and centre, then requires 1 <= width <= 65536 and -32768 <= centre
	 * <= 65535. For example a width of " 300 " with a centre of "-40" passes, while a width of 0
	 * or an empty text fails. A non-number throws from parseInt and is caught; if the width parses
	 * but the centre does not, winWidth already holds the new value. With reportErrors false the
	 * check reports nothing.
	 */
	public boolean validateInput(boolean reportErrors)
	{
		String txt = this.winWidthField.getText().trim();
		String txt2 = this.winCenterField.getText().trim();
		
		// Check that fields are numbers
		try
		{
			winWidth = Integer.parseInt(txt);
			winCenter = Integer.parseInt(txt2);
		}
		catch (Exception ex)
		{
			if (reportErrors)
			{
				SwingUtils.showInfoDialog(this,
					Messages.getPrimaryLogger().getString("winLevelPresetFrame.invalidWinWidthCenterError.msg"),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
					JOptionPane.ERROR_MESSAGE);
			}
			return(false);
		}
		
		if (winWidth <= 0 || winWidth > 65536 || winCenter < -32768 || winCenter > 65535)
		{
			if (reportErrors)
			{
				SwingUtils.showInfoDialog(this,
					Messages.getPrimaryLogger().getString("winLevelPresetFrame.invalidWinWidthCenterError.msg"),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
					JOptionPane.ERROR_MESSAGE);
			}
			return(false);
		}
		
		return(true);
	}

    /**
     * Builds the fields with defaults 256 and 128, wires the buttons and the shortcut key
     * listener, lays out the form with GroupLayout and packs. DOCUMENT_MODAL replaces the modality
     * set by the constructor's true flag, so only windows of the same document are blocked.
     */
    private void initComponents()
	{
		this.okButton = new javax.swing.JButton();
        this.cancelButton = new javax.swing.JButton();
		this.fieldsPanel = new javax.swing.JPanel();
		this.descrLabel = new javax.swing.JLabel();
		this.descrField = new javax.swing.JTextField();
		this.modalityLabel = new javax.swing.JLabel();
		this.modalityCombo = new javax.swing.JComboBox();
		this.winWidthLabel = new javax.swing.JLabel();
		this.winWidthField = new javax.swing.JTextField();
		this.winCenterLabel = new javax.swing.JLabel();
		this.winCenterField = new javax.swing.JTextField();
		this.shortcutLabel = new javax.swing.JLabel();
		this.shortcutField = new javax.swing.JTextField();
        this.clearButton = new javax.swing.JButton();
        this.importModalityButton = new com.jidesoft.swing.JideButton();
        this.importWinLevelButton = new com.jidesoft.swing.JideButton();

        // Closing with the window control disposes without touching result, so the caller sees it
        // as cancelled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getString("winLevelPresetFrame.frameTitle"));
		setModalityType(java.awt.Dialog.ModalityType.DOCUMENT_MODAL);

        okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
        okButton.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(java.awt.event.ActionEvent evt)
			{
                onOk(evt);
            }
        });

        cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(java.awt.event.ActionEvent evt)
			{
                onCancel(evt);
            }
        });
		
		fieldsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("winLevelPresetFrame.frameTitle")));

		descrLabel.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.presetDescrLabel"));
		modalityLabel.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.modalityLabel"));
		winWidthLabel.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.winWidthLabel"));
		winWidthField.setText("256");
		winCenterLabel.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.winCenterLabel"));
		winCenterField.setText("128");
		shortcutLabel.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.keyboardShortcut"));
		
		// Pressed keys become the shortcut; released and typed events are consumed so the typed
		// character is not inserted, leaving the text set by onShortcutKeyPressed.
		shortcutField.addKeyListener(new KeyAdapter()
		{
			@Override public void keyPressed(KeyEvent e)
			{
				onShortcutKeyPressed(e);
			}
			@Override public void keyReleased(KeyEvent e)
			{
				onShortcutKeyReleased(e);
			}
			@Override public void keyTyped(KeyEvent e)
			{
				onShortcutKeyTyped(e);
			}
		});
		
		clearButton.setText(Messages.getPrimaryLogger().getString("winLevelPresetFrame.clearShortcut"));
		clearButton.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(java.awt.event.ActionEvent evt)
			{
                onClearShortcut(evt);
            }
        });

		importModalityButton.setIcon(importIcon);
        importModalityButton.setToolTipText(Messages.getPrimaryLogger().getString("hangingProtocolFrame.importFromImage"));
		importModalityButton.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(java.awt.event.ActionEvent evt)
			{
                onImportModality(evt);
            }
        });

		importWinLevelButton.setIcon(importIcon);
        importWinLevelButton.setToolTipText(Messages.getPrimaryLogger().getString("hangingProtocolFrame.importFromImage"));
		importWinLevelButton.addActionListener(new java.awt.event.ActionListener()
		{
            public void actionPerformed(java.awt.event.ActionEvent evt)
			{
                onImportWinLevel(evt);
            }
        });

        GroupLayout layout2 = new GroupLayout(fieldsPanel);
        fieldsPanel.setLayout(layout2);
        layout2.setHorizontalGroup(
            layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout2.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(descrLabel)
                    .addComponent(modalityLabel)
                    .addComponent(winWidthLabel)
					.addComponent(winCenterLabel)
                    .addComponent(shortcutLabel))
                .addGap(18, 18, 18)
                .addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(descrField, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)
                    .addGroup(layout2.createSequentialGroup()
						.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(layout2.createSequentialGroup()
								.addComponent(modalityCombo, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importModalityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(layout2.createSequentialGroup()
								.addComponent(shortcutField, GroupLayout.PREFERRED_SIZE, 129, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(clearButton))
							.addGroup(layout2.createSequentialGroup()
								.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(winCenterField)
									.addComponent(winWidthField))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importWinLevelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap()));
        // Labels share one width and the four inputs another, so both columns line up whatever the
        // text lengths.
        layout2.linkSize(SwingConstants.HORIZONTAL, new Component[] {descrLabel, shortcutLabel, modalityLabel, winCenterLabel, winWidthLabel });
        layout2.linkSize(SwingConstants.HORIZONTAL, new Component[] {shortcutField, modalityCombo, winCenterField, winWidthField });
        layout2.setVerticalGroup(
            layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout2.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(descrLabel)
					.addComponent(descrField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(modalityLabel)
						.addComponent(modalityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(importModalityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING, false)
					.addGroup(layout2.createSequentialGroup()
						.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(winWidthLabel)
							.addComponent(winWidthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(winCenterLabel)
							.addComponent(winCenterField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addComponent(importWinLevelButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(shortcutLabel)
                    .addComponent(shortcutField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(clearButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // The modality label, combo and import button get one height so the icon button lines up
        // with the combo row.
        layout2.linkSize(SwingConstants.VERTICAL, new Component[] {importModalityButton, modalityCombo, modalityLabel });

		populateModalities();

		GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(fieldsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {cancelButton, okButton});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
				.addComponent(fieldsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap()
            )
        );

        pack();
	}

	/**
	 * Sets the cancelled code and closes; the preset object is left untouched.
	 */
	private void onCancel(java.awt.event.ActionEvent evt)
	{
		this.result = 1;
		
		dispose();
	}

	/**
	 * The number checks run first and fill winWidth and winCenter; then the trimmed description
	 * must be non-empty, otherwise the dialog stays open. A missing preset is created here with
	 * the validated values, and the setters below then apply every field in both cases, so an
	 * existing preset is only changed once all checks have passed.
	 */
	private void onOk(java.awt.event.ActionEvent evt)
	{
		if (validateInput(true) == false)
		{
			return;
		}
		
		String txt = this.descrField.getText().trim();
		
		if (preset != null)
		{
			if (txt.length() == 0)
			{
				SwingUtils.showInfoDialog(this,
					Messages.getPrimaryLogger().getString("winLevelPresetFrame.invalidPresetDescrError.msg"),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else
		{
			if (txt.length() == 0)
			{
				SwingUtils.showInfoDialog(this,
					Messages.getPrimaryLogger().getString("winLevelPresetFrame.invalidPresetDescrError.msg"),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			preset = new WindowLevelPreset(txt, winWidth, winCenter);
		}
		
		preset.setDescription(txt);
		
		// Index 0 is the any-modality entry and is stored as an empty string, matching how
		// fillFromPreset reads it back.
		if (this.modalityCombo.getSelectedIndex() == 0)
		{
			preset.setModality("");
		}
		else
		{
			preset.setModality((String)this.modalityCombo.getSelectedItem());
		}
		preset.setWindowWidth(winWidth);
		preset.setWindowCenter(winCenter);
		preset.setKeyStroke(shortcut);
		
		this.result = 0;
		
		dispose();
	}
	
	/**
	 * Every key press replaces the stored shortcut with the keystroke built from that event and
	 * shows its text form, so the last press wins.
	 */
	private void onShortcutKeyPressed(KeyEvent e)
	{
		this.shortcut = SwingUtils.toKeyStroke(e);
		String txt = SwingUtils.keyStrokeToText(this.shortcut);
		this.shortcutField.setText(txt);
	}
	
	private void onShortcutKeyReleased(KeyEvent e)
	{
		e.consume();
	}
	
	private void onShortcutKeyTyped(KeyEvent e)
	{
		e.consume();
	}
	
	/**
	 * Clears both the stored shortcut and its text, so OK saves the preset with no key stroke.
	 */
	private void onClearShortcut(java.awt.event.ActionEvent evt)
	{
		shortcut = null;
		this.shortcutField.setText("");
	}
	
	private void onImportModality(java.awt.event.ActionEvent evt)
	{
		importModality();
	}
	
	/**
	 * Takes the cached modality from the dataset of the image shown in the selected display panel.
	 * A missing panel, image or dataset, or an empty modality, leaves the combo as it is, and a
	 * value not among the items is ignored by the non-editable combo.
	 */
	public void importModality()
	{
		ImageDisplayPanel idp = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (idp == null)
		{
			return;
		}
		
		DicomImage image = idp.getDisplayedImage();
		if (image != null)
		{
			DicomObject ds = image.getDataset();
			if (ds != null)
			{
				String txt = ds.getModalityCached();
				if ((txt != null) && (txt.isEmpty() == false))
				{
					this.modalityCombo.setSelectedItem(txt);
				}
			}
		}
	}
	
	private void onImportWinLevel(java.awt.event.ActionEvent evt)
	{
		importWinLevel();
	}
	
	/**
	 * Reads the displayed image's window width and level; when the width is 0 it takes the values
	 * from getDisplayWidth and getDisplayHeight instead.
	 */
	public void importWinLevel()
	{
		ImageDisplayPanel idp = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		if (idp == null)
		{
			return;
		}
		
		DicomImage image = idp.getDisplayedImage();
		if (image != null)
		{
			int w, c;

			if (image.getWindowWidth() != 0)
			{
				w = image.getWindowWidth();
				c = image.getWindowLevel();
			}
			else
			{
				w = image.getDisplayWidth();
				c = image.getDisplayHeight();
			}
			
			// Example for the branch without LUT data: w = 400, c = 1040, scale 2 and offset 1000
			// give width 200 and centre 20. Both results are rounded with Math.round and written
			// without a range check; validateInput checks them only when OK is pressed.
			double width, center;

			if (image.getLutData() != null)
			{
				// Rescale calibration present: values are taken as they are
				width = w;
				center = c;
			}
			else
			{
				// No rescale calibration
				width = w / image.getWindowScale();
				center = (c - image.getWindowOffset()) / image.getWindowScale();
			}

			winWidthField.setText("" + (int)(Math.round(width)));
			winCenterField.setText("" + (int)(Math.round(center)));
		}
	}
}
