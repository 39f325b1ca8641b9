/* Stand-in for JAI's javax.media.jai.TileFactory (Java Advanced Imaging). */
package javax.media.jai;

/**
 * JAI's TileFactory declares methods to create rasters; this stub declares none.
 */
public interface TileFactory {
}
