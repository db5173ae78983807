package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * One executable test. Its name and supported states describe it to the scenario.
 */
public interface TestCommand
{
	/**Executes the test in the given session context and returns its result.*/
	public TestResult execute(TestSessionContext sessionContext);

	public String getName();

	public String[] getSupportedStates();
	
	
}
