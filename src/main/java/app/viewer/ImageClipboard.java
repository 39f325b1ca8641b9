package app.viewer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts a {@link BufferedImage} into the system clipboard.
 */
public class ImageClipboard implements ClipboardOwner {

    /**
     * The system clipboard is fetched when each instance is created.
     */
    private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    /**
     * Copies an image into the clipboard.
     * @param image The image to copy.
     */
    public static void copyImage(BufferedImage image) {
        // The instance is not kept; the clipboard keeps it reachable as owner until ownership is
        // lost.
        new ImageClipboard(image);
    }

    /**
     * Constructor.
     * @param image The image to contain into the clipboard.
     */
    public ImageClipboard(BufferedImage image) {
        setImage(image);
    }

    /**
     * Sets the image in clipboard.
     * @param image The image to contain into the clipboard.
     */
    public void setImage(BufferedImage image) {
        ImageTransferable imageTransferable = new ImageTransferable(image);
        clipboard.setContents(imageTransferable, this);
    }

    /**
     * Callback invoked when clipboard ownership is removed from clipboard (no implementation required here).
     * @param clipboard ignored.
     * @param contents ignored.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Transferable holding an image in the image {@link DataFlavor}.
     */
    private class ImageTransferable implements Transferable {

        /**
         * The only flavor offered is imageFlavor, matching getTransferData and
         * isDataFlavorSupported.
         */
        private DataFlavor[] flavors = new DataFlavor[]{DataFlavor.imageFlavor};
        private BufferedImage image;

        /**
         * Constructor.
         * @param image The image to put into the clipboard.
         */
        public ImageTransferable(BufferedImage image) {
            this.image = image;
        }

        /**
         * Retrieves transferable object data specified by a data flavor.
         * @param flavor The concrete DataFlavor.
         * @return An object which represents data to be transferred.
         * @throws UnsupportedFlavorException if the requested data flavor is not supported.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // The check compares identity, so only the shared DataFlavor.imageFlavor instance is
            // accepted; an equal but separate flavor object is rejected.
            if (flavor != DataFlavor.imageFlavor) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }

        /**
         * Retrieves the desired transfer data flavors.
         * @return A DataFlavor array.
         */
        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        /**
         * Determines if a specified DataFlavor is supported.
         * @param flavor The data flavor to query.
         * @return True if flavor is supported, false otherwise.
         */
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return (flavor == DataFlavor.imageFlavor);
        }
    }
}
