/*
 * Collects all RepairAction providers into a name map at construction. getRepairAction first
 * checks the node's comma-separated triggered states, then looks up the plug-in named by its
 * action property.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds a node's repair: the RepairAction plug-in, found with ServiceLoader, named by its action
 * property.
 */
public class ActionRegistry {
    private static final Log m_log = LogFactory.getLog(ActionRegistry.class);
    private final BayesianNetwork bayesianNetwork;
    /**
     * Keyed by getName; of two providers with the same name, the one loaded later replaces the
     * earlier.
     */
    private final Map<String, RepairAction> repairActions = new HashMap<>();

    public ActionRegistry(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
        for (RepairAction repairAction : ServiceLoader.load(RepairAction.class)) {
            repairActions.put(repairAction.getName(), repairAction);
        }
    }

    /**
     * The node's action when inferredState is one of its triggeredStates; else null.
     */
    public RepairAction getRepairAction(String node, String inferredState) {
        String methodWithParams = "getRepairAction(" + node + "," + inferredState + ")";
        Vector properties = bayesianNetwork.getProperties(node);
        // A triggeredStates value of "LOW, EMPTY" becomes [LOW, EMPTY], so "EMPTY" passes and "OK"
        // returns null; without the property the list is empty and the result is always null.
        if (!BayesPropertiesUtil.getStringValues(properties, BayesianNetwork.TRIGGERED_STATES, ",").contains(inferredState)) {
            return null;
        }
        String action = BayesPropertiesUtil.getStringValue(properties, BayesianNetwork.ACTION);
        RepairAction repairAction = repairActions.get(action);
        // An absent action property gives a null key, which is looked up and logged like an
        // unknown name.
        if (repairAction == null) {
            m_log.warn(methodWithParams + " no action plug-in named " + action);
        }
        return repairAction;
    }
}
