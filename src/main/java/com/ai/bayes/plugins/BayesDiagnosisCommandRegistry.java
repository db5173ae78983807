/*
 * Returns one pair for every node that has tests and a registered sensor plug-in on each call, so
 * every diagnosis round reruns all of them.
 */
package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the test of every node that has one, each round.
 */
public class BayesDiagnosisCommandRegistry extends TestCommandRegistry {
    public BayesDiagnosisCommandRegistry(BayesianNetwork bayesianNetwork) {
        super(bayesianNetwork);
    }

    @Override
    public List<Pair<String, TestCommand>> getNextCommands() {
        List<Pair<String, TestCommand>> commands = new ArrayList<>();
        for (String node : bayesianNetwork.getAllNodesWithTests()) {
            TestCommand testCommand = getTestCommand(node);
            // A node with no plug-in is left out of this round; getTestCommand has already logged
            // it.
            if (testCommand != null) {
                commands.add(new Pair<>(node, testCommand));
            }
        }
        return commands;
    }
}
