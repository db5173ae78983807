/*
 * Lifecycle states; ScenarioCommand maps each to its allowed commands.
 */
package com.ai.bayes.scenario;

public enum ScenarioStatus {
    CREATED, RUNNING, FINISHED, STOPPING, STOPPED
}
