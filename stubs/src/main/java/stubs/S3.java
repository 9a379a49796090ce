package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for Amazon S3 (alarm clips): s3proxy with its filesystem backend, run in this process
 * on 127.0.0.1, no authorization. Each start copies seed/s3/, or s3/ in the folder that the
 * STUBS_SEED environment variable names (one folder per bucket, keys as paths:
 * <bucket>/<HubId>/<dd-MM-yyyy-HH-mm-ss>/<Camera-Name>/<file>) into a fresh data folder
 * under target/run/. Run from stubs/ with target/classes and target/s3proxy/* on the class path;
 * s3proxy is loaded by name, as its jar is not among target/lib.
 */
public final class S3 {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18086");
        Path data = Paths.get("target", "run", "s3-data").toAbsolutePath();
        delete(data);
        copy(Paths.get(System.getenv().getOrDefault("STUBS_SEED", "seed"), "s3"), data);

        Properties properties = new Properties();
        properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port);
        properties.setProperty("s3proxy.authorization", "none");
        properties.setProperty("jclouds.provider", "filesystem");
        properties.setProperty("jclouds.filesystem.basedir", data.toString());
        Path file = Paths.get("target", "run", "s3proxy.properties");
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "s3 stand-in");
        }

        // Starts Jetty and returns; its threads keep the process running.
        Class.forName("org.gaul.s3proxy.Main").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {"--properties", file.toString()});
        Http.ready("s3", port);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
