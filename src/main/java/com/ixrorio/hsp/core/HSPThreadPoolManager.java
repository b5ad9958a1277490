/*
 * Tasks run one at a time, so a slow network call delays every later task; tests rely on this
 * order to wait for the pool to drain.
 */
package com.ixrorio.hsp.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one shared executor. It runs one task at a time, in the order given, so that the
 * tasks that read and rewrite the terms queue file never overlap.
 */
public class HSPThreadPoolManager {

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	public static void execute(Runnable task) {
		sExecutor.execute(task);
	}
}
