package com.garvavia.edu.lltexam;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubs.server.StubServer;

/**
 * Runs the server stand-in on a free port over a copy of stubs/server/files, and points the
 * app's host names at it through the JVM's proxy settings.
 */
public class StubServerRule extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    public StubServer server;
    public File root;

    @Override
    protected void before() throws Throwable {
        folder.create();
        root = folder.getRoot();
        // The path is relative to the working folder, so the tests must run from the project's
        // root.
        Path files = Paths.get("stubs/server/files");
        try (Stream<Path> paths = Files.walk(files)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk lists each directory before its contents, so a folder exists before
                // files are copied into it. The start folder itself maps to root.
                Path target = root.toPath().resolve(files.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        // Port 0 lets the system pick a free port.
        server = new StubServer(0, root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Override
    protected void after() {
        server.stop();
        // Cleared so that later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        folder.delete();
    }

    /** Replaces the first line of ver.txt, the update check's answer. */
    public void serveVersion(String line) throws IOException {
        Files.write(root.toPath().resolve("downloads.example/exam/ver.txt"), (line + "\n").getBytes(Charset.forName("GB2312")));
    }
}
