/*
 * Hands out tests one at a time, and each node's test at most once. Every call re-sorts the nodes
 * not yet handed out, so the order reflects the latest observations. It returns only the best pair
 * that has a plug-in.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gives one test at a time: the best by the strategy of those not handed out yet.
 */
public class BayesCommandTroubleShootingRegistry extends TestCommandRegistry {
    private final PrioritySortingStrategy sortingStrategy;
    private final Set<String> handedOut = new HashSet<>();

    public BayesCommandTroubleShootingRegistry(PrioritySortingStrategy sortingStrategy, BayesianNetwork bayesianNetwork) {
        super(bayesianNetwork);
        this.sortingStrategy = sortingStrategy;
    }

    @Override
    public List<Pair<String, TestCommand>> getNextCommands() {
        List<String> nodes = new ArrayList<>(bayesianNetwork.getAllNodesWithTests());
        nodes.removeAll(handedOut);
        for (String node : sortingStrategy.sort(bayesianNetwork, nodes)) {
            // The node is marked before the plug-in check, so a node without a plug-in is dropped
            // for good and the next candidate is tried in the same call.
            handedOut.add(node);
            TestCommand testCommand = getTestCommand(node);
            if (testCommand != null) {
                return List.of(new Pair<>(node, testCommand));
            }
        }
        // Empty once no candidate remains, which makes a troubleshooting scenario turn to its
        // children or stop.
        return List.of();
    }
}
