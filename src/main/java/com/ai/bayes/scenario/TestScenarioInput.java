/*
 * Holds the network and goal that a TestScenario is built from; TestScenario reads both through it
 * on every getter call.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

public class TestScenarioInput {
    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;

    public TestScenarioInput(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }

    @Override
    public String toString() {
        // Flattens the goal's fields into the text that TestScenario.execute logs; a null goal
        // throws NullPointerException here.
        return "TestScenarioInput{bayesianNetwork=" + bayesianNetwork +
                ", targetNode=" + testScenarioGoal.getTargetNode() +
                ", condition=" + testScenarioGoal.getCondition() +
                ", troubleShooting=" + testScenarioGoal.isTroubleShooting() + '}';
    }
}
