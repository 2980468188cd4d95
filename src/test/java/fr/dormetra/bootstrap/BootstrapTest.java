/*
 * Tests the bootstrap end to end by starting it as a separate java process and checking its exit
 * code, the installed launcher jar and the captured console output. The child's home and download
 * base URL are set through system properties. Before each test a small runnable jar is built whose
 * main class prints its working directory. Each test then serves that jar and its MD5 from a
 * temporary folder through a file: URL, or from a local HTTP server, optionally preinstalls a
 * local copy, and runs the bootstrap.
 */
package fr.dormetra.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the bootstrap as its user does, in a child java process, against a served folder.
 */
class BootstrapTest {

    /** The launcher that the tests serve: it says where it started. */
    public static class Launched {
        public static void main(String[] args) {
            // The printed working directory lets assertStarted check that the launcher was run
            // from the install folder.
            System.out.println("launcher started in " + System.getProperty("user.dir"));
        }
    }

    @TempDir
    Path home;
    @TempDir
    Path served;

    private Path installDir;
    private Path localJar;
    private byte[] jar;
    private String baseUrl;
    private String output;

    @BeforeEach
    void setUp() throws Exception {
        // The install folder and jar path are where the tests expect the launcher under the
        // redirected user home.
        installDir = home.resolve(".ExampleLauncher");
        localJar = installDir.resolve("launcher.jar");
        jar = launcherJar();
        // A file: URL lets most tests serve files without a server; failsWhenDownloadIsCut
        // replaces it with an HTTP address.
        baseUrl = "file:" + served;
    }

    @Test
    void downloadsAndStartsMissingLauncher() throws Exception {
        serve(true, true);

        assertEquals(0, runBootstrap());
        assertArrayEquals(jar, Files.readAllBytes(localJar));
        assertStarted();
    }

    @Test
    void startsUpToDateLauncherWithoutDownloading() throws Exception {
        serve(true, true);
        FileTime past = installLocalJar(jar);

        assertEquals(0, runBootstrap());
        // An unchanged modification time shows the jar was not rewritten, because installLocalJar
        // set it to a fixed past value.
        assertEquals(past, Files.getLastModifiedTime(localJar));
        assertStarted();
    }

    @Test
    void replacesStaleLauncher() throws Exception {
        serve(true, true);
        installLocalJar("old launcher".getBytes(StandardCharsets.UTF_8));

        assertEquals(0, runBootstrap());
        assertArrayEquals(jar, Files.readAllBytes(localJar));
        assertStarted();
    }

    @Test
    void startsExistingLauncherWhenMd5IsUnreadable() throws Exception {
        // No md5 file is served, so the remote digest cannot be read, yet the existing jar is
        // expected to start.
        serve(false, true);
        installLocalJar(jar);

        assertEquals(0, runBootstrap());
        assertStarted();
    }

    @Test
    void failsWhenDownloadFails() throws Exception {
        // Only the md5 is served, so the jar request finds no file; the bootstrap must exit with 1
        // and leave no jar behind.
        serve(true, false);

        assertEquals(1, runBootstrap());
        assertFalse(Files.exists(localJar));
        assertFalse(output.contains("launcher started"), output);
    }

    @Test
    void failsWhenDownloadIsCut() throws Exception {
        // serve writes the md5 file that the handler below reads back; the served folder's jar is
        // not used in this test.
        serve(true, false);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean md5 = exchange.getRequestURI().getPath().equals("/md5");
            byte[] body = md5 ? Files.readAllBytes(served.resolve("md5")) : jar;
            exchange.sendResponseHeaders(200, body.length);
            // The header declares the full jar length but only half is written before closing, so
            // a 2000-byte jar sends 1000 bytes and the client sees a truncated body.
            exchange.getResponseBody().write(body, 0, md5 ? body.length : body.length / 2);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(1, runBootstrap());
        } finally {
            server.stop(0);
        }
        assertFalse(output.contains("launcher started"), output);
    }

    private void assertStarted() {
        assertTrue(output.contains("launcher started in " + installDir), output);
    }

    private void serve(boolean md5, boolean launcher) throws Exception {
        if (md5) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(jar);
            // BigInteger with signum 1 reads the digest as unsigned so no minus sign appears,
            // %032x keeps leading zeros to give 32 hex digits, and %n appends the line separator.
            Files.write(served.resolve("md5"), String.format("%032x%n", new BigInteger(1, digest)).getBytes(StandardCharsets.UTF_8));
        }
        if (launcher) {
            Files.write(served.resolve("launcher.jar"), jar);
        }
    }

    private FileTime installLocalJar(byte[] content) throws IOException {
        Files.createDirectories(installDir);
        Files.write(localJar, content);
        // A fixed past time that any rewrite of the file would replace, which
        // startsUpToDateLauncherWithoutDownloading relies on.
        FileTime past = FileTime.fromMillis(1500000000000L);
        Files.setLastModifiedTime(localJar, past);
        return past;
    }

    private int runBootstrap() throws Exception {
        Path log = home.resolve("output.txt");
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The folder or jar holding the compiled Bootstrap class becomes the child's classpath.
        String classes = Paths.get(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // stderr is merged into stdout and sent to a log file, so output holds both streams for
        // the assertions and failure messages.
        Process process = new ProcessBuilder(java, "-Duser.home=" + home, "-Dbootstrap.baseUrl=" + baseUrl,
                "-cp", classes, Bootstrap.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The 60-second limit stops a hanging bootstrap from blocking the build, and exitValue is
        // only called once the process has ended.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the bootstrap did not end");
        output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        return process.exitValue();
    }

    private static byte[] launcherJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Launched.class.getName());
        String entry = Launched.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            out.putNextEntry(new JarEntry(entry));
            // Copies Launched's compiled class file into the jar, so the manifest's Main-Class
            // resolves when the jar runs on its own.
            Files.copy(Paths.get(Launched.class.getResource("/" + entry).toURI()), out);
        }
        return bytes.toByteArray();
    }
}
