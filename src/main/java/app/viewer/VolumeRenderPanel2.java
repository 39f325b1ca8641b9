/*
 * Builds a Swing toolbar for a volume rendering viewer and keeps its controls in step with the
 * viewer's current preset and render settings. The constructor creates every widget and puts the
 * camera-wheel toggles and the rendering-property controls into two movable popups. It then copies
 * the view's state into the preset combo, shading box, jitter box and FPS slider, and only after
 * that registers as a view listener, so viewerChanged never runs against unbuilt widgets. Every
 * button except the window/level reset is driven by a named Action from the controller's model.
 * The other controls write straight into the view's state or annotations, then refresh the view or
 * reset its camera. When the code sets a control's value itself, it detaches that control's
 * listeners first and restores them afterwards, so syncing does not re-enter the handlers.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.display.ViewerListener;
import it.drarivo.imageviewer.display.ViewerPanel2;
import it.drarivo.imageviewer.display.VolumeRenderingPanel;
import it.drarivo.imageviewer.display.VolumeViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Toolbar panel for volume rendering: mouse-wheel camera modes, preset selection,
    rendering properties, crop box, snapshot and window/level reset. */
public class VolumeRenderPanel2 extends JPanel implements ViewerListener, MouseListener, WindowFocusListener
{

	/**
	 * Kept from the constructor argument; the panel itself works through controller, which is
	 * taken from this viewer's getRenderPanel.
	 */
	private VolumeRenderingPanel viewer;
	/**
	 * Source of both the view (state, annotations, refresh, camera) and the model's action
	 * registry that the buttons are bound to.
	 */
	private ViewerPanel2 controller;
	/**
	 * Holds assocPanel; it is created in createPopups after initComponents, so it is null until
	 * the constructor reaches that call.
	 */
	private JidePopup assocPopup;
	/**
	 * Holds renderPanel under the same construction order as assocPopup.
	 */
	private JidePopup renderPopup;
	private JideToggleButton azimuthToggle;
	private JideToggleButton elevateToggle;
	private JideToggleButton rollToggle;
	private JideButton assocPopupButton;
	private JPanel assocPanel;
	private JideToggleButton zoomToggle;
	private JideButton resetBottomButton;
	private JRadioButton cpuMapperRadio;
	private JideButton snapshotButton;
	private JideButton resetFrontButton;
	private JideButton fullScreenButton;
	private JRadioButton gpuMapperRadio;
	private JLabel fpsLabel;
	private JSlider fpsSlider;
	private JLabel fpsValueLabel;
	private JCheckBox jitteringCheck;
	private ButtonGroup cpuMapperGroup;
	private ButtonGroup assocGroup;
	private JideButton renderPropsButton;
	private JPanel renderPanel;
	private JideButton resetViewButton;
	private JideButton resetCropButton;
	private JideButton resetWindowLevelButton;
	private JCheckBox shadingCheck;
	private JideToggleButton cropBoxToggle;
	private JideButton resetSideButton;
	private JComboBox<VolumePreset> presetCombo;
	private JLabel presetLabel;

	/**
	 * Order matters: initComponents must create the widgets before createPopups wraps them and
	 * before the sync methods write into them. Listener registration comes last, so a view change
	 * cannot call syncPresetSelection while the combo or check boxes are still null.
	 */
	public VolumeRenderPanel2(VolumeRenderingPanel viewer)
	{
		this.viewer = viewer;
		this.controller = viewer.getRenderPanel();
		
        initComponents();

        createPopups();
        syncPresetSelection();
        syncRenderSettings();
        
        // register listeners
        this.controller.getView().addListener(this);
	}

    /**
     * Empty public hook; calling it has no effect.
     */
    public void onAttached()
    {
    }

