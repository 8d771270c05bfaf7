package com.mivorio.dev546104.app982002;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for pending intents.
 */
final class IdGenerator {
	/**
	 * Starts at 1000, clear of the request code 0 the service uses.
	 */
	private static final AtomicInteger NEXT = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		// Atomic, so threads never get the same code.
		return NEXT.getAndIncrement();
	}
}
