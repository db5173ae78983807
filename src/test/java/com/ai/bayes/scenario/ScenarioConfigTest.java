/*
 * Tests ScenarioConfig on the printer network with the goal P(Printout = FAULT) reaching 0.9. It
 * uses the plug-ins of TestPlugins, where ANSWERS sets what each test reports and EXECUTED and
 * REPAIRS record what ran. Troubleshooting finishes before execute returns. Diagnosis keeps
 * running rounds on another thread after execute returns, until the goal holds or shutdown. The
 * plug-in collections are static, so setUp clears them before each test.
 */
package com.ai.bayes.scenario;

import static com.ai.bayes.scenario.TestPlugins.*;
import static org.junit.Assert.*;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.util.resource.TestSessionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ScenarioConfigTest {
    private BayesianNetwork bn;

    @Before
    public void setUp() throws Exception {
        ANSWERS.clear();
        EXECUTED.clear();
        REPAIRS.clear();
        // A fresh network per test, since scenarios write observations and skipped flags into it.
        bn = BayesianNetwork.load(new File("src/test/resources/printer.bif"));
    }

    private ScenarioConfig config(boolean troubleShooting) {
        return new ScenarioConfig("printer-room", "Printer", bn, new TestScenarioGoal("Printout", new Condition("FAULT", 0.9), troubleShooting));
    }

    /**
     * Polls every 100 ms for about 10 s at most, then asserts the status last seen.
     */
    private static void waitFor(ScenarioConfig config, ScenarioStatus status) throws InterruptedException {
        for (int i = 0; i < 100 && config.getScenarioStatus() != status; i++) {
            Thread.sleep(100);
        }
        assertEquals(status, config.getScenarioStatus());
    }

    @Test
    public void troubleshootingRunsTheBestTestFirstAndStopsOnceTheGoalIsMet() {
        ANSWERS.put("Paper", "FAULT");
        ANSWERS.put("Toner", "EMPTY");
        ScenarioConfig config = config(true);
        config.execute(new TestSessionContext(7L));
        // Paper: (1 - 0.9) * 3 / 1 = 0.3 before Toner: (1 - 0.8) * 1 / 2 = 0.1; then P(FAULT) = 0.918
        assertEquals(Arrays.asList("Paper"), EXECUTED);
        assertEquals(ScenarioStatus.FINISHED, config.getScenarioStatus());
        List<String> faults = new ArrayList<>();
        for (Fault fault : config.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult()) {
            faults.add(fault.getNode());
        }
        // Paper, observed FAULT, and the goal node Printout are reported as faults, in that order.
        assertEquals(Arrays.asList("Paper", "Printout"), faults);
    }

    @Test
    public void failedTestIsSkippedAndListenersGetEveryResult() {
        // Paper has no answer, so its result fails; Paper is marked skipped and Toner runs next.
        ANSWERS.put("Toner", "OK");
        ScenarioConfig config = config(true);
        assertEquals(Arrays.asList(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
        List<String> heard = new ArrayList<>();
        // The listener hears every result, the failed one with a null state.
        config.addTestScenarioListener((node, r) -> heard.add(node + "=" + r.getObserverState()));
        config.setSessionContext(new TestSessionContext(3L));
        config.execute();
        assertEquals(Arrays.asList("Paper", "Toner"), EXECUTED);
        assertEquals(Arrays.asList("Paper=null", "Toner=OK"), heard);
        assertTrue(bn.isSkipped("Paper"));
        assertEquals(Long.valueOf(3), config.getID());
        assertEquals(Arrays.asList(ScenarioCommand.EXECUTE), config.getAvailableNextCommands());
    }

    @Test
    public void triggeredStateFiresTheRepairAction() {
        ANSWERS.put("Paper", "OK");
        ANSWERS.put("Toner", "EMPTY");
        // After Paper OK, P(FAULT) = 0.8*0.01 + 0.2*0.8 = 0.168, so Toner runs too; its EMPTY
        // answer leads to one repair call.
        config(true).execute(new TestSessionContext(5L));
        assertEquals(Arrays.asList("Paper", "Toner"), EXECUTED);
        assertEquals(1, REPAIRS.size());
        TestSessionContext context = REPAIRS.get(0);
        // The repair's context holds the resource name given to ScenarioConfig, the node, its
        // triggered state and the raw data keyed by node.
        assertEquals("printer-room", context.getAttribute("RESOURCE", null));
        assertEquals("Toner", context.getAttribute("NODE_NAME", null));
        assertEquals("EMPTY", context.getAttribute("NODE_TRIGGERED_STATE", null));
        assertTrue(((Map) context.getAttribute("RAW_DATA", null)).containsKey("Toner"));
    }

    @Test
    public void childNetworkSetsItsNodeInTheParent() {
        ANSWERS.put("Tray", "EMPTY");
        BayesPropertiesUtil.addProperty(bn.getProperties("Paper"), "childNetworkURL = file:src/test/resources/paper.bif");
        ScenarioConfig config = config(true);
        config.execute(new TestSessionContext(1L));
        assertNotNull(config.getChildTestScenario("Paper"));
        // Paper and Toner run with no answer, then Tray runs in the child scenario.
        assertEquals(Arrays.asList("Paper", "Toner", "Tray"), EXECUTED);
        // Tray EMPTY in the child makes Paper an observed FAULT in the parent.
        assertEquals("FAULT", bn.getInferredState("Paper"));
        assertTrue(bn.isNodeObserved("Paper"));
    }

    @Test
    public void diagnosisRunsRoundsUntilTheGoalIsMet() throws Exception {
        ANSWERS.put("Paper", "FAULT");
        ANSWERS.put("Toner", "EMPTY");
        ScenarioConfig config = config(false);
        config.setTestFrequency(1);
        config.execute(new TestSessionContext(2L));
        assertEquals(ScenarioStatus.RUNNING, config.getScenarioStatus());
        // While the scenario runs, SHUTDOWN is the only command offered.
        assertEquals(Arrays.asList(ScenarioCommand.SHUTDOWN), config.getAvailableNextCommands());
        waitFor(config, ScenarioStatus.FINISHED);
        assertTrue(config.getMapTestResult().keySet().containsAll(Arrays.asList("Paper", "Toner")));
        // Two executions: one round of Paper FAULT and Toner EMPTY already gives P(FAULT) = 0.99,
        // so no second round runs.
        assertEquals(2, EXECUTED.size());
    }

    @Test
    public void diagnosisThatNeverMeetsItsGoalIsStopped() throws Exception {
        // All OK gives P(FAULT) = 0.01, so the goal never holds.
        ANSWERS.put("Paper", "OK");
        ANSWERS.put("Toner", "OK");
        ScenarioConfig config = config(false);
        config.setTestFrequency(1);
        try {
            // Shutting down a scenario that never executed throws.
            config.shutdownAndAwaitTermination();
            fail("shut down before it runs");
        } catch (Exception expected) {
        }
        config.execute(new TestSessionContext(4L));
        // Waits up to 5 s for at least four executions.
        for (int i = 0; i < 50 && EXECUTED.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(ScenarioStatus.RUNNING, config.getScenarioStatus());
        config.shutdownAndAwaitTermination();
        assertEquals(ScenarioStatus.STOPPED, config.getScenarioStatus());
        int executed = EXECUTED.size();
        // The count stays the same over 1.5 s, so no tests run after shutdown.
        Thread.sleep(1500);
        assertEquals(executed, EXECUTED.size());
    }
}
