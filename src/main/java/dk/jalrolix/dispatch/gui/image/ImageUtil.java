package dk.jalrolix.dispatch.gui.image;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Methods for loading images and icons.
 *
 */
public class ImageUtil {
   
    /**
     * Returns null when the image cannot be read. A missing resource gives a null stream, which
     * ImageIO.read rejects with IllegalArgumentException; that is caught here along with
     * IOException.
     */
    public static BufferedImage readImage(String path) {
        try {
            return ImageIO.read(ImageUtil.class.getResourceAsStream(path));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }       
        return null;
    }

    /**
     * Creates an ImageIcon from a classpath resource
     * @param path the path to the resource
     * @param description a text describing the image
     * @param grayScale convert icon to gray-scale
     * @return the ImageIcon object, or null if the image could not be read
     */
    public static ImageIcon createImageIcon(String path, String description, boolean grayScale) {
        
        BufferedImage image = readImage(path);
        
        if (image != null) {       
            if (grayScale) {
                // With a null destination, filter allocates a new gray image and leaves the source
                // image unchanged.
                ColorConvertOp op = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
                return new ImageIcon(op.filter(image, null), description);
            } else {
                return new ImageIcon(image, description);
            }
        } else {
            return null;
        }        
    }

}
