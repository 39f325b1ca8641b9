/*
 * Comparator ordering DicomObject instances by ascending frame count; compare casts both
 * arguments, so other types throw ClassCastException.
 */
package app.viewer;

import java.util.Comparator;

public class ValueComparator implements Comparator
{

   public int compareVersion(DicomObject o1, DicomObject o2) {
      if (o1.getFrameCount() < o2.getFrameCount())
         return -1;
      if (o1.getFrameCount() > o2.getFrameCount())
         return 1;
      return 0;
   }

   @Override
   public int compare(Object o1, Object o2) {
      return compareVersion((DicomObject)o1, (DicomObject)o2);
   }

}
