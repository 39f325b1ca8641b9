package app.viewer;

import com.jidesoft.docking.DockableFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Thumbnail bar of a main screen: one ThumbStudyPanel per loaded study, kept up to date by the
 * study loader. Mode 0 shows one thumbnail per series, mode 1 every image.
 */
public class ThumbMainPanel extends JPanel implements LoaderListener
{
	/**
	 * Renders thumbnails on its own thread and hands them back on the event thread
	 */
	public static class ThumbLoader implements Runnable
	{
		/**
		 * Each job is a pair {image, callback}. The queue is unbounded, so offer never blocks or
		 * fails.
		 */
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		private Thread thread = null;

		public void enqueue(DicomImage image, ThumbnailCallback callback)
		{
			queue.offer(new Object[] { image, callback });
		}

		/**
		 * Synchronized with stop(), so at most one render thread is made. It is a daemon, so it
		 * never keeps the JVM alive.
		 */
		public synchronized void start()
		{
			if (thread == null)
			{
				thread = new Thread(this, "ThumbLoader");
				thread.setDaemon(true);
				thread.start();
			}
		}

		public synchronized void stop()
		{
			if (thread != null)
			{
				// The interrupt wakes take(). A thumbnail already being rendered may still reach
				// its callback before the loop sees the flag.
				thread.interrupt();
				thread = null;
			}
			// Jobs still queued are dropped and never called back.
			queue.clear();
		}

		@Override
		public void run()
		{
			try
			{
				while (!Thread.currentThread().isInterrupted())
				{
					Object[] job = queue.take();
					final BufferedImage thumb = createThumbnail((DicomImage) job[0]);
					final ThumbnailCallback callback = (ThumbnailCallback) job[1];
					// An image without a rendered image gets no callback at all.
					if (thumb != null)
						SwingUtils.runOnEventThread(new Runnable()
						{
							@Override
							public void run()
							{
								callback.onThumbnailReady(thumb);
							}
						}, false);
				}
			}
			catch (InterruptedException e)
			{
				/* stopped */
			}
		}

