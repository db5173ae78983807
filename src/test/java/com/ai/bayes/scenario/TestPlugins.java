/*
 * Supplies the plug-ins that ScenarioConfigTest runs. Toner, Paper and Tray each log their name in
 * EXECUTED and report the state that ANSWERS holds for that name. Refill logs the session context
 * it is handed in REPAIRS. The tests fill ANSWERS before a run and read EXECUTED and REPAIRS after
 * it.
 */
package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tests' plug-ins: a test named as its class answers the state set in ANSWERS, and fails
 * without one; Refill keeps the context of each call.
 */
public class TestPlugins {
    /**
     * Concurrent collections, since diagnosis rounds add to them from another thread while a test
     * reads them.
     */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    static final List<String> EXECUTED = new CopyOnWriteArrayList<>();
    static final List<TestSessionContext> REPAIRS = new CopyOnWriteArrayList<>();

    public abstract static class Answer implements TestCommand {
        public TestResult execute(TestSessionContext sessionContext) {
            EXECUTED.add(getName());
            // Read once per call; with no answer, the result is unsuccessful, its state is null
            // and its raw data ends in "=null".
            String state = ANSWERS.get(getName());
            return new TestResult() {
                public boolean isSuccess() {
                    return state != null;
                }

                public String getName() {
                    return Answer.this.getName();
                }

                public String getObserverState() {
                    return state;
                }

                public String getRawData() {
                    return getName() + "=" + state;
                }
            };
        }

        public String getName() {
            // The simple class name, so each subclass matches the node of the same name.
            return getClass().getSimpleName();
        }

        public String[] getSupportedStates() {
            return null;
        }
    }

    public static class Toner extends Answer {
    }

    public static class Paper extends Answer {
    }

    public static class Tray extends Answer {
    }

    public static class Refill implements RepairAction {
        public String getName() {
            return "Refill";
        }

        public ActionResult action(TestSessionContext sessionContext) {
            REPAIRS.add(sessionContext);
            // Every repair reports success.
            return () -> true;
        }
    }
}
