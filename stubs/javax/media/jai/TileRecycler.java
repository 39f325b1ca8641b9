/* Stand-in for JAI's javax.media.jai.TileRecycler (Java Advanced Imaging). */
package javax.media.jai;

/**
 * JAI's TileRecycler declares recycleTile(Raster); this stub declares nothing.
 */
public interface TileRecycler {
}
