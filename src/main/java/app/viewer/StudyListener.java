/*
 * Callbacks for changes to a Study: new images, viewing series, US view and stage names,
 * modalities, manufacturers and body parts, cine presence, spine labels and their selected chain,
 * and feature support.
 */
package app.viewer;

public interface StudyListener {
    public void newDICOMImageAdded(Study study, DicomImage img);
    public void newViewingSeriesAdded(Study study, Series series);
    public void newUSViewNameAdded(Study study, String usViewName);
    public void newUSStageNameAdded(Study study, String usStageName);
    public void newModalityInStudyAdded(Study study, String modality);
    public void newManufacturerInStudyAdded(Study study, String modality);
    public void newBodyPartExInStudyAdded(Study study, String modality);
    public void containsCineSeqsChanged(Study study, boolean value);
    public void spineLabelsModified(Study study);
    public void selectedSpineLabelsSeqChanged(Study study, SpineChain oldChain, SpineChain newChain);
    public void featuresSupportChanged(Study study);
}
