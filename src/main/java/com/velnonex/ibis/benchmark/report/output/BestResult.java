/*
 * Holds a value and its client count, and keeps the highest value seen. update replaces both only
 * on a strictly greater value, so ties keep the first pair.
 */
package com.velnonex.ibis.benchmark.report.output;

public class BestResult {

	private int value = 0;
	private int client = 0;

	public BestResult(int value, int client) {
		this.value = value;
		this.client = client;
	}

	public int getValue() {
		return this.value;
	}

	public int getClients() {
		return this.client;
	}

	public void update(final int value, final int client) {
		if (value > this.value) {
			this.value = value;
			this.client = client;
		}
	}
}
