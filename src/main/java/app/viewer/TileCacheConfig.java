/*
 * Sets up JAI's default instance once: a 64 MB memory tile cache, one recycling tile factory used
 * as both tile factory and tile recycler, and a tile scheduler with parallelism and prefetch
 * parallelism of 8. createRenderingHints builds per-operation hints that point at the same cache,
 * factory and recycler. initialize must run before setCacheSizeMb or createRenderingHints, because
 * the fields stay null until then.
 */
package app.viewer;

import java.awt.RenderingHints;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.MemoryTileCache;
import javax.media.jai.RecyclingTileFactory;
import javax.media.jai.TileCache;
import javax.media.jai.TileFactory;
import javax.media.jai.TileRecycler;
import javax.media.jai.TileScheduler;

public class TileCacheConfig {

    private boolean initialized = false;
    private TileRecycler tileRecycler;
    private TileFactory tileFactory;
    private TileScheduler tileScheduler;
    private TileCache tileCache;

    /**
     * Capacity is computed in long, so 3000 MB gives 3,145,728,000 bytes instead of overflowing an
     * int. The threshold drops to 0.7 and flush empties the cache. The cast in the printout relies
     * on the MemoryTileCache created by initialize.
     */
    public void setCacheSizeMb(int tileCacheSizeMB) {
        tileCache.setMemoryCapacity((long) tileCacheSizeMB * 1024L * 1024L);
        tileCache.setMemoryThreshold(0.7f);
        tileCache.flush();

        System.out.println("JAI tile cache size: " + tileCache.getMemoryCapacity());
        System.out.println("JAI tile cache memory used: " + ((MemoryTileCache) tileCache).getCacheMemoryUsed());
    }

    public void initialize() {
        // The initialized flag turns repeat calls into no-ops.
        if (!initialized) {
            // Set before the first JAI.getDefaultInstance call in this method.
            System.setProperty("com.sun.media.jai.disableMediaLib", "true");
            tileCache = new MemoryTileCache();
            JAI.getDefaultInstance().setTileCache(tileCache);
            tileCache.setMemoryCapacity(64L * 1024L * 1024L);
            tileCache.setMemoryThreshold(1.0f);
            // One object fills both roles, so tiles the cache hands to the recycler can be reused
            // by the same factory.
            RecyclingTileFactory recyclingFactory = new RecyclingTileFactory();
            tileRecycler = recyclingFactory;
            tileFactory = recyclingFactory;
            ((MemoryTileCache) tileCache).setTileRecycler(tileRecycler);
            JAI.getDefaultInstance().setRenderingHint(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.TRUE);
            JAI.getDefaultInstance().setRenderingHint(JAI.KEY_TILE_FACTORY, tileFactory);
            JAI.getDefaultInstance().setRenderingHint(JAI.KEY_TILE_RECYCLER, tileRecycler);
            tileScheduler = JAI.getDefaultInstance().getTileScheduler();
            tileScheduler.setParallelism(8);
            tileScheduler.setPrefetchParallelism(8);
            System.out.println("TileScheduler parallelism: " + tileScheduler.getParallelism());
            System.out.println("TileScheduler prefetch parallelism: " + tileScheduler.getPrefetchParallelism());

            initialized = true;
        }
    }

    public TileCache getTileCache2() {
        return tileCache;
    }

    /**
     * Tile size is applied only when both values are positive: (512, 512) adds a layout, while (0,
     * 512) leaves tiling to JAI.
     */
    public RenderingHints createRenderingHints(int tileCols, int tileRows) {
        RenderingHints renderingHints = new RenderingHints(JAI.KEY_TILE_CACHE, JAI.getDefaultInstance().getTileCache());
        if (tileCols > 0 && tileRows > 0) {
            ImageLayout layout = new ImageLayout();
            layout.setTileWidth(tileCols);
            layout.setTileHeight(tileRows);
            renderingHints.put(JAI.KEY_IMAGE_LAYOUT, layout);
        }
        renderingHints.put(JAI.KEY_CACHED_TILE_RECYCLING_ENABLED, Boolean.TRUE);
        renderingHints.put(JAI.KEY_TILE_FACTORY, tileFactory);
        renderingHints.put(JAI.KEY_TILE_RECYCLER, tileRecycler);
        return renderingHints;
    }
}
