/*
 * Holds a priority and a label, and records its construction time.
 */
package app.viewer;

import java.util.Date;

public class TimestampedItem
{
	protected int priority = 0;
	protected Date createdAt = null;
	protected String label = "";
	
	public TimestampedItem(int priority, String itemLabel)
	{
		this.priority = priority;
		label = itemLabel;
		// The time comes from construction, not from the caller.
		createdAt = new Date();
	}
	
	public int getPriority() 
	{
		return priority;
	}
	
	public String getLabel() 
	{
		return label;
	}
}
