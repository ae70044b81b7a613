package com.zennelio.miya.uitls.httputil;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one shared thread pool for HTTP requests and background work of the chat and screens.
 */
public final class RequestExecutor {

	private static final int POOL_SIZE = 6;

	private RequestExecutor() {
	}

	public static Executor getExecutor() {
		return ExecutorHolder.executor;
	}

	// created on first use
	static final class ExecutorHolder {
		static final ExecutorService executor = Executors
				.newFixedThreadPool(POOL_SIZE);
	}
}
