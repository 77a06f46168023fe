package com.i2c.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The shared logger of the library, on java.util.logging. Its records go to the root logger's
 * console handler, which shows INFO and above.
 */
public class I2cLogger {

	public static final Logger logger = Logger.getLogger("com.i2c");

	public static final Level FINEST = Level.FINEST;
	public static final Level FINE = Level.FINE;
	public static final Level CONFIG = Level.CONFIG;
	public static final Level INFO = Level.INFO;
	public static final Level WARNING = Level.WARNING;
	public static final Level SEVERE = Level.SEVERE;
}
