package app.viewer;

/**
 * Directory record of a type the viewer does not handle (or without a type): kept in the tree
 * with the base record fields only.
 */
public class PlainNode extends DicomRecord
{

	public PlainNode(DicomObject ds, DicomTree tree, SequenceItem item)
	{
		super(ds, tree, item);
	}

	/**
	 * No fields are read beyond the base record's.
	 */
	@Override
	public void readFields()
	{
	}
}
