package app.viewer;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Groups the futures of one rendering pass so they can be
 * cancelled or awaited together.
 *
 */
public class FutureGroup {
	private ArrayList<Future> futures = new ArrayList<Future>();
	
	public void add(Future f) {
		futures.add( f );
	}
	
	public void cancelAll() {
		// Interrupting running tasks is requested; a failure on one future does not stop
		// cancelling the rest.
		for(int count=0; count<futures.size(); count++)
			try { futures.get(count).cancel(true); }
			catch(Exception e) { e.printStackTrace(); }
	}
	
	public void awaitAll() {
		// Waits for each future in order; cancelled or failed tasks are printed and skipped, so
		// this never throws.
		for(int count=0; count<futures.size(); count++)
			try { futures.get(count).get(); }
			catch(Exception e) { e.printStackTrace(); }
	}
}