	/**
	 * Refills the combo from VolumePreset.loadDefaults. The combo's action listeners are taken off
	 * for the duration, because removeAllItems and adding the first item into an empty combo
	 * change the selection, and that change would otherwise reach onPresetSelected.
	 */
	private void loadPresets()
	{
		ActionListener[] listeners = SwingUtils.removeActionListeners(presetCombo);
		presetCombo.removeAllItems();
		
        try 
        {
			// If loadDefaults or an iteration step throws, the trace is printed, any presets
			// already added stay in the combo, and execution falls through to the restore below,
			// so the listeners are put back either way.
			for(VolumePreset state: VolumePreset.loadDefaults())
				presetCombo.addItem(state);
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        
        SwingUtils.restoreActionListeners(presetCombo, listeners);
	}
	
	/**
	 * Must run after initComponents: it reparents assocPanel and renderPanel into the popups and
	 * anchors each popup to its toolbar button. Until then, toggleAssocPopup and toggleRenderPopup
	 * have no popup to act on.
	 */
	private void createPopups()
	{
		assocPopup = new JidePopup();
		assocPopup.setFocusable(true);
		assocPopup.setMovable(true);
		assocPopup.setOwner(assocPopupButton);
		assocPopup.setResizable(false);
		assocPopup.getContentPane().setLayout(new BorderLayout());
		assocPopup.getContentPane().add(assocPanel, BorderLayout.CENTER);
		
		
		renderPopup = new JidePopup();
		renderPopup.setFocusable(true);
		renderPopup.setMovable(true);
		renderPopup.setOwner(renderPropsButton);
		renderPopup.setResizable(false);
		renderPopup.getContentPane().setLayout(new BorderLayout());
		renderPopup.getContentPane().add(renderPanel, BorderLayout.CENTER);
	}

	/**
	 * Pushes the view's current preset into the combo and its shade flag into the shading box
	 * without firing either control's handler. For a non-editable combo, setSelectedItem picks the
	 * list entry that equals the state. An object not in the list leaves the selection unchanged,
	 * and null clears it.
	 */
	private void syncPresetSelection()
	{
		VolumePreset activeState = controller.getView().getViewState();
		
		ActionListener[] listeners = SwingUtils.removeActionListeners(presetCombo);
		if(activeState != null)
			presetCombo.setSelectedItem(activeState);
		else
			presetCombo.setSelectedItem(activeState);
		
		SwingUtils.restoreActionListeners(presetCombo, listeners);
		//restore shade flag
		ActionListener[] listeners2 = SwingUtils.removeActionListeners(shadingCheck);
		
		// Only a shade value of exactly 1 shows as checked. For example, shade 0 or 2 gives
		// unchecked. With no state at all, the box falls back to checked, which matches its
		// initial value in initComponents.
		if(activeState != null)
			shadingCheck.setSelected(activeState.getShade() == 1);
		else
			shadingCheck.setSelected(true);
		
		SwingUtils.restoreActionListeners(shadingCheck, listeners2);
	}

	/**
	 * Copies the annotations' jitter flag and sample distance into the render popup controls,
	 * again with their listeners detached so that onJitteringToggled and onFpsChanged do not run
	 * and reset the camera.
	 */
	private void syncRenderSettings()
	{
		RayCastSettings annotations = controller.getView().getAnnotations();

		ActionListener[] listeners = SwingUtils.removeActionListeners(jitteringCheck);
		jitteringCheck.setSelected(annotations.isJittering());
		SwingUtils.restoreActionListeners(jitteringCheck, listeners);
		
		ChangeListener[] listeners2 = SwingUtils.removeChangeListeners(fpsSlider);
		// The cast truncates, so a distance of 7.9 shows as 7. JSlider keeps its value inside its
		// 1..60 range, so an out-of-range value is pinned to the nearest end on the slider.
		fpsSlider.setValue((int)annotations.getSampleDistance());
		fpsValueLabel.setText((int)annotations.getSampleDistance() + " FPS");
		SwingUtils.restoreChangeListeners(fpsSlider, listeners2);
	}

	/**
	 * The mouse and window-focus callbacks from here to windowLostFocus have empty bodies; they
	 * fulfil the implemented interfaces and do nothing when called.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
	}

	/**
	 * Both arguments are ignored; the combo and shading box are refreshed from whatever state
	 * controller's view holds at the moment of the call.
	 */
	@Override
	public void viewerChanged(VolumeViewer viewer, VolumePreset what)
	{
		syncPresetSelection();
	}

	/**
	 * Creates and lays out every widget. Handlers are attached only after each control's initial
	 * value is set, so these defaults do not trigger onFpsChanged, onJitteringToggled and the rest
	 * during construction.
	 */
	private void initComponents() {
        assocGroup = new ButtonGroup();
        cpuMapperGroup = new ButtonGroup();
        assocPanel = new JPanel();
        zoomToggle = new JideToggleButton();
        azimuthToggle = new JideToggleButton();
        elevateToggle = new JideToggleButton();
        rollToggle = new JideToggleButton();
        renderPanel = new JPanel();
        jitteringCheck = new JCheckBox();
        fpsLabel = new JLabel();
        fpsSlider = new JSlider();
        fpsValueLabel = new JLabel();
        cpuMapperRadio = new JRadioButton();
        gpuMapperRadio = new JRadioButton();
        assocPopupButton = new JideButton();
        fullScreenButton = new JideButton();
        resetViewButton = new JideButton();
        resetFrontButton = new JideButton();
        resetSideButton = new JideButton();
        resetBottomButton = new JideButton();
        cropBoxToggle = new JideToggleButton();
        resetCropButton = new JideButton();
        snapshotButton = new JideButton();
        renderPropsButton = new JideButton();
        presetLabel = new JLabel();
        presetCombo = new JComboBox<>();
        shadingCheck = new JCheckBox();
        resetWindowLevelButton = new JideButton();

        // setAction lets the button take its text, icon and enabled state from the named Action
        // and invoke it on click. Putting all four camera toggles in assocGroup makes them
        // mutually exclusive, and zoom starts as the selected one.
        zoomToggle.setAction(controller.getModel().getActions().getAction("vol3DAssocZoomCamToMouseWheel"));
        assocGroup.add(zoomToggle);
        zoomToggle.setFocusPainted(false);
        zoomToggle.setSelected(true);

        azimuthToggle.setAction(controller.getModel().getActions().getAction("vol3DAssocAzimuthCamToMouseWheel"));
        assocGroup.add(azimuthToggle);
        azimuthToggle.setFocusPainted(false);

        elevateToggle.setAction(controller.getModel().getActions().getAction("vol3DAssocElevateCamToMouseWheel"));
        assocGroup.add(elevateToggle);
        elevateToggle.setFocusPainted(false);

        rollToggle.setAction(controller.getModel().getActions().getAction("vol3DAssocRollCamToMouseWheel"));
        assocGroup.add(rollToggle);
        rollToggle.setFocusPainted(false);

        GroupLayout assocPanelLayout = new GroupLayout(assocPanel);
        assocPanel.setLayout(assocPanelLayout);
        assocPanelLayout.setHorizontalGroup(
            assocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(assocPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(zoomToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(azimuthToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(elevateToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rollToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        assocPanelLayout.setVerticalGroup(
            assocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(assocPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(assocPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                	.addComponent(rollToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addComponent(elevateToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addComponent(azimuthToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(zoomToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                )
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Gives the four toggles one shared height in the popup row.
        assocPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {azimuthToggle, elevateToggle, rollToggle, zoomToggle});

        renderPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("volRend3D.rendProps")));

        jitteringCheck.setSelected(true);
        jitteringCheck.setText(Messages.getPrimaryLogger().getMessage("volRend3D.jittering"));
        jitteringCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onJitteringToggled(evt);
            }
        });

        fpsLabel.setText(Messages.getPrimaryLogger().getMessage("volRend3D.interactiveFps"));

        // The slider runs 1..60 and starts at 8. These values are applied before its change
        // listener is added, so they do not reach onFpsChanged.
        fpsSlider.setMajorTickSpacing(5);
        fpsSlider.setMaximum(60);
        fpsSlider.setMinimum(1);
        fpsSlider.setMinorTickSpacing(1);
        fpsSlider.setValue(8);
        fpsSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                onFpsChanged(evt);
            }
        });

        // Temporary text without the suffix; the constructor's later syncRenderSettings call
        // replaces it with the "<n> FPS" form.
        fpsValueLabel.setText("8");

        cpuMapperGroup.add(cpuMapperRadio);
        cpuMapperRadio.setText(Messages.getPrimaryLogger().getMessage("volRend3D.cpuMapper"));
        cpuMapperRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCpuMapperSelected(evt);
            }
        });

        cpuMapperGroup.add(gpuMapperRadio);
        // setSelected does not fire an ActionEvent, so this initial choice does not call
        // onGpuMapperSelected or stopAnimation; only a user click does.
        gpuMapperRadio.setSelected(true);
        gpuMapperRadio.setText(Messages.getPrimaryLogger().getMessage("volRend3D.gpuMapper"));
        gpuMapperRadio.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onGpuMapperSelected(evt);
            }
        });

        GroupLayout renderPanelLayout = new GroupLayout(renderPanel);
        renderPanel.setLayout(renderPanelLayout);
        renderPanelLayout.setHorizontalGroup(
            renderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(renderPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(renderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cpuMapperRadio)
                    .addComponent(jitteringCheck)
                    .addGroup(renderPanelLayout.createSequentialGroup()
                        .addComponent(fpsLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fpsValueLabel)
                    )
                    .addComponent(gpuMapperRadio)
                )
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        renderPanelLayout.setVerticalGroup(
            renderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(renderPanelLayout.createSequentialGroup()
                .addComponent(cpuMapperRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(gpuMapperRadio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jitteringCheck)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(renderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(fpsLabel)
                    .addComponent(fpsValueLabel)
                    .addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                ))
        );

        // Gives the FPS label, slider and value label one height so the row lines up.
        renderPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {fpsLabel, fpsSlider, fpsValueLabel});

        setBorder(BorderFactory.createEtchedBorder());

        assocPopupButton.setAction(controller.getModel().getActions().getAction("vol3DShowHideAssocToMouseWheelPanel"));
        assocPopupButton.setFocusPainted(false);

        fullScreenButton.setAction(controller.getModel().getActions().getAction("displayEnterFullScreen"));
        fullScreenButton.setFocusPainted(false);

        resetViewButton.setAction(controller.getModel().getActions().getAction("vol3DResetCamView"));
        resetViewButton.setFocusPainted(false);

        resetFrontButton.setAction(controller.getModel().getActions().getAction("vol3DResetToFrontView"));
        resetFrontButton.setFocusPainted(false);

        resetSideButton.setAction(controller.getModel().getActions().getAction("vol3DResetToSideView"));
        resetSideButton.setFocusPainted(false);

        resetBottomButton.setAction(controller.getModel().getActions().getAction("vol3DResetToBottomView"));
        resetBottomButton.setFocusPainted(false);

        cropBoxToggle.setAction(controller.getModel().getActions().getAction("vol3DToggleShowCropBox"));
        cropBoxToggle.setFocusPainted(false);

        resetCropButton.setAction(controller.getModel().getActions().getAction("vol3DResetCrop"));
        resetCropButton.setFocusPainted(false);

        snapshotButton.setAction(controller.getModel().getActions().getAction("vol3DCreateSCImageViewSS"));

        renderPropsButton.setAction(controller.getModel().getActions().getAction("vol3DShowHideRenderingPropsPanel"));
        renderPropsButton.setFocusPainted(false);

        presetLabel.setText(Messages.getPrimaryLogger().getMessage("volRend3D.preset"));

        // A heavyweight popup lets the preset list appear over heavyweight components, which a
        // lightweight popup would be drawn beneath.
        presetCombo.setLightWeightPopupEnabled(false);
        // Loaded before the combo's action listener is attached, so filling the list here cannot
        // call onPresetSelected.
        loadPresets();
        presetCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onPresetSelected(evt);
            }
        });

        shadingCheck.setSelected(true);
        shadingCheck.setText(Messages.getPrimaryLogger().getMessage("volRend3D.shading"));
        shadingCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onShadingToggled(evt);
            }
        });

        // This button is the one toolbar button not bound to an Action, so its tooltip, icon and
        // click handler are set up by hand here.
        resetWindowLevelButton.setToolTipText(Messages.getPrimaryLogger().getMessage("action.imageResetWindowLevel.shortDescr"));
        resetWindowLevelButton.setFocusPainted(false);

        SVGIcon icon = SwingUtils.loadSvgIcon("action.imageResetWindowLevel.svg");
        // The SVG icon is sized to a square of SwingUtils.getToolbarSize on each side, so it
        // matches the other toolbar buttons.
        icon.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        resetWindowLevelButton.setIcon(icon);
        resetWindowLevelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onResetWindowLevel(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Controls are grouped with 18-pixel gaps. The four view-reset buttons and the two crop
        // buttons sit flush, with zero gaps between them. The final gap (minimum 0, preferred 613,
        // maximum unbounded) absorbs any extra width, which keeps the controls packed to the left.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(assocPopupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(fullScreenButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(resetViewButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(resetFrontButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(resetSideButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(resetBottomButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cropBoxToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(resetCropButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(snapshotButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(renderPropsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(presetLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(presetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(shadingCheck)
                .addGap(18, 18, 18)
                .addComponent(resetWindowLevelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 613, Short.MAX_VALUE))
        );
        // Every control sits in one parallel group, so the toolbar is a single row. The reset-view
        // button prefers a height of 20; the linkSize call below then gives all listed components
        // the same height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(assocPopupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(resetFrontButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(resetSideButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(resetBottomButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(resetViewButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
            .addComponent(cropBoxToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(resetCropButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(renderPropsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(presetLabel)
                .addComponent(presetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(shadingCheck)
            )
            .addComponent(resetWindowLevelButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(snapshotButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(fullScreenButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {assocPopupButton, resetBottomButton, snapshotButton, resetFrontButton, fullScreenButton, renderPropsButton, resetViewButton, resetCropButton, resetWindowLevelButton, shadingCheck, cropBoxToggle, resetSideButton, presetCombo, presetLabel});
    }

    /**
     * Runs on user selection (and on any selection change made while listeners are attached). A
     * null selection, as with an empty combo, does nothing.
     */
    private void onPresetSelected(ActionEvent evt) {
		VolumePreset state = (VolumePreset)presetCombo.getSelectedItem();
		if(state != null)
		{
			// The preset is re-read from its source before use. If the reload throws, the trace is
			// printed and the preset is still applied with whatever data it then holds.
			try {
				state.reload();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Records the preset's file name in the shared settings before the view switches. The
			// follow-up syncPresetSelection then updates the shading box from the new state's
			// shade value.
			ViewerSettings.getInstance().setSelVolRendPresetFilename(state.getFileName());
			controller.getView().setViewState(state);
			syncPresetSelection();
		}
	}

    /**
     * Resets the window on the view's current state object in place, then refreshes the view so
     * the change is drawn.
     */
    private void onResetWindowLevel(ActionEvent evt) {
    	controller.getView().getViewState().resetWindow();
    	controller.getView().refresh();
    }

    private void onShadingToggled(ActionEvent evt) {
    	// The checkbox maps to shade 1 when checked and 0 when unchecked, the same mapping
    	// syncPresetSelection reads. The view is refreshed to redraw.
    	controller.getView().getViewState().setShade(shadingCheck.isSelected() ? 1 : 0);
    	controller.getView().refresh();
    }

    /**
     * Writes the flag into the view's annotations and then calls resetCamera, rather than refresh
     * as the shading and window/level handlers do.
     */
    private void onJitteringToggled(ActionEvent evt)
    {
    	controller.getView().getAnnotations().setJittering(jitteringCheck.isSelected());
    	controller.getView().resetCamera();
    }

    /**
     * The label shows the slider value with an " FPS" suffix, in the same format
     * syncRenderSettings uses. The value is also passed to setSampleDistance, which holds the
     * interactive frame rate (applied as the interactor's update rate), and the camera is
     * reset on every change event, including the events fired while dragging.
     */
    private void onFpsChanged(ChangeEvent evt) {
        fpsValueLabel.setText(fpsSlider.getValue() + " FPS");
    	controller.getView().getAnnotations().setSampleDistance(fpsSlider.getValue());
    	controller.getView().resetCamera();
    }

    /**
     * Fires on each user click of the radio, including a click on the radio that is already
     * selected, so startAnimation can be called again while already chosen.
     */
    private void onCpuMapperSelected(ActionEvent evt) {
    	controller.getView().startAnimation();
    }

    /**
     * Same firing rule as the CPU radio, calling stopAnimation instead.
     */
    private void onGpuMapperSelected(ActionEvent evt) {
    	controller.getView().stopAnimation();
    }

    /**
     * Hides the popup if it is showing, otherwise shows it anchored to assocPopupButton. Requires
     * createPopups to have run, which the constructor guarantees.
     */
    public void toggleAssocPopup()
    {
    	if(assocPopup.isPopupVisible())
    	{
    		assocPopup.hidePopup();
    	}
    	else
    	{
    		Point location = assocPopupButton.getLocation();
    		SwingUtilities.convertPointToScreen(location, assocPopupButton.getParent());
    		assocPopup.showPopup(assocPopupButton);
    	}
    }
    
    /**
     * Same toggle logic as toggleAssocPopup, applied to the rendering-properties popup and its
     * button.
     */
    public void toggleRenderPopup()
    {
    	if(renderPopup.isPopupVisible())
    	{
    		renderPopup.hidePopup();
    	}
    	else
    	{
    		Point location = renderPropsButton.getLocation();
    		SwingUtilities.convertPointToScreen(location, renderPropsButton.getParent());
    		renderPopup.showPopup(renderPropsButton);
    	}
    }

}
