/*
 * Closes a stream, doing nothing for null and ignoring any IOException the close throws.
 */
package app.support;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    public static void closeQuietly(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            // nothing to do, the stream is finished with
        }
    }
}
