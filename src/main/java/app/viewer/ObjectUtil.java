/*
 * Equality that accepts nulls: two nulls match, a null obj1 never matches a non-null obj2, and
 * otherwise obj1.equals(obj2) decides.
 */
package app.viewer;

public class ObjectUtil {

    public ObjectUtil() {
    }

    public static boolean equalsNullSafe(Object obj1, Object obj2)
    {
        if ((obj1 == null) && (obj2 == null))
            return true;
        else if (obj1 != null)
            return obj1.equals(obj2);
        else
            return false;
    }

}
