package com.ai.bayes.scenario;

/**
 * A node whose most likely state is a fault, with that state's probability.
 */
public class Fault {
    private final String node;
    private final String state;
    private final double probability;

    public Fault(String node, String state, double probability) {
        this.node = node;
        this.state = state;
        this.probability = probability;
    }

    public String getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node + "=" + state + " (" + probability + ")";
    }
}
