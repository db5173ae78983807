/*
 * Turns a Bayesian network and a goal into a runnable scenario. The constructors only build the
 * TestScenarioInput, and the rest is built on each execute call. execute stores the network in the
 * session and calls initScenario. initScenario first fills a node-to-registry map through
 * initRegistries, then gets the main scenario from ScenarioFactory, attaches listeners and one
 * child scenario per loadable sub-network, and the scenario is then run. Status goes from CREATED
 * to RUNNING, then to FINISHED, STOPPING or STOPPED. Each ActionScenarioListener stores every
 * result in mapTestResult and runs any repair action found for a node's inferred state.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

public class ScenarioConfig implements Comparable {
    private static final Log m_log = LogFactory.getLog(ScenarioConfig.class);

    /**
     * Stays null until execute runs initScenario, so getMainTestScenario returns null before the
     * first run.
     */
    private TestScenario testScenario;
    /**
     * Keyed by each child goal's target node and rebuilt on every initScenario. A later child with
     * the same target replaces the earlier one here, but both are still added to the main
     * scenario.
     */
    private Map<String, TestScenario> mapChildScenarios = new HashMap<>();

    /**
     * Written by execute, shutdownAndAwaitTermination and the diagnosis listener, and read by
     * getAvailableNextCommands to pick the allowed commands.
     */
    ScenarioStatus scenarioStatus = ScenarioStatus.CREATED;
    /**
     * Only initRegistries sets this, and nothing resets it to false, so it is meaningful only
     * after execute.
     */
    boolean troubleshooting;
    /**
     * Stays -1 until initResources copies the session id; compareTo orders scenarios by this
     * value.
     */
    Long ID = -1L;
    String name = "scenario";

    Object resource;
    TestSessionContext testSessionContext = null;
    TestScenarioInput testScenarioInput;
    /**
     * Read from Config once per instance and applied to the main scenario in initScenario as
     * seconds.
     */
    private int testFrequency = Config.getInstance().getDefaultPollingFrequency();
    /**
     * Copied onto the main scenario each time initScenario runs, but never onto child scenarios.
     */
    ArrayList<TestScenarioListener> externalTestScenarioListenerList = new ArrayList<>();
    /**
     * Marker result names that the diagnosis listener in execute matches to change the status.
     */
    public static final String END_MESSAGE = "END_MESSAGE_TEST_SCENARIO";
    public static final String STOPPING_MESSAGE = "STOPPING_MESSAGE_TEST_SCENARIO";

    //Map used to store result for each executed test against BN node name.
    private Map<String, Object> mapTestResult = new ConcurrentHashMap<>();

    public ScenarioConfig(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        testScenarioInput = new TestScenarioInput(bayesianNetwork, testScenarioGoal);
    }

    /**
     * Also renames the caller's network to the same name, so the network object itself is changed.
     */
    public ScenarioConfig(String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(bayesianNetwork, testScenarioGoal);
        bayesianNetwork.setName(name);
        this.name = name;
    }

    /**
     * resource can later be replaced by the session's RESOURCE attribute in initResources.
     */
    public ScenarioConfig(Object resource, String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(name, bayesianNetwork, testScenarioGoal);
        this.resource = resource;
    }

    private void initScenario() {
        String methodWithParams = "initScenario()";
        m_log.debug(methodWithParams);
        // Built fresh on every run, so registries from a previous execute are never reused.
        Map<String, TestCommandRegistry> testCommandRegistry = new HashMap<>();
        initRegistries(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal(), testScenarioInput, testCommandRegistry);

        // Created after initRegistries because the registry lookup below needs the goal's target
        // node to already have an entry.
        testScenario = ScenarioFactory.getScenario(testScenarioInput);
        testScenario.setShutdownFlag(false);
        testScenario.setTestFrequencyInSeconds(testFrequency);
        // Uses the entry put for the goal's target node, unless a network node with the same name
        // and a loadable URL overwrote it.
        testScenario.setTestCommandRegister(testCommandRegistry.get(testScenario.getTestScenarioGoal().getTargetNode()));

        //Add default test scenario listener.
        testScenario.addTestScenarioListener(BayesScenarioUtil.createDefaultTestScenarioListener(testScenario.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal(), BayesScenarioUtil.BNType.PARENT));

        //Add external test scenario listener.
        for (TestScenarioListener listener : externalTestScenarioListenerList) {
            testScenario.addTestScenarioListener(listener);
        }

        // The main scenario and each child get their own ActionScenarioListener, each bound to its
        // own network.
        attachActionsToScenario(testScenario, testScenarioInput.getBayesianNetwork());

        List<TestScenario> tests = BayesScenarioUtil.loadAllBNNetworks(testScenario.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());
        // Cleared before refilling so children from an earlier run do not stay reachable through
        // getChildTestScenario.
        mapChildScenarios.clear();

        for (TestScenario ts : tests) {
            // Null when initRegistries had no URL for this node or failed to load its network.
            ts.setTestCommandRegister(testCommandRegistry.get(ts.getTestScenarioGoal().getTargetNode()));

            //Add default test scenario listener for child scenarios
            ts.addTestScenarioListener(BayesScenarioUtil.createDefaultTestScenarioListener(testScenario.getBayesianNetwork(), ts.getBayesianNetwork(), ts.getTestScenarioGoal(), BayesScenarioUtil.BNType.CHILD));

            attachActionsToScenario(ts, ts.getBayesianNetwork());
            testScenario.addTestScenario(ts);
            mapChildScenarios.put(ts.getTestScenarioGoal().getTargetNode(), ts);
        }
    }

    /**
     * Builds one registry for the goal's target node and one for each network node whose
     * sub-network URL loads. In troubleshooting mode each registry gets a PrioritySortingStrategy
     * built from that node and the goal's condition. In diagnosis mode it gets a plain
     * BayesDiagnosisCommandRegistry. A failed load is logged and skipped, and leaves no entry for
     * that node.
     */
    private void initRegistries(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal, TestScenarioInput testScenarioInput, Map<String, TestCommandRegistry> testCommandRegistry) {
        String methodWithParams = "initRegistries()";
        m_log.debug(methodWithParams);
        if (testScenarioGoal.isTroubleShooting()) {
            // Side effect that execute later reads to choose between the troubleshooting and
            // diagnosis paths.
            troubleshooting = true;
            m_log.info(methodWithParams + " this is troubleshooting scenario");
            PrioritySortingStrategy sortingStrategy = new PrioritySortingStrategy(testScenarioGoal.getTargetNode(), testScenarioGoal.getCondition());
            testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesCommandTroubleShootingRegistry(sortingStrategy, testScenarioInput.getBayesianNetwork()));

            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(methodWithParams + " try to load BN " + node);
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                // A node without a URL gets no registry.
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        sortingStrategy = new PrioritySortingStrategy(node, testScenarioGoal.getCondition());
                        testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(sortingStrategy, bn));
                        m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(methodWithParams + e1.getLocalizedMessage());
                    }
                }
            }
        } else {
            m_log.info(methodWithParams + " this is a diagnosis scenario");
            testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesDiagnosisCommandRegistry(bayesianNetwork));
            for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                m_log.info(methodWithParams + " try to load BN " + node);
                URL bnUrl = bayesianNetwork.getBNUrl(node);
                if (bnUrl != null) {
                    try {
                        BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                        testCommandRegistry.put(node, new BayesDiagnosisCommandRegistry(bn));
                        m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                    } catch (Exception e1) {
                        m_log.error(methodWithParams + e1.getLocalizedMessage());
                    }
                }
            }
        }
    }

    private void attachActionsToScenario(TestScenario scenario, BayesianNetwork bayesianNetwork) {
        String methodWithParams = "attachActionsToScenario(...)";
        m_log.debug(methodWithParams);
        scenario.addTestScenarioListener(new ActionScenarioListener(bayesianNetwork));
    }

    /**
     * Only takes effect for the next execute, because initScenario copies this list at that point.
     */
    public void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        externalTestScenarioListenerList.add(testScenarioListener);
    }

    /**
     * Allowed only while RUNNING. A troubleshooting run is already FINISHED when execute returns,
     * and a diagnosis run that got STOPPING_MESSAGE is STOPPING, so both cases throw here.
     */
    public void shutdownAndAwaitTermination() throws Exception {
        String methodWithParams = "shutdownAndAwaitTermination()";
        m_log.info(methodWithParams);
        if (scenarioStatus.equals(ScenarioStatus.RUNNING)) {
            testScenario.shutdownAndAwaitTermination();
            scenarioStatus = ScenarioStatus.STOPPED;
        } else {
            throw new Exception("Not possible to shutdown a scenario in the mode " + scenarioStatus);
        }

    }


    /**
     * Reads the goal directly, so it is correct even before execute, unlike the troubleshooting
     * field.
     */
    public boolean isTroubleShooting() {
        return testScenarioInput.getTestScenarioGoal().isTroubleShooting();
    }

    /**
     * Returns null before the first execute and for a node that has no child scenario.
     */
    public TestScenario getChildTestScenario(String name) {
        return mapChildScenarios.get(name);
    }

    /**
     * Needs setSessionContext to have been called first, because the overload calls getId on the
     * context.
     */
    public void execute() {
        execute(testSessionContext);
    }

    /**
     * The network goes into the session before initScenario. initResources runs after it, so ID
     * and resource are set before the status becomes RUNNING and the scenario runs. This overload
     * does not store the context in the field.
     */
    public void execute(TestSessionContext testSessionContext) {
        String message = "EXECUTE SCENARIO [" + testSessionContext.getId() + "]";
        testSessionContext.setAttribute("BN_NETWORK", getBayesianNetwork());
        initScenario();
        initResources(testSessionContext);
        scenarioStatus = ScenarioStatus.RUNNING;
        m_log.info(message);

        //A troubleshooting scenario is finished here; log the nodes found in a fault state
        if (troubleshooting) {
            testScenario.execute(testSessionContext);
            // Set once testScenario.execute returns, with no marker message involved.
            scenarioStatus = ScenarioStatus.FINISHED;
            for (Fault testFault : testScenario.getTestScenarioResult().getAllNodesWithFaultResult()) {
                m_log.info(message + ">>node that had most likely state different from OK: " + testFault);
            }

        } else {
            // In diagnosis mode the status changes only when a result named END_MESSAGE or
            // STOPPING_MESSAGE reaches this listener, which is registered before the run starts.
            testScenario.addScenarioListener(new TestScenarioListener(){
                @Override
                public void processTestResult(String nodeName, TestResult r) {
                    // Any other result name leaves the status as it is, so a diagnosis run stays
                    // RUNNING until a marker arrives.
                    if (r.getName().equals(END_MESSAGE)) {
                        scenarioStatus = ScenarioStatus.FINISHED;
                    }
                    if ((r.getName().equals(STOPPING_MESSAGE))) {
                        scenarioStatus = ScenarioStatus.STOPPING;
                    }
                }
            });
            testScenario.execute(testSessionContext);
        }

    }

    /**
     * The allowed commands depend only on the current status.
     */
    public synchronized List<ScenarioCommand> getAvailableNextCommands() {
        return ScenarioCommand.getPossibleCommands(scenarioStatus);
    }

    /**
     * Overwrites ID with the session id. resource becomes the session's RESOURCE attribute, and
     * the current resource is passed as the second argument.
     */
    private void initResources(TestSessionContext testSessionContext) {
        ID = testSessionContext.getId();
        resource = testSessionContext.getAttribute("RESOURCE", resource);
    }

    /**
     * Only affects scenarios that initScenario builds after this call.
     */
    public void setTestFrequency(int seconds) {
        testFrequency = seconds;
    }

    public int getTestFrequency() {
        return testFrequency;
    }


    public BayesianNetwork getBayesianNetwork() {
        return testScenarioInput.getBayesianNetwork();
    }

    public TestScenario getMainTestScenario() {
        return testScenario;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }

    public Long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public void setSessionContext(TestSessionContext testSessionContext) {
        // initResources runs before the field is stored, so ID and resource reflect this context
        // right away.
        initResources(testSessionContext);
        this.testSessionContext = testSessionContext;
    }

    public TestScenarioInput getTestScenarioInput() {
        return testScenarioInput;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable forces this cast, so comparing with a non-ScenarioConfig object
        // throws ClassCastException.
        ScenarioConfig sc = (ScenarioConfig) o;
        return getID().compareTo(sc.getID());
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    @Override
    public String toString() {
        return "ScenarioConfig{" +
                "ID=" + ID +
                '\'' +
                ", name='" + name +
                ", troubleshooting=" + troubleshooting +
                ", resource=" + resource +
                ", testScenarioInput=" + testScenarioInput +
                ", testFrequency=" + testFrequency +
                ", scenarioStatus=" + scenarioStatus +
                '}';
    }

    /**
     * An inner class, so it reads the outer resource, ID, name and mapTestResult at the time each
     * result arrives.
     */
    private class ActionScenarioListener implements TestScenarioListener {
        private BayesianNetwork bayesianNetwork;
        ActionRegistry actionRegistry;
        Collection<String> nodes;

        private ActionScenarioListener(BayesianNetwork bayesianNetwork) {
            this.bayesianNetwork = bayesianNetwork;
            // The node list is read once here, so nodes added to the network later are not
            // checked.
            nodes = bayesianNetwork.getAllNodes();
            actionRegistry = new ActionRegistry(bayesianNetwork);
        }

        @Override
        public void processTestResult(String nodeResult, TestResult r) {
            m_log.info("ProcessTestResult " + nodeResult + "," + r.getName() + "[" + r.getObserverState() + "]");
            updateTestMap(nodeResult, r);
            for (String node : nodes) {
                String inferredState = bayesianNetwork.getInferredState(node);
                if (inferredState == null) {
                    m_log.debug("no inferred state for the node " + node + " , triggered by the node: " + r.getName());
                    continue;
                }

                RepairAction action = actionRegistry.getRepairAction(node, inferredState);
                if (action != null) {
                    m_log.info("Found action (" + action.getName() + ")" + "  for the node [" + node + "]" + ", triggered by " + r.getName() + "[" + r.getObserverState() + "]");
                    // Each action gets a new context carrying the scenario ID. RESOURCE is set
                    // only when a resource exists.
                    TestSessionContext testSessionContext = new TestSessionContext(getID());
                    if (resource != null) {
                        testSessionContext.setAttribute("RESOURCE", resource);
                    }
                    testSessionContext.setAttribute("NODE_TRIGGERED_STATE", r.getObserverState());
                    // NODE_NAME is the node that reported the result, not the node whose action is
                    // running.
                    testSessionContext.setAttribute("NODE_NAME", nodeResult);
                    // Passes the live shared map, so the action sees every node's latest stored
                    // result.
                    testSessionContext.setAttribute("RAW_DATA", mapTestResult);
                    ActionResult res = action.action(testSessionContext);
                    m_log.debug("Action " + action + " for scenario " + getName() + " success =" + res.isSuccess());
                } else {
                    m_log.info("Node " + node + " in state[" + inferredState + "], but no action found");
                }
            }
        }
    }

    /**
     * Stores one JSON object per node with epoch seconds and the raw data, and a newer result for
     * the same node replaces the older one. For example, 5,250 ms divided by 1000 gives time 5.
     */
    private void updateTestMap(String nodeResult, TestResult r) {
        Long time = System.currentTimeMillis() / 1000;
        JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("rawData", r.getRawData());
        mapTestResult.put(nodeResult, obj);
    }

    /**
     * Returns the live map rather than a snapshot.
     */
    public Map<String, Object> getMapTestResult() {
        return mapTestResult;
    }
}
