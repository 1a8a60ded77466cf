// Stand-in for the platform class kd.bos.algo.util.io.IOUtils: closes resources, ignoring nulls and swallowing failures.
package kd.bos.algo.util.io;

import java.util.Arrays;
import java.util.Collection;

public class IOUtils {

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // closing is best effort
            }
        }
    }

    public static void closeAllQuietly(AutoCloseable... closeables) {
        if (closeables != null) {
            closeAllQuietly(Arrays.asList(closeables));
        }
    }

    public static void closeAllQuietly(Collection<? extends AutoCloseable> closeables) {
        if (closeables != null) {
            closeables.forEach(IOUtils::closeQuietly);
        }
    }
}
