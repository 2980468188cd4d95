/*
 * Builds the borderless 600×200 frame, centered on screen, with a transparent background. It
 * layers an image panel, a transparent null-layout panel, and the progress bar at fixed
 * coordinates. The frame becomes visible when the constructor ends, and Bootstrap then drives the
 * public progressBar field directly.
 */
package fr.dormetra.bootstrap.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Main window of the launcher
 */
public final class LauncherWindow extends JFrame {

    private BackgroundPanel backgroundPanel, contentPanel;
    public ProgressBar progressBar;

    public LauncherWindow() {
        super("Lancement...");
        setSize(600, 200);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // A frame background with alpha requires an undecorated frame, and both calls must come
        // before the frame becomes displayable at setVisible.
        setUndecorated(true);
        setBackground(new Color(0f, 0f, 0f, 0f));

        backgroundPanel = new BackgroundPanel(getClass().getResourceAsStream("/fr/dormetra/bootstrap/resources/background.png"));
        contentPanel = new BackgroundPanel();
        // The base image and fill image are read from the classpath; Bootstrap later sets the real
        // maximum from the download size.
        progressBar = new ProgressBar(10000D, getClass().getResourceAsStream("/fr/dormetra/bootstrap/resources/progress.png"), getClass().getResourceAsStream("/fr/dormetra/bootstrap/resources/progressComplete.png"));

        setContentPane(backgroundPanel);

        // Icon of the window
        try {
            setIconImage(ImageIO.read(getClass().getResourceAsStream("/fr/dormetra/bootstrap/resources/favicon.png")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Assembling PROCESS
        contentPanel.setLayout(null);
        backgroundPanel.setLayout(new BorderLayout());
        backgroundPanel.add(contentPanel, BorderLayout.CENTER);

        progressBar.setBounds(90, 135, 415, 15);
        contentPanel.add(progressBar);

        // Complete mode draws only the base image and the label, with no partial fill, while the
        // files are being checked.
        progressBar.setComplete(true);
        progressBar.setText("Vérification des fichiers...");

        // Reveal window
        setVisible(true);
    }
}
