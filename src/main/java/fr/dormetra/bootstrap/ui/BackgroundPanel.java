/*
 * A non-opaque panel that paints an image stretched to its full size, or a fully transparent fill
 * when no image was loaded. Child components are painted afterwards by the superclass.
 */
package fr.dormetra.bootstrap.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public final class BackgroundPanel extends JPanel {

    private boolean imageLoaded = false;
    private BufferedImage image;
    private Color fallbackColor;

    public BackgroundPanel() {
        super();
        this.setOpaque(false);

        // Fallback color
        this.fallbackColor = new Color(0f, 0f, 0f, 0f);
    }

    public BackgroundPanel(final InputStream inputStream) {
        this();

        try {
            // An IOException leaves imageLoaded false, so paintComponent falls back to the
            // transparent fill.
            this.image = ImageIO.read(inputStream);
            this.imageLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected final void paintComponent(final Graphics g) {
        // The image is rescaled to the current width and height on every paint, so it follows the
        // panel's size.
        if (this.imageLoaded) { // Image is ready
            // Draw image over the whole panel
            g.drawImage(this.image, 0, 0, this.getWidth(), this.getHeight(), this);
        } else { // Image is not loaded or unavailable
            // Draw plain color
            g.setColor(this.fallbackColor);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
        // Draw child components
        super.paintComponent(g);
    }
}
