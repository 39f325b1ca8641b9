package app.viewer;

/**
 * Each <code>Runnable</code> leads to exactly one tile.
 *
 */
public class RenderTask implements Runnable {
	/**
	 * -1 marks a task not yet given a tile.
	 */
	private int 				tileIndex 	= -1, 
								tileCount 	= -1;
	private LazyRenderedImage2 	source 		= null;
	
	/**
	 * Creates a new task to render tile # <b>index</b> of
	 * <b>count</b> on <b>source</b>.
	 * 
	 * @param source
	 * @param index
	 * @param count
	 */
	public RenderTask(LazyRenderedImage2 source, int index, int count) {
		this.source = source;
		this.tileIndex = index;
		this.tileCount = count;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The tile index and count are passed through unchanged; the image decides which part each
		// index covers.
		source.renderTile( tileIndex, tileCount );
	}
}
