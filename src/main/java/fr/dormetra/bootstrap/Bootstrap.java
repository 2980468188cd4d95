/*
 * Keeps a local launcher jar in step with a remote copy and then starts it in a separate Java
 * process. The static initializer runs before main and picks a per-OS working directory, creates
 * it, and sets the jar path and the base URL. main shows the window and hashes the local jar with
 * MD5, or uses a sentinel when the jar is missing. It then compares the result with the first line
 * served at baseUrl + "/md5", downloads a fresh jar when they differ, launches it, waits three
 * seconds and exits. Progress and status go through the window's shared ProgressBar, and digest or
 * I/O failures end with exit status 1.
 */
package fr.dormetra.bootstrap;

import fr.dormetra.bootstrap.ui.LauncherWindow;
import fr.dormetra.bootstrap.ui.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Bootstrap {

    /**
     * These three fields are assigned only in the static initializer, so they are already set when
     * main runs.
     */
    private static File installDir;
    private static File launcherJar;
    private static String baseUrl;

    // Entry point
    public static void main(String[] args) throws InterruptedException {
        // GUI
        LauncherWindow launcherWindow = new LauncherWindow();

        try {
            String jarMd5;
            // A missing jar gets the sentinel "fileNotExists", which can never equal a hex digest,
            // so the download branch is always taken in that case.
            if(launcherJar.exists()) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                try (FileInputStream fis = new FileInputStream(launcherJar)) {
                    byte[] dataBytes = new byte[1024];

                    int nread = 0;
                    // Feeds the file to the digest in chunks of up to 1024 bytes, so the whole jar
                    // is never held in memory.
                    while ((nread = fis.read(dataBytes)) != -1) {
                        md.update(dataBytes, 0, nread);
                    }
                }
                byte[] mdbytes = md.digest();

                //convert the byte to hex format
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mdbytes.length; i++) {
                    // Adding 0x100 and dropping the first character always yields two hex digits:
                    // byte 0x0A gives 10 + 256 = 266, "10a", then "0a"; byte -1 masks to 255,
                    // gives 511, "1ff", then "ff".
                    sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
                }

                jarMd5 = sb.toString();
            } else {
                jarMd5 = "fileNotExists";
            }

            String onlineMd5 = readFirstLine(baseUrl + "/md5");
            // readFirstLine returns null for an empty response and the literal "error" after an
            // I/O failure; either way the jar already on disk is launched without updating.
            if(onlineMd5 == null || onlineMd5 == "error") {
                launcherWindow.progressBar.setText("/!\\ Le lancement a échoué: impossible de lire le md5 /!\\");
                launchJar();
                // The pause keeps the status text on screen before the JVM exits; launchJar has
                // already started the child process without waiting for it.
                Thread.sleep(3000);
                System.exit(0);
                return;
            }
            else if (!onlineMd5.equalsIgnoreCase(jarMd5)) {
                launcherWindow.progressBar.setText("Préparation de la mise à jour...");
                URL url = new URL(baseUrl + "/launcher.jar");
                URLConnection connection = url.openConnection();

                // This first connection is opened only to read Content-Length for the bar's
                // maximum (-1 if the server does not send it). The actual download opens a second
                // connection.
                long filesize = connection.getContentLengthLong();
                connection.getInputStream().close();
                // setMaximum must happen before downloadFile, because downloadFile uses getMaximum
                // both for the percentage and for its completeness check.
                launcherWindow.progressBar.setMaximum(filesize);
                launcherWindow.progressBar.setComplete(false);
                downloadFile(new URL(baseUrl + "/launcher.jar"), launcherJar, launcherWindow.progressBar);

                launcherWindow.progressBar.setComplete(true);
                launcherWindow.progressBar.setText("Mise à jour terminé, lancement...");
                launchJar();
                Thread.sleep(3000);
                System.exit(0);
                return;
            } else {
                launcherWindow.progressBar.setText("Lancement...");
                launchJar();
                Thread.sleep(3000);
                System.exit(0);
                return;
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            launcherWindow.progressBar.setText("Erreur critique : Contacter un administrateur");
            Thread.sleep(5000);
            System.exit(1);
        }
    }

    /**
     * Builds "java -jar <launcherJar>". On Windows it uses whatever "java" the PATH resolves,
     * elsewhere the bin/java of the running JVM. The command runs in installDir with stderr merged
     * into stdout and both passed through to this console, and it is started without waiting.
     */
    private static void launchJar() throws IOException {
        final List<String> command = new ArrayList<>();

        if (detectOs().equals(OperatingSystem.windows)) {
            command.add("java");
        } else {
            File javaExecutable = new File(System.getProperty("java.home"), "bin" + File.separator + "java");
            command.add(javaExecutable.getAbsolutePath());
            System.out.println("FILE EXISTS ? " + javaExecutable.exists());
        }

        command.add("-jar");
        command.add(launcherJar.getAbsolutePath());

        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(installDir);
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        processBuilder.start();
    }

    /**
     * Returns only the first line of the response, or null when the body is empty. Any IOException
     * is printed and turned into the string "error".
     */
    private static String readFirstLine(String url) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            return in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return "error";
        }
    }

    /**
     * Copies the stream in 1024-byte chunks and updates the bar before each write. With counted =
     * 512000 and maximum = 1024000 the text reads "512/1024 ko - 50.00%", using the default
     * locale's decimal separator.
     */
    private static boolean downloadFile(URL url, File outputFile, ProgressBar progressBar) throws IOException {
        try (InputStream is = new BufferedInputStream(url.openStream());
             FileOutputStream fos = new FileOutputStream(outputFile)) {
            int count;
            byte data[] = new byte[1024];
            double counted = 0;
            while (-1 != (count = is.read(data))) {
                counted += count;
                progressBar.setValue(counted);
                progressBar.setText(String.format("%.0f", (counted/1000)) + "/" +  String.format("%.0f", (progressBar.getMaximum()/1000)) + " ko - " + String.format("%.2f", (counted/progressBar.getMaximum())*100) + "%");
                progressBar.repaint();

                fos.write(data, 0, count);
            }
            // Runs after the loop but inside the try, so both streams are already closing when it
            // throws. A partial file stays on disk. With an unknown length (maximum -1) this check
            // never fires.
            if (counted < progressBar.getMaximum()) {
                throw new IOException("Download incomplete: " + (long) counted + "/" + (long) progressBar.getMaximum() + " bytes");
            }
        }

        // These calls use the single-argument File setters, which change the owner's permissions
        // only, and they are reached only after a complete download.
        outputFile.setReadable(true);
        outputFile.setWritable(true);
        outputFile.setExecutable(true);

        return true;
    }

    /**
     * Substring tests on the lowercased os.name, where the first match wins: "sunos" maps to
     * solaris, "unix" maps to linux, and anything unmatched is unknown.
     */
    private static OperatingSystem detectOs() {
        final String OS = System.getProperty("os.name").toLowerCase();

        if (OS.contains("win")) {
            return OperatingSystem.windows;
        } else if (OS.contains("mac")) {
            return OperatingSystem.macos;
        } else if (OS.contains("solaris")) {
            return OperatingSystem.solaris;
        } else if (OS.contains("sunos")) {
            return OperatingSystem.solaris;
        } else if (OS.contains("linux")) {
            return OperatingSystem.linux;
        } else if (OS.contains("unix")) {
            return OperatingSystem.linux;
        } else {
            return OperatingSystem.unknown;
        }
    }

    // Working directory and download location
    static {
        // Linux and Solaris use ~/.ExampleLauncher. Windows uses %APPDATA%\.ExampleLauncher,
        // falling back to the home directory when APPDATA is unset. macOS uses
        // ~/Library/Application Support/ExampleLauncher, and any other OS uses ~/ExampleLauncher.
        // Throwing here fails class initialization, so main never runs.
        String appName = "ExampleLauncher";
        File workingDirectory;
        String userHome = System.getProperty("user.home", ".");
        if (Bootstrap.detectOs() == OperatingSystem.solaris || Bootstrap.detectOs() == OperatingSystem.linux) {
            workingDirectory = new File(userHome, '.' + appName + '/');
        } else if (Bootstrap.detectOs() == OperatingSystem.windows) {
            String applicationData = System.getenv("APPDATA");
            if (applicationData != null) {
                workingDirectory = new File(applicationData, "." + appName + '/');
            } else {
                workingDirectory = new File(userHome, '.' + appName + '/');
            }
        } else if (Bootstrap.detectOs() == OperatingSystem.macos) {
            workingDirectory = new File(userHome, "Library/Application Support/" + appName);
        } else {
            workingDirectory = new File(userHome, appName + '/');
        }
        if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
            throw new RuntimeException("The working directory could not be created: " + workingDirectory);
        }

        // Initialize fields
        installDir = workingDirectory;
        launcherJar = new File(installDir, "launcher.jar");
        // The base URL can be overridden at launch with -Dbootstrap.baseUrl; otherwise the
        // built-in default is used.
        baseUrl = System.getProperty("bootstrap.baseUrl", "https://download.launcher.example/bootstrap");
    }
}
