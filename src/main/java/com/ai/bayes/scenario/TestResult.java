/*
 * Outcome of one test: success, name, observed state, raw data.
 */
package com.ai.bayes.scenario;

public interface TestResult
{
	public boolean isSuccess();

	public String getName();

	public String getObserverState();

	public String getRawData();
	
}
