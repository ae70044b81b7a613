package com.zennelio.miya.uitls.httputil;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one shared executor for HTTP requests and the background work of the chat and screens.
 * Threads are made as needed and reused, so a task that blocks (waiting for a lock or a reply)
 * never holds up the others.
 */
public final class RequestExecutor {

	private RequestExecutor() {
	}

	public static Executor getExecutor() {
		return ExecutorHolder.executor;
	}

	// created on first use
	static final class ExecutorHolder {
		static final ExecutorService executor = Executors.newCachedThreadPool();
	}
}
