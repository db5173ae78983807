package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gives a scenario the (node, test) pairs to run next. The tests are TestCommand plug-ins found
 * with ServiceLoader and matched by name to a node's sensor property.
 */
public abstract class TestCommandRegistry {
    private static final Log m_log = LogFactory.getLog(TestCommandRegistry.class);
    protected final BayesianNetwork bayesianNetwork;
    private final Map<String, TestCommand> testCommands = new HashMap<>();

    protected TestCommandRegistry(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
        for (TestCommand testCommand : ServiceLoader.load(TestCommand.class)) {
            testCommands.put(testCommand.getName(), testCommand);
        }
    }

    /**
     * The pairs to run next; empty when none is left.
     */
    public abstract List<Pair<String, TestCommand>> getNextCommands();

    /**
     * The plug-in named by the node's sensor property; null when none is registered.
     */
    protected TestCommand getTestCommand(String node) {
        String sensor = BayesPropertiesUtil.getStringValue(bayesianNetwork.getProperties(node), BayesianNetwork.SENSOR);
        TestCommand testCommand = testCommands.get(sensor);
        if (testCommand == null) {
            m_log.warn("getTestCommand(" + node + ") no test plug-in named " + sensor);
        }
        return testCommand;
    }
}