		/**
		 * Scales the image to fit the thumbnail size set in the client settings
		 */
		private BufferedImage createThumbnail(DicomImage image)
		{
			RenderedImage source = image.getRenderedImage();
			if (source == null)
				return null;
			// The thumbnail fits a square 6 pixels smaller than the setting, keeping the aspect
			// ratio. Small images are scaled up. For example, a setting of 100 gives a 94 px box,
			// and 512x256 becomes 94x47.
			int size = ClientSettings.getInstance().getThumbnailsSize() - 6;
			double scale = Math.min((double) size / source.getWidth(), (double) size / source.getHeight());
			// Math.max keeps very thin images at least 1 pixel wide and high.
			BufferedImage thumb = new BufferedImage(Math.max(1, (int) (source.getWidth() * scale)),
				Math.max(1, (int) (source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.drawRenderedImage(source, AffineTransform.getScaleInstance(scale, scale));
			g.dispose();
			return thumb;
		}
	}

	private ImageViewer viewer = null;
	private ViewerFrame model = null;
	private DockableFrame frame = null;
	private final JPanel content = new JPanel();
	/**
	 * Guarded by its own monitor. Readers iterate over the copy from getStudyPanels.
	 */
	private final ArrayList<ThumbStudyPanel> studyPanels = new ArrayList<ThumbStudyPanel>();
	private final ThumbLoader thumbLoader = new ThumbLoader();
	private int mode = 0;

	public ThumbMainPanel(ImageViewer viewer, ViewerFrame model)
	{
		this.viewer = viewer;
		this.model = model;
	}

	/**
	 * Builds the layout and starts listening to the study loader
	 */
	public void setUp()
	{
		setLayout(new BorderLayout());
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBackground(Color.BLACK);
		add(new JScrollPane(content), BorderLayout.CENTER);
		thumbLoader.start();
		viewer.getStudyLoader().addListener(this);
	}

	public void stop()
	{
		viewer.getStudyLoader().removeListener(this);
		thumbLoader.stop();
		synchronized (studyPanels)
		{
			for (ThumbStudyPanel p : studyPanels)
				p.detach();
			studyPanels.clear();
		}
	}

	public DockableFrame createDockableFrame()
	{
		// The frame is as wide as a thumbnail plus 30: a setting of 100 gives 130.
		frame = new DockableFrame("ThumbMainPanel");
		frame.setAvailableButtons(1);
		frame.setShowGripper(true);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(8);
		frame.getContext().setInitIndex(0);
		int width = ClientSettings.getInstance().getThumbnailsSize() + 30;
		frame.setUndockedBounds(new Rectangle(100, 100, width, 400));
		frame.setDockedWidth(width);
		frame.setAutohideWidth(width);
		frame.getContentPane().add(this, BorderLayout.CENTER);
		return frame;
	}

	public DockableFrame getDockableFrame()
	{
		return frame;
	}

	public ViewerFrame getModel()
	{
		return model;
	}

	public ThumbLoader getThumbLoader()
	{
		return thumbLoader;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		// The same mode leaves the panels as they are.
		if (this.mode == mode)
			return;
		this.mode = mode;
		/* Rebuild every study with the new mode */
		ArrayList<Study> studies = new ArrayList<Study>();
		synchronized (studyPanels)
		{
			for (ThumbStudyPanel p : studyPanels)
			{
				studies.add(p.getStudy());
				p.detach();
			}
			studyPanels.clear();
		}
		content.removeAll();
		for (Study s : studies)
			showStudy(s);
	}

	/**
	 * Clears the highlight of every thumbnail
	 */
	public void suspendViews()
	{
		for (ThumbStudyPanel p : getStudyPanels())
			p.suspend();
	}

	/**
	 * Clears the highlight of the thumbnails of every study but the given one
	 */
	public void resetOtherViews(Study study)
	{
		// Uses null-safe equality, while findStudyPanel matches studies by identity.
		for (ThumbStudyPanel p : getStudyPanels())
			if (!ObjectUtil.equalsNullSafe(p.getStudy(), study))
				p.suspend();
	}

	/**
	 * The highlighted images, for drag and drop
	 */
	public ImageTransferable collectStudyState()
	{
		ImageTransferable transferable = new ImageTransferable();
		for (ThumbStudyPanel p : getStudyPanels())
			p.collect(transferable);
		return transferable;
	}

	protected ArrayList<ThumbStudyPanel> getStudyPanels()
	{
		synchronized (studyPanels)
		{
			// A copy, so callers never hold the lock or see concurrent changes while iterating.
			return new ArrayList<ThumbStudyPanel>(studyPanels);
		}
	}

	private ThumbStudyPanel findStudyPanel(Study study)
	{
		for (ThumbStudyPanel p : getStudyPanels())
			if (p.getStudy() == study)
				return p;
		return null;
	}

	private void showStudy(Study study)
	{
		// A study that already has a panel is refreshed, never duplicated.
		ThumbStudyPanel panel = findStudyPanel(study);
		if (panel != null)
		{
			panel.refresh();
			return;
		}
		panel = new ThumbStudyPanel(viewer, this, study);
		synchronized (studyPanels)
		{
			studyPanels.add(panel);
		}
		content.add(panel);
		content.revalidate();
		content.repaint();
	}

	@Override
	public void onSeriesAdded(final Study study)
	{
		// Loader events may come from another thread. Panel changes run on the event thread.
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				showStudy(study);
			}
		}, false);
	}

	@Override
	public void onSeriesRemoved(final Study study)
	{
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				ThumbStudyPanel panel = findStudyPanel(study);
				if (panel == null)
					return;
				/* A study left without series loses its panel */
				if (study.getSeriesCount() == 0)
				{
					panel.detach();
					synchronized (studyPanels)
					{
						studyPanels.remove(panel);
					}
					content.remove(panel);
					content.revalidate();
					content.repaint();
				}
				else
				{
					/* Rebuild it without the removed series */
					panel.detach();
					panel.refresh();
				}
			}
		}, false);
	}

	/**
	 * Load start, pause and messages do not affect the thumbnail bar.
	 */
	@Override
	public void onLoadStart()
	{
	}

	@Override
	public void onLoadPause()
	{
	}

	@Override
	public void onLoaderMessage(String message)
	{
	}
}
