package com.ai.bayes.scenario;

import java.util.List;

public enum ScenarioCommand {
    EXECUTE, SHUTDOWN;

    /**
     * EXECUTE once a scenario is created, finished or stopped, SHUTDOWN while it runs, and
     * nothing while it stops.
     */
    public static List<ScenarioCommand> getPossibleCommands(ScenarioStatus status) {
        switch (status) {
            case RUNNING:
                return List.of(SHUTDOWN);
            case STOPPING:
                return List.of();
            default:
                return List.of(EXECUTE);
        }
    }
}
