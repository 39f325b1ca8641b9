/*
 * Callback contract for selecting a patient, study or series, and for mouse presses and releases
 * on patient, study, series and object records; each press or release method receives the
 * MouseEvent, the record hit and an ArrayList of records of that same type.
 */
package app.viewer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

public interface SelectionHandler
{
    public void selectPatient(Patient pat);
    public void selectStudy(Study2 study);
    public void selectSeries(SeriesNode series);
    
    
    public void onPatientPressed(MouseEvent e,Patient pat,ArrayList<Patient> patients);
    public void onStudyPressed(MouseEvent e,Study2 study,ArrayList<Study2> studies);
    public void onSeriesPressed(MouseEvent e,SeriesNode series,ArrayList<SeriesNode> serieses);
    public void onObjectPressed(MouseEvent e,DicomRecord object,ArrayList<DicomRecord> objects);

    
    public void onPatientReleased(MouseEvent e,Patient pat,ArrayList<Patient> patients);
    public void onStudyReleased(MouseEvent e,Study2 study,ArrayList<Study2> studies);
    public void onSeriesReleased(MouseEvent e,SeriesNode series,ArrayList<SeriesNode> serieses);
    public void onObjectReleased(MouseEvent e,DicomRecord object,ArrayList<DicomRecord> objects);
}
