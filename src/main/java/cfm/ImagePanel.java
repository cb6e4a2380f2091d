/*
 * Panel that paints a classpath image stretched to fill its current size, with its preferred size
 * taken from the stored width and height; without a loaded image only the normal panel background
 * is painted.
 */
package cfm;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

 /* JPanel must be subclassed to create a panel (with a border area,
  * transparency, etc) and then the image painted explicitly. */

class ImagePanel extends JPanel {

    BufferedImage backgroundPicture = null;
    int width, height;

    public ImagePanel(String resourceName, int width, int height) {
        
        this.width = width;
        this.height = height;

        try {
            // On an IOException the picture stays null, so only the background is painted.
            backgroundPicture = ImageIO.read(getClass().getResource(resourceName));

        } catch (IOException ex) {
            System.out.println("Couldn't find file resource for background image."
                    + "  Proceeding with grey.");
            Logger.getLogger(cfm.ImagePanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public ImagePanel(int width, int height) {
        this("/cfm/resources/graphics/CFM_graphics-background.jpg", width, height);
    }

    public void setImage(String resourceName) {
        try {
            // On an IOException the previous image is kept.
            backgroundPicture = ImageIO.read(getClass().getResource(resourceName));

        } catch (IOException ex) {
            System.out.println("Couldn't find file resource for background image."
                    + "  Proceeding previous image");
            Logger.getLogger(cfm.ImagePanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Only the value getPreferredSize returns changes; it takes effect when the container next
     * lays out.
     */
    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
    
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    @Override
    public void paintComponent(Graphics g) {

        // Paints the panel background first, which is all that shows when no image is loaded.
        super.paintComponent(g);

        if (backgroundPicture != null) {

            Dimension size = getSize();
            // Scaled to the panel, e.g. an 800 by 600 image in a 400 by 300 panel is drawn at 400
            // by 300.
            g.drawImage(backgroundPicture, 0, 0, size.width, size.height, null);
        }
    }
}
