package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.ScenarioFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesScenarioUtil {
    private static final Log m_log = LogFactory.getLog(BayesScenarioUtil.class);

    public enum BNType {PARENT, CHILD}

    /**
     * A successful result makes its node observed as the result's state; a failed one marks the
     * node skipped.
     */
    public static TestScenarioListener createDefaultTestScenarioListener(BayesianNetwork bn, TestScenarioGoal goal, BNType type) {
        return (nodeName, r) -> {
            if (r.isSuccess()) {
                bn.setObservation(nodeName, r.getObserverState());
            } else {
                m_log.info("createDefaultTestScenarioListener() test of " + nodeName + " failed, the node is skipped");
                bn.setSkipped(nodeName);
            }
        };
    }

    /**
     * The same on the child network; then, once the child's target node is defined there, the
     * parent network observes that node as the child's inferred state.
     */
    public static TestScenarioListener createDefaultTestScenarioListener(BayesianNetwork parentBn, BayesianNetwork childBn, TestScenarioGoal goal, BNType type) {
        TestScenarioListener childListener = createDefaultTestScenarioListener(childBn, goal, type);
        return (nodeName, r) -> {
            childListener.processTestResult(nodeName, r);
            String target = goal.getTargetNode();
            if (childBn.isNodeDefined(target)) {
                parentBn.setObservation(target, childBn.getInferredState(target));
            }
        };
    }

    /**
     * A scenario for each node whose child network loads, aiming at that node with the parent
     * goal's condition and mode. A network that fails to load is logged and skipped.
     */
    public static List<TestScenario> loadAllBNNetworks(BayesianNetwork bn, TestScenarioGoal goal) {
        List<TestScenario> scenarios = new ArrayList<>();
        for (String node : bn.getAllBNNodes()) {
            try {
                BayesianNetwork childBn = BayesianNetwork.loadBNFromURL(bn.getBNUrl(node));
                TestScenarioGoal childGoal = new TestScenarioGoal(node, goal.getCondition(), goal.isTroubleShooting());
                scenarios.add(ScenarioFactory.getScenario(new TestScenarioInput(childBn, childGoal)));
            } catch (Exception e) {
                m_log.error("loadAllBNNetworks() network of " + node + " not loaded: " + e.getLocalizedMessage());
            }
        }
        return scenarios;
    }
}
