/*
 * Shows a modal, non-resizable dialog that lists disc burners from a supplied Vector and, on OK,
 * starts a burn for the chosen one on a background thread. The constructor stores its arguments,
 * then calls initComponents, which builds the layout and calls populateBurners before pack. The
 * combo preselects the burner whose id matches the saved serverBurningDeviceId, and OK writes the
 * chosen id back to the same setting, so the next dialog opens on the same device. Both buttons
 * end by disposing the dialog.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Modal dialog for the selection of a disc burner
 * before submitting the server-side burn request.
 */
public class BurnerSelectionDialog
extends javax.swing.JDialog
implements java.awt.event.ActionListener
{
	private ImageViewer viewer= null;
	private ViewerFrame viewerFrame= null;
	/**
	 * Each element is cast to DiscBurner in populateBurners, so any other element type throws
	 * ClassCastException while the dialog is being built.
	 */
	private Vector burners = null;
	/**
	 * Handed to the loader's setQueryCancelled just before the burn thread starts.
	 */
	private boolean forceBurn = false;

    /**
     * Default constructor.
     * It needs the current viewer frame and the list of disc burners.
     * @param v ImageViewer
     * @param f ViewerFrame
     * @param burnersList Vector
     * @param force boolean
     */
    public BurnerSelectionDialog(ImageViewer v, ViewerFrame f, Vector burnersList, boolean force)
    {
        // The dialog is owned by the frame's window and is modal, so showing it blocks input to
        // that window until dispose is called.
        super(f.getWindow(), true);
        
        this.viewer= v;
        this.viewerFrame = f;
        this.burners = burnersList;
        this.forceBurn = force;

        //Initialize components
        initComponents();

        // This runs after initComponents because okButton only exists once that method has run;
        // being the default button lets Enter trigger OK.
        okButton.setDefaultCapable(true);
    	getRootPane().setDefaultButton(okButton);
        
        // Centering comes after the pack call inside initComponents, so the dialog's final size is
        // used.
        SwingUtils.centerDialog(this);
    }

    /**
     * Populates the burners combo box.
     */
    private void populateBurners()
    {
    	// Only the first burner whose id equals the saved id is selected; later entries with the
    	// same id are still added but not selected.
    	boolean selected = false;
        for(int i = 0; i < burners.size(); i++)
        {
            DiscBurner burn = (DiscBurner)burners.elementAt(i);
            burnerCombo.addItem(burn);
            // An empty saved id skips matching altogether, which leaves the fallback below to
            // choose.
            if((ViewerSettings.getInstance().serverBurningDeviceId.length()>0) && 
            		ViewerSettings.getInstance().serverBurningDeviceId.equals(burn.getBurnerId()) &&
            		!selected)
            {
            	burnerCombo.setSelectedIndex(i);
            	selected = true;
            }
        }
        
        // Example: with three burners and none matching the saved id, index 0 is selected; with an
        // empty list nothing is selected, and getSelectedItem returns null in onOkClicked.
        if(!selected && (burners.size() > 0)) 
        	burnerCombo.setSelectedIndex(0);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        label = new javax.swing.JLabel();
        burnerCombo = new javax.swing.JComboBox();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppState.getInstance().current.getString("serverBurnerSelFrame.frameTitle"));
        setResizable(false);
        label.setText(AppState.getInstance().current.getString("serverBurnerSelFrame.burnersListLabel"));

        okButton.setText(AppState.getInstance().current.getString("serverBurnerSelFrame.okCaption"));
        okButton.addActionListener(this);

        cancelButton.setText(AppState.getInstance().current.getString("frame.generic.cancelCaption"));
        cancelButton.addActionListener(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(burnerCombo, 0, 380, Short.MAX_VALUE)
                    .addComponent(label)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );

        // Linking the sizes gives both buttons the width of the wider one.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(label)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(burnerCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {cancelButton, okButton});

        // The combo is filled before pack so that the packed width accounts for the burner
        // entries.
        populateBurners();

        pack();
    }

    /**
     * ActionListener implementation.
     * @param e ActionEvent
     */
    @Override // java.awt.event.ActionListener
    public void actionPerformed(ActionEvent e)
    {
    	//--OK--------------------------------------------
        if(e.getSource() == okButton)
        {
            onOkClicked(e);
        }
        //--CANCEL----------------------------------------
        else if(e.getSource() == cancelButton)
        {
            onCancelClicked(e);
        }
    }

    /**
     * Begins server-side burning.
     * @param e ActionEvent
     */
    private void onOkClicked(ActionEvent e)
    {
        final DiscBurner burn = (DiscBurner)burnerCombo.getSelectedItem();
        // A null selection (an empty list) skips the burn, and the dialog just closes.
        if(burn != null)
        {
            // The id is saved before the burn starts so that the next dialog preselects this
            // burner.
            ViewerSettings.getInstance().serverBurningDeviceId = burn.getBurnerId();  
            // The action notification is sent only when Settings.dateFormat is non-empty, and it
            // runs independently of the burn thread.
            if(Settings.getInstance().dateFormat.length()>0)
            {
				ClientActionNotifier ma= new ClientActionNotifier(viewer, viewerFrame);
				ma.setFromVector(AppState.getInstance().getLoader(), "BurnServerSide");
				ma.start();
            }
            // The force flag goes to the shared loader before BurnSubmitter is built with that
            // same loader.
            AppState.getInstance().getLoader().setQueryCancelled(forceBurn);
            BurnSubmitter sub = new BurnSubmitter(viewer, viewerFrame, AppState.getInstance().getLoader(), burn.getBurnerId());
            // The submission runs on a new thread, so dispose below returns straight to the event
            // thread without waiting for the burn.
            Thread th = new Thread(sub);
            th.setPriority(Thread.NORM_PRIORITY);
            th.start();
        }
        dispose();
    }

    /**
     * Cancels this dialog and immediately closes it.
     * @param e ActionEvent
     */
    private void onCancelClicked(ActionEvent e)
    {
        dispose();
    }

    private javax.swing.JComboBox burnerCombo;
    private javax.swing.JLabel label;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton okButton;
}
