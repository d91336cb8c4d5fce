package ca.weblite.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying helper.
 */
public class CopyTool {

    /**
     * Copies everything from in to out, then closes both streams.
     * @param in The stream to read.
     * @param out The stream to write.
     * @throws IOException If reading or writing fails.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams close even when transferTo throws; out closes before in.
        try (InputStream i = in; OutputStream o = out) {
            i.transferTo(o);
        }
    }
}
