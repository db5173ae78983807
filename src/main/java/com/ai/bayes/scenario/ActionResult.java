/*
 * Outcome of a repair; its one method lets a lambda implement it.
 */
package com.ai.bayes.scenario;

public interface ActionResult {
    public boolean isSuccess();
}
