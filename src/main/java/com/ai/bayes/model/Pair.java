package com.ai.bayes.model;

/**
 * Two values side by side, as setPriors and getProbabilities pass them.
 */
public class Pair<A, B> {
	public final A fst;
	public final B snd;

	public Pair(A fst, B snd) {
		this.fst = fst;
		this.snd = snd;
	}
}
