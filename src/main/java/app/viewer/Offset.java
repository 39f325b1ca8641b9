/*
 * Directory record that reads and copies one extra unsigned long value, element 0004,1600, firing
 * a change notification only when that value differs.
 */
package app.viewer;

public class Offset extends DicomRecord
{
	
	private long offset2 = 0;

	public Offset(DicomObject ds, DicomTree tree, SequenceItem item)
	{
		super(ds, tree, item);
	}
	
	@Override
	public void copyFrom(DicomRecord src)
	{
		super.copyFrom(src);
		if (!(src instanceof Offset)) return;
		setOffset2(((Offset) src).offset2);
	}

	@Override
	public void readFields()
	{
		DicomElement element = dataset.findElement("0004,1600");
		// Only the first value of the element is kept.
		if (element != null) offset2 = ((UnsignedLongElement) element).getValues()[0];
	}
	
	public void setOffset2(long n)
	{
		if (offset2 != n)
		{
			offset2 = n;
			fireChanged(this);
		}
	}
	
}
