package com.ixrorio.hsp.core;

/**
 * A handler that is called on the UI thread.
 */
public abstract class HSPUiResHandler implements HSPResHandler {
}
