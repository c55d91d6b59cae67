package com.lanvolia.studio.main.shader.log;

/**
 * The logger of the shader classes. Nothing logs through it yet.
 */
public class Logger {
}
