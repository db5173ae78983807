/*
 * Answers tests from the command line, troubleshoots the printer network, prints the findings, and
 * then draws the network. main fills ANSWERS from the arguments before running the scenario,
 * because each Answer subclass reads the map only when its test executes. The faults and status
 * printed afterwards come from the network's state once execute returns. show builds a JGraph
 * model from the same network: it inserts every node first and then links each parent to its
 * child. OrderToner is a repair action that only prints what its session context carries.
 */
package com.ai.bayes.example;

import com.ai.bayes.editor.BayesianNetworkGraphModel;
import com.ai.bayes.editor.BayesianNodeView;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.Fault;
import com.ai.bayes.scenario.RepairAction;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.util.resource.TestSessionContext;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.VertexView;

/**
 * Troubleshoots examples/printer.bif with the test answers given as NODE=STATE arguments, prints
 * what it finds, then shows the network with the editor controls.
 */
public class TroubleshootingExample {
    /**
     * Maps a test's name, which is an Answer subclass's simple class name, to the state it
     * reports; for a repeated NODE, the last argument wins.
     */
    static final Map<String, String> ANSWERS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            // Splits at the first '=': "Power=ON" gives key "Power" and value "ON", and
            // "Toner=a=b" gives "Toner" and "a=b"; an argument with no '=' makes indexOf return -1
            // and substring throw StringIndexOutOfBoundsException.
            ANSWERS.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        BayesianNetwork bn = BayesianNetwork.load(new File("examples/printer.bif"));
        // The goal is met when P(FAULT) on Printout reaches 0.9, and true selects troubleshooting,
        // one test at a time.
        ScenarioConfig config = new ScenarioConfig("office printer", "Printer", bn,
                new TestScenarioGoal("Printout", new Condition("FAULT", 0.9), true));
        // Prints each result as it arrives, with its state or "failed" when no answer was given
        // for that node.
        config.addTestScenarioListener((node, r) -> System.out.println("test " + node + ": " + (r.isSuccess() ? r.getObserverState() : "failed")));
        config.execute(new TestSessionContext(1L));
        // The faults are read from the network's current inferred states, so they reflect every
        // observation made during execute.
        for (Fault fault : config.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult()) {
            System.out.println("fault: " + fault);
        }
        System.out.println("status: " + config.getScenarioStatus());
        // Creating a JFrame without a display throws HeadlessException, so the window is only
        // built when a display exists.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("no display: the window is not opened");
        } else {
            show(bn);
        }
    }

    private static void show(BayesianNetwork bn) {
        BayesianNetworkGraphModel model = new BayesianNetworkGraphModel();
        // The custom factory makes every vertex of this graph a BayesianNodeView.
        JGraph graph = new JGraph(model, new GraphLayoutCache(model, new DefaultCellViewFactory() {
            protected VertexView createVertexView(Object cell) {
                return new BayesianNodeView(cell);
            }
        }));
        JFrame frame = new JFrame(bn.getName());
        frame.getContentPane().add(new JScrollPane(graph));
        for (String node : bn.getAllNodes()) {
            Point2D p = bn.getPosition(node);
            // Casting to int truncates the stored position, so 12.7 becomes 12.
            Map attributes = model.insert(new Point((int) p.getX(), (int) p.getY()), node).getAttributes();
            if (bn.isExplanatory(node)) {
                // TAG is used as both key and value, to mark explanatory nodes.
                attributes.put(BayesianNetworkGraphModel.TAG, BayesianNetworkGraphModel.TAG);
            }
            if (bn.hasTests(node)) {
                attributes.put(BayesianNetworkGraphModel.TEST_KEY, "test");
            }
            if (bn.hasRepairActions(node)) {
                attributes.put(BayesianNetworkGraphModel.ACTION_KEY, "action");
            }
        }
        // Edges are added in a second pass, so every node is already inserted before connect asks
        // for its port.
        for (String node : bn.getAllNodes()) {
            for (Object parent : bn.getParents(node)) {
                model.connect(model.getPort((String) parent), model.getPort(node));
            }
        }
        frame.setSize(420, 280);
        // Closing the window ends the JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /** A test named as its class: answers the state given for it on the command line, or fails. */
    public abstract static class Answer implements TestCommand {
        public TestResult execute(TestSessionContext sessionContext) {
            // The state is looked up once per execution and captured by the result; no answer
            // gives null, which makes isSuccess false.
            String state = ANSWERS.get(getName());
            return new TestResult() {
                public boolean isSuccess() {
                    return state != null;
                }

                public String getName() {
                    // Qualified with Answer.this so that it calls the test's name; an unqualified
                    // call would resolve to this anonymous result's own getName and recurse.
                    return Answer.this.getName();
                }

                public String getObserverState() {
                    return state;
                }

                public String getRawData() {
                    return state;
                }
            };
        }

        public String getName() {
            // Power therefore answers from a "Power=..." argument.
            return getClass().getSimpleName();
        }

        public String[] getSupportedStates() {
            return null;
        }
    }

    public static class Power extends Answer {
    }

    public static class Toner extends Answer {
    }

    public static class Paper extends Answer {
    }

    /**
     * Its name "OrderToner" is what a node's action property must hold for ActionRegistry to
     * return it.
     */
    public static class OrderToner implements RepairAction {
        public String getName() {
            return "OrderToner";
        }

        public ActionResult action(TestSessionContext sessionContext) {
            // Each attribute defaults to null, which prints as "null" when the context lacks it.
            System.out.println("repair: would order toner for " + sessionContext.getAttribute("RESOURCE", null)
                    + " (" + sessionContext.getAttribute("NODE_NAME", null) + " is " + sessionContext.getAttribute("NODE_TRIGGERED_STATE", null) + ")");
            // ActionResult has a single method, so this lambda is a result whose isSuccess is
            // always true.
            return () -> true;
        }
    }
}
