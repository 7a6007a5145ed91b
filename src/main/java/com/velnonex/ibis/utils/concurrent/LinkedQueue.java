package com.velnonex.ibis.utils.concurrent;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded thread-safe FIFO queue of the received connections; poll() returns null when it is
 * empty.
 */
public class LinkedQueue extends LinkedBlockingQueue<Object> {

	private static final long serialVersionUID = 1L;
}
