package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * A repair, found with ServiceLoader and matched by name to a node's action property.
 */
public interface RepairAction {
    public String getName();

    public ActionResult action(TestSessionContext sessionContext);
}
