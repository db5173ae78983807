package com.ai.bayes.scenario;

/**
 * Told of each result a scenario gets, with the node whose test gave it.
 */
public interface TestScenarioListener {
    public void processTestResult(String nodeName, TestResult r);
}
