// Stand-in for the platform's temp file cache (the type of CacheFactory.getTempFileCache()): saves the stream to a
// local temp file and returns its file URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            Path file = Files.createTempFile("tempfile", "-" + name.replaceAll("[\\\\/:*?\"<>|]", "_"));
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
