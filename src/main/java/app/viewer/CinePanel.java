/*
 * A Swing panel of cine playback controls: a frame-rate slider with its label, a whole-study
 * checkbox, an apply button and three mutually exclusive loop-mode toggle buttons, most of them
 * driven by named actions from the viewer's action manager. The constructor builds the components
 * and then registers the panel as a listener on the movie player of the study panel selected at
 * that moment; detachListener later unregisters from that same player. Moving the slider pushes
 * its value into one or all movie players through applyFps. Frame-index events and refresh() pull
 * the selected player's rate back into the slider through syncFromMovie, which mutes the slider's
 * listeners so that this pull is not pushed back out.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.MoviePlayer;
import it.drarivo.imageviewer.display.MovieListener;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CinePanel extends JPanel implements MovieListener
{
	// variables
	private MultiImagePanel movie;

	// Variables declaration
	private JideButton applyFpsButton;
	private JLabel fpsLabel;
	private JSlider fpsSlider;
	private ButtonGroup loopModeGroup;
	private JideToggleButton loopButton;
	private JideToggleButton playOnceButton;
	private JideToggleButton sweepButton;
	private JCheckBox wholeStudyCheckBox;
	// End of variables declaration

	// methods
	public CinePanel()
	{
		// Components must exist first, because frame events reach syncFromMovie, which
		// dereferences fpsSlider and fpsLabel.
		initComponents();
		attachListener();
	}

	private void attachListener()
	{
		movie = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();

		if (movie != null)
		{
			movie.getMovie().addListener(this);
		}
	}

	public void detachListener()
	{
		if (movie != null)
		{
			movie.getMovie().removeListener(this);
		}
	}

	public void refresh()
	{
		syncFromMovie();
	}

	/**
	 * Reads the rate from the study panel selected now, not from the stored movie field, so after
	 * a selection change it follows the new panel.
	 */
	private void syncFromMovie()
	{
		MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();

		if (multiPanel != null)
		{
			int fps = multiPanel.getMovie().getFrameRate();

			// The slider's listeners are removed around setValue so onFpsChanged does not run;
			// otherwise applyFps would write the same rate back into one or every player. The
			// tooltip is then set by hand because that listener normally sets it. Example: player
			// at 25 fps and slider at 1 gives a silent set to 25 and "25 fps" in the tooltip and
			// label.
			if (fps != fpsSlider.getValue())
			{
				// update slider without triggering slider state changed
				ChangeListener[] changeListeners = SwingUtils.removeChangeListeners(fpsSlider);

				// Values outside the slider's 1–200 range are clamped by JSlider, so the slider
				// can differ from the label, which shows the raw rate.
				fpsSlider.setValue(fps);
				SwingUtils.restoreChangeListeners(fpsSlider, changeListeners);

				// manual trigger of tooltip text and label text update
				fpsSlider.setToolTipText("" + fps + " fps");
			}

			// always update the fps label
			fpsLabel.setText("" + fps + " fps");
		}
	}

	// creates the components and the layout
	private void initComponents()
	{
		loopModeGroup = new ButtonGroup();
		wholeStudyCheckBox = new JCheckBox();
		fpsSlider = new JSlider();
		fpsLabel = new JLabel();
		applyFpsButton = new JideButton();
		playOnceButton = new JideToggleButton();
		loopButton = new JideToggleButton();
		sweepButton = new JideToggleButton();

		wholeStudyCheckBox.setAction(ImageViewer.getInstance().getActionManager().getAction("cinePlayWholeStudyToggle"));

		fpsSlider.setMajorTickSpacing(5);
		fpsSlider.setMaximum(200);
		fpsSlider.setMinimum(1);
		fpsSlider.setMinorTickSpacing(5);
		fpsSlider.setPaintTicks(true);
		fpsSlider.setValue(1);
		// The listener is added after setValue(1), so building the slider pushes no rate to any
		// player. From here every value change, including each step of a drag, goes to
		// onFpsChanged.
		fpsSlider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent evt)
			{
				onFpsChanged(evt);
			}
		});

		// Starts as "0 fps" while the slider holds 1; the first syncFromMovie with a selected
		// panel replaces it.
		fpsLabel.setText("0 fps");

		applyFpsButton.setAction(ImageViewer.getInstance().getActionManager().getAction("cineApplyDefaultFPS"));
		applyFpsButton.setFocusPainted(false);

		// The action must supply an SVGIcon, since the icon is cast to that type and given a
		// square preferred size of the large button size.
		playOnceButton.setAction(ImageViewer.getInstance().getActionManager().getAction("cineSetLoopModeToPlayOnce"));
		// Adding all three toggles to one group means selecting one deselects the others.
		loopModeGroup.add(playOnceButton);
		( (SVGIcon)playOnceButton.getIcon() ).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));

		loopButton.setAction(ImageViewer.getInstance().getActionManager().getAction("cineSetLoopModeToLooping"));
		loopModeGroup.add(loopButton);
		( (SVGIcon)loopButton.getIcon() ).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));

		sweepButton.setAction(ImageViewer.getInstance().getActionManager().getAction("cineSetLoopModeToSweeping"));
		loopModeGroup.add(sweepButton);
		( (SVGIcon)sweepButton.getIcon() ).setPreferredSize(new Dimension(SwingUtils.getLargeButtonSize(), SwingUtils.getLargeButtonSize()));

		// Vertically the layout stacks the checkbox, then the slider, label and apply row, then
		// the three toggles side by side, with 18-pixel gaps between rows.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
												.addGap(18, 18, 18)
												.addComponent(fpsLabel)
												.addGap(36, 36, 36)
												.addComponent(applyFpsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addComponent(wholeStudyCheckBox)
										.addGroup(layout.createSequentialGroup()
												.addComponent(playOnceButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addGap(0, 0, 0)
												.addComponent(loopButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addGap(0, 0, 0)
												.addComponent(sweepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(wholeStudyCheckBox)
								.addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(fpsSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(fpsLabel)
										.addComponent(applyFpsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGap(18, 18, 18)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(sweepButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(loopButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(playOnceButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Gives the label the slider's height so both sit aligned in their shared row.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] { fpsLabel, fpsSlider });
	}

  private void onFpsChanged(ChangeEvent evt)
  {
	  fpsSlider.setToolTipText("" + fpsSlider.getValue() + " fps");
	  fpsLabel.setText("" + fpsSlider.getValue() + " fps");
	  applyFps();
  }

	/**
	 * Reads the whole-study setting on each call. If it is on, every study panel of the selected
	 * study gets the slider value. If it is off, only the selected panel does, and with no
	 * selection nothing changes.
	 */
	private void applyFps()
	{
		if (ViewerSettings.getInstance().getCinePlaybackSettings().isPlayWholeStudy())
		{
			// apply to all panels
			Study study = ImageViewer.getInstance().getDisplayManager().getSelectedStudy();

			if (study != null)
			{
				for (MultiImagePanel multiPanel : ImageViewer.getInstance().getDisplayManager().getStudyPanelsForStudy(study))
				{
					multiPanel.getMovie().setFrameRate(fpsSlider.getValue());
				}
			}
		}
		else
		{
			// apply to active panel
			MultiImagePanel multiPanel = ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel();

			if (multiPanel != null)
			{
				multiPanel.getMovie().setFrameRate(fpsSlider.getValue());
			}
		}
	}

	@Override
	public void movieStarted(MoviePlayer movie)
	{
	}

	@Override
	public void movieStopped(MoviePlayer movie)
	{
	}

	/**
	 * Panel events other than frame-index changes are ignored, including frameRateChanged, so a
	 * rate set elsewhere reaches the slider only on the next frame advance or a refresh() call.
	 */
	@Override
	public void frameIndexChanged(MoviePlayer movie, int fnumber)
	{
		syncFromMovie();
	}

	@Override
	public void frameRateChanged(MoviePlayer movie, double framerate)
	{
	}

	@Override
	public void frameCountChanged(MoviePlayer movie, int framecount)
	{
	}
}
