/*
 * Returns a new Logger on each call; no instance is shared.
 */
package com.lanvolia.studio.main.shader.log;

public class LoggerFactory {

    public static Logger getLogger() {
        return new Logger();
    }
}
