/*
 * A panel that fills a light-blue background and draws the base image. When not in complete mode
 * it overlays the second image, clipped to the value / maximum fraction of the width, and it draws
 * any text centered in white. The setters only store state and never repaint, so callers such as
 * downloadFile call repaint themselves.
 */
package fr.dormetra.bootstrap.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public final class ProgressBar extends JPanel {
    private double maximum = 10000D;
    private Color backgroundColor;
    private BufferedImage progressImage;
    private BufferedImage completeImage;
    private boolean complete;
    private String text;
    private double value = 0.0D;

    public ProgressBar(double maximum, InputStream progressImageStream, InputStream completeImageStream) {
        text = null;
        // Light blue, filled under both images on every paint.
        backgroundColor = new Color(0xE4F1FE);
        try {
            progressImage = ImageIO.read(progressImageStream);
            completeImage = ImageIO.read(completeImageStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setBackground(backgroundColor);
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setValue(double value) {
        this.value = value;
    }

    public final void setMaximum(double max) {
        this.maximum = max;
    }

    public final double getMaximum() {
        return this.maximum;
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);

        final int width = this.getWidth();
        final int height = this.getHeight();

        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.drawImage(this.progressImage,0,0, this);

        if (!complete) {
            double proportion = this.value / this.maximum;
            // Example: width 415, value 512000, maximum 1024000 gives proportion 0.5 and a clip
            // 207 px wide, after truncating 207.5.
            g2.clipRect(0, 0, (int) (this.getWidth() * proportion), this.getHeight());
            g2.drawImage(this.completeImage, 0, 0, this);
        }

        if (text != null) {
            // Clearing the clip keeps the label from being cut off at the filled portion.
            g2.setClip(null);
            g2.setColor(Color.WHITE);

            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // The font is re-derived at 12 pt on each paint, so the size stays fixed whatever the
            // inherited font was.
            this.setFont(getFont().deriveFont(12.0F));
            FontMetrics fontMetrics = g.getFontMetrics(getFont());
            int textWidth = (int) fontMetrics.getStringBounds(text, g2).getWidth();
            // Centers the text horizontally and puts its baseline 4 px above the bottom edge,
            // which is 11 px down in the 15 px bar.
            g2.drawString(text, getWidth() / 2 - textWidth / 2, getHeight() - 4);
        }
    }
}
