/*
 * Logback size trigger that rolls the log over once the active file reaches the configured maximum
 * size.
 */
package com.elrora.configuration;

import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;

public class CustomSizeBasedTriggeringPolicy<E> extends SizeBasedTriggeringPolicy<E>{
	@Override
	public boolean isTriggeringEvent(File activeFile, E event) {
		// Parses the size text on every call. For example, 5MB gives 5242880 bytes, and a file of
		// exactly that size already triggers.
		return activeFile.length() >= FileSize.valueOf(getMaxFileSize()).getSize();
	}

}
