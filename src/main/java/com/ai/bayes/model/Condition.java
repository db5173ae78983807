package com.ai.bayes.model;

/**
 * Met when the probability of the stop state reaches the threshold.
 */
public class Condition {
	private final String stopState;
	private final double threshold;

	public Condition(String stopState, double threshold) {
		this.stopState = stopState;
		this.threshold = threshold;
	}

	public String getStopState() {
		return stopState;
	}

	public boolean isTrue(double probability) {
		return probability >= threshold;
	}

	@Override
	public String toString() {
		return "P(" + stopState + ") >= " + threshold;
	}
}
