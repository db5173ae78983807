package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * What a scenario's network infers from the results it has got so far.
 */
public class TestScenarioResult {
    private final BayesianNetwork bayesianNetwork;

    public TestScenarioResult(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
    }

    /**
     * A Fault for each node whose most likely state is neither OK nor one of its OkStates.
     */
    public List<Fault> getAllNodesWithFaultResult() {
        List<Fault> faults = new ArrayList<>();
        for (String node : bayesianNetwork.getAllNodes()) {
            String state = bayesianNetwork.getMostLikelyState(node);
            if (state != null && !state.equals("OK") && !bayesianNetwork.getOKStates(node).contains(state)) {
                faults.add(new Fault(node, state, bayesianNetwork.queryProbabilityValue(node, state)));
            }
        }
        return faults;
    }
}
