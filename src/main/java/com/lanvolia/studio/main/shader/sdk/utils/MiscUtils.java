/*
 * Lets cleanup code close a stream that may never have been opened (null) without wrapping the
 * call in its own try block.
 */
package com.lanvolia.studio.main.shader.sdk.utils;

import java.io.Closeable;
import java.io.IOException;

public class MiscUtils {

    /**
     * Closes the stream if there is one, swallowing the failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
