/*
 * One-method callback through which a listener receives a TimestampedItem.
 */
package app.viewer;

public interface TimestampedItemListener 
{
	void onItem(TimestampedItem item);
}
