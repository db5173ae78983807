package com.ai.bayes.scenario;

import com.ai.bayes.model.Condition;

/**
 * What a scenario aims at: the condition to meet on its target node, and whether it troubleshoots
 * (one test at a time) or diagnoses (every test in rounds).
 */
public class TestScenarioGoal {
    private final String targetNode;
    private final Condition condition;
    private final boolean troubleShooting;

    public TestScenarioGoal(String targetNode, Condition condition, boolean troubleShooting) {
        this.targetNode = targetNode;
        this.condition = condition;
        this.troubleShooting = troubleShooting;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public Condition getCondition() {
        return condition;
    }

    public boolean isTroubleShooting() {
        return troubleShooting;
    }
}
