/* Stand-in for JAI's javax.media.jai.RecyclingTileFactory (Java Advanced Imaging): the tile factory and recycler named in the hints; images here are one tile each. */
package javax.media.jai;

public class RecyclingTileFactory implements TileFactory, TileRecycler {
}
