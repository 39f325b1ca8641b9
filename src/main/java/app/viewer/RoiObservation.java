/*
 * Holds one ROI observation read from a DICOM sequence item: a number, a label, a description, an
 * interpreted type, an interpreter and a material id. All but the number are copied as text.
 * readAttributes overwrites only the fields whose element is present; missing ones keep their
 * empty-string or 0 defaults.
 */
package app.viewer;

public class RoiObservation
{
    private int observationNumber = 0;
    private String label                   = "";
    private String description          = "";

    private String interpretedType = "";
    private String interpreter           = "";
    private String materialId          = "";

    private StructureSetRoi structureSet = null;

	//---------------------------------------------------------------------------------
    public RoiObservation(StructureSetRoi structureSet)
    {
        this.structureSet = structureSet;
    }

	//---------------------------------------------------------------------------------
    public void readAttributes(SequenceItem attrs)
    {
        DicomElement a = null;
        String s = "";
        a = attrs.findElement("3006,0082"); // observation number
        if (a != null)
        {
            s = a.getValue();
            try
            {
                // Unparsable number text becomes 0, the same value as the default.
                observationNumber = Integer.parseInt(s);
            }
            catch (Exception e)
            {
                observationNumber = 0;
            }
        }

        a = attrs.findElement("3006,0085");
        if (a != null)
        {
            label = a.getValue();
        }
        a = attrs.findElement("3006,0088");
        if (a != null)
        {
            description = a.getValue();
        }

        a = attrs.findElement("3006,00A4");
        if (a != null)
        {
            interpretedType = a.getValue();
        }

        a = attrs.findElement("3006,00A6");
        if (a != null)
        {
            interpreter = a.getValue();
        }

        a = attrs.findElement("300A,00E1");
        if (a != null)
        {
            materialId = a.getValue();
        }
    }//readAttributes
}
