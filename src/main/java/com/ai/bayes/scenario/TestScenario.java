/*
 * Runs tests on one network until its goal's condition holds. The goal's mode picks between a loop
 * in the caller's thread and rounds on a single-thread scheduled executor. Results go to the test
 * listeners, while isConditionMet reads only the network. The goal therefore advances only if a
 * listener feeds results back into the network, as the default listener does. The registry, the
 * frequency, the children and the listeners are read by execute, so they are set before calling
 * it. Shutdown sets a volatile flag that both modes check between tests.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the tests of one network toward its goal, hands each result to its listeners, and runs its
 * child scenarios. Troubleshooting runs in the caller's thread; diagnosis runs in rounds.
 */
public class TestScenario {
    private static final Log m_log = LogFactory.getLog(TestScenario.class);

    private final TestScenarioInput testScenarioInput;
    /**
     * With null, both modes treat the scenario as having no tests.
     */
    private TestCommandRegistry testCommandRegister;
    /**
     * Must be positive before a diagnosis run: scheduleAtFixedRate throws IllegalArgumentException
     * for a period of 0, the default.
     */
    private int testFrequencyInSeconds;
    /**
     * Volatile, because shutdownAndAwaitTermination may set it from another thread while runTests
     * is looping on the executor thread.
     */
    private volatile boolean shutdownFlag;
    /**
     * Created only in diagnosis mode and stays null otherwise, which shutdownAndAwaitTermination
     * checks.
     */
    private ScheduledExecutorService executor;
    private final List<TestScenario> childScenarios = new ArrayList<>();
    // Results go to the first list; status markers (END_MESSAGE, STOPPING_MESSAGE) to the second.
    private final List<TestScenarioListener> testScenarioListeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so a listener added while a round iterates the list causes no
     * ConcurrentModificationException.
     */
    private final List<TestScenarioListener> scenarioListeners = new CopyOnWriteArrayList<>();

    public TestScenario(TestScenarioInput testScenarioInput) {
        this.testScenarioInput = testScenarioInput;
    }

    /**
     * Troubleshooting returns once the goal is met or no test and no child is left. Diagnosis
     * returns at once: a round runs every testFrequency seconds, the first after one period, until
     * a round ends with the goal met.
     */
    public void execute(TestSessionContext testSessionContext) {
        String methodWithParams = "execute(" + testSessionContext.getId() + ") " + testScenarioInput;
        m_log.info(methodWithParams);
        if (getTestScenarioGoal().isTroubleShooting()) {
            // The iterator is created once, so each child runs at most once, and only when the
            // registry has no test to offer.
            Iterator<TestScenario> children = childScenarios.iterator();
            // Both checks come before every step, so a goal already met at the start runs no test.
            while (!shutdownFlag && !isConditionMet()) {
                List<Pair<String, TestCommand>> next = testCommandRegister == null ? List.of() : testCommandRegister.getNextCommands();
                if (!next.isEmpty()) {
                    runTests(next, testSessionContext);
                } else if (children.hasNext()) {
                    children.next().execute(testSessionContext);
                } else {
                    // Reached when no test and no child is left; the goal may still be unmet.
                    break;
                }
            }
            m_log.info(methodWithParams + " ends, goal met: " + isConditionMet());
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        // With a frequency of 5, rounds run at 5s, 10s, 15s and so on; a round that overruns
        // delays the next one, and the single thread never runs two at once.
        executor.scheduleAtFixedRate(() -> runRound(testSessionContext), testFrequencyInSeconds, testFrequencyInSeconds, TimeUnit.SECONDS);
        for (TestScenario child : childScenarios) {
            // Children take the parent's frequency, overwriting any value set on them.
            child.setTestFrequencyInSeconds(testFrequencyInSeconds);
            child.execute(testSessionContext);
        }
    }

    private void runRound(TestSessionContext testSessionContext) {
        // An exception escaping a scheduleAtFixedRate task cancels all later runs, so it is logged
        // here and the rounds continue.
        try {
            if (testCommandRegister != null) {
                runTests(testCommandRegister.getNextCommands(), testSessionContext);
            }
            if (isConditionMet()) {
                m_log.info("runRound() goal met for " + getTestScenarioGoal().getTargetNode());
                notifyStatus(ScenarioConfig.END_MESSAGE);
                // Stops further rounds; the current round still completes.
                executor.shutdown();
            }
        } catch (RuntimeException e) {
            m_log.error("runRound() " + e.getLocalizedMessage(), e);
        }
    }

    private void runTests(List<Pair<String, TestCommand>> tests, TestSessionContext testSessionContext) {
        for (Pair<String, TestCommand> test : tests) {
            // Checked before each test, so shutdown takes effect between tests, not during one.
            if (shutdownFlag) {
                return;
            }
            TestResult result = test.snd.execute(testSessionContext);
            // Every listener gets every result, in the order the listeners were added.
            for (TestScenarioListener listener : testScenarioListeners) {
                listener.processTestResult(test.fst, result);
            }
        }
    }

    private boolean isConditionMet() {
        return getBayesianNetwork().isConditionMet(getTestScenarioGoal().getTargetNode(), getTestScenarioGoal().getCondition());
    }

    private void notifyStatus(String name) {
        // The marker carries the status name in getName and no state, so listeners tell markers
        // apart by that name.
        TestResult marker = new TestResult() {
            public boolean isSuccess() {
                return true;
            }

            public String getName() {
                return name;
            }

            public String getObserverState() {
                return null;
            }

            public String getRawData() {
                return null;
            }
        };
        for (TestScenarioListener listener : scenarioListeners) {
            // The marker is reported under the goal's target node.
            listener.processTestResult(getTestScenarioGoal().getTargetNode(), marker);
        }
    }

    /**
     * Stops the tests and rounds of this scenario and its children, and waits until they end.
     */
    public void shutdownAndAwaitTermination() throws InterruptedException {
        // Set first, so the troubleshooting loop and runTests stop at their next check.
        shutdownFlag = true;
        notifyStatus(ScenarioConfig.STOPPING_MESSAGE);
        if (executor != null) {
            executor.shutdown();
            // Waits, with no practical limit, for a running round to finish.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
        for (TestScenario child : childScenarios) {
            // Children are stopped after this scenario's own executor, recursively.
            child.shutdownAndAwaitTermination();
        }
    }

    public void setShutdownFlag(boolean shutdownFlag) {
        this.shutdownFlag = shutdownFlag;
    }

    public void setTestFrequencyInSeconds(int testFrequencyInSeconds) {
        this.testFrequencyInSeconds = testFrequencyInSeconds;
    }

    /**
     * With null, the scenario runs no tests.
     */
    public void setTestCommandRegister(TestCommandRegistry testCommandRegister) {
        this.testCommandRegister = testCommandRegister;
    }

    public void addTestScenario(TestScenario child) {
        childScenarios.add(child);
    }

    public void addTestScenarioListener(TestScenarioListener listener) {
        testScenarioListeners.add(listener);
    }

    public void addScenarioListener(TestScenarioListener listener) {
        scenarioListeners.add(listener);
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioInput.getTestScenarioGoal();
    }

    public BayesianNetwork getBayesianNetwork() {
        return testScenarioInput.getBayesianNetwork();
    }

    public TestScenarioResult getTestScenarioResult() {
        // A new result each call that reads the live network, so it reflects observations made
        // since.
        return new TestScenarioResult(getBayesianNetwork());
    }
}
