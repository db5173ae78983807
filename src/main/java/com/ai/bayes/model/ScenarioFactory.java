/*
 * Wraps the input in a new TestScenario, with no registry, listeners or children attached.
 */
package com.ai.bayes.model;

import com.ai.bayes.scenario.TestScenario;
import com.ai.bayes.scenario.TestScenarioInput;

public class ScenarioFactory {
	public static TestScenario getScenario(TestScenarioInput testScenarioInput) {
		return new TestScenario(testScenarioInput);
	}
}
