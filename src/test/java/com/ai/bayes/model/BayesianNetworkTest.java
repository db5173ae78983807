/*
 * Tests BayesianNetwork against two BIF files: loading, exact posteriors before and after
 * observations, clone nodes, priors, structure, node properties, OK-state values and conditions,
 * and output as BIF and JSON. Most expected numbers come from the printer network, where P(Toner =
 * OK) = 0.8 and P(Paper = OK) = 0.9 feed Printout. Each test loads its own network, so
 * observations and properties set in one test never reach another.
 */
package com.ai.bayes.model;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javabayes.jb.io.in.ParseException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class BayesianNetworkTest {
	/**
	 * Paths are relative to the working directory, so the tests must run from the project root.
	 */
	private static final File PRINTER = new File("src/test/resources/printer.bif");
	private static final File PAPER = new File("src/test/resources/paper.bif");

	/**
	 * Passes only when load throws ParseException; another exception escapes and fails the test,
	 * and a successful load fails with the text as message.
	 */
	private static void assertNotParsed(String bif) {
		try {
			BayesianNetwork.load(bif);
			fail(bif);
		} catch (ParseException expected) {
		}
	}

	@Test
	public void loadsFromTextFileAndUrlAndRefusesMalformedText() throws Exception {
		assertEquals("Printer", BayesianNetwork.load(PRINTER).getName());
		assertEquals("PaperTray", BayesianNetwork.loadFromURL(PAPER.toURI().toURL()).getName());
		// The smallest network: one variable with one state and a one-value table.
		assertEquals(Arrays.asList("X"), BayesianNetwork.load("variable X { type discrete[1] { S }; } probability ( X ) { table 1; }").getAllNodes());
		// Text that ends inside a variable block, a table for the undeclared Y, and two values for
		// a one-state variable must each be refused.
		assertNotParsed("variable X { type discrete[1] { S };");
		assertNotParsed("variable X { type discrete[1] { S }; } probability ( Y ) { table 1; }");
		assertNotParsed("variable X { type discrete[1] { S }; } probability ( X ) { table 0.5 0.5; }");
	}

	@Test
	public void infersExactPosteriors() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		// 0.8*0.9*0.99 + 0.8*0.1*0.1 + 0.2*0.9*0.2 + 0.2*0.1*0.01
		assertEquals(0.757, bn.queryProbabilityValue("Printout", "OK"), 1e-9);
		// OK wins since 0.757 > 0.243.
		assertEquals("OK", bn.getMostLikelyState("Printout"));
		// No state is inferred here although OK is most likely at 0.757.
		assertNull(bn.getInferredState("Printout"));
		bn.setObservation("Printout", "FAULT");
		// P(EMPTY, FAULT) / P(FAULT) = 0.2*(0.9*0.8 + 0.1*0.99) / 0.243
		assertEquals(0.1638 / 0.243, bn.queryProbabilityValue("Toner", "EMPTY"), 1e-9);
		assertEquals(1.0, bn.queryProbabilityValue("Printout", "FAULT"), 0);
		// EMPTY leads with 0.1638 / 0.243 ≈ 0.674.
		assertEquals("EMPTY", bn.getMostLikelyState("Toner"));
		// Toner stays undefined at about 0.674, while the observed Printout counts as defined.
		assertFalse(bn.isNodeDefined("Toner"));
		assertTrue(bn.isNodeDefined("Printout"));
		// A node the network lacks gives 0 rather than an exception.
		assertEquals(0, bn.queryProbabilityValue("Nothing", "OK"), 0);

		BayesianNetwork tray = BayesianNetwork.load(PAPER);
		tray.setObservation("Tray", "EMPTY");
		assertTrue(tray.isNodeDefined("Paper"));
		assertEquals("FAULT", tray.getInferredState("Paper"));
	}

	@Test
	public void clonesFollowTheirNode() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load("variable X { type discrete[2] { OK FAULT }; } variable X_CLONE { type discrete[2] { OK FAULT }; }"
				+ " probability ( X ) { table 0.5 0.5; } probability ( X_CLONE ) { table 0.5 0.5; }");
		// Observing X makes X_CLONE observed in the same state, and resetting X clears both.
		bn.setObservation("X", "FAULT");
		assertEquals("FAULT", bn.getInferredState("X_CLONE"));
		assertTrue(bn.getObservedNodes().containsAll(Arrays.asList("X", "X_CLONE")));
		bn.resetObservation("X");
		assertTrue(bn.getObservedNodes().isEmpty());
	}

	@Test
	public void setsPriorsOnlyOnUnobservedLeaves() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PAPER);
		// The pair holds the probabilities and their states in the same order; Tray is unobserved,
		// so the prior takes hold.
		bn.setPriors("Tray", new Pair<Double[], String[]>(new Double[] {0.3, 0.7}, new String[] {"OK", "EMPTY"}));
		assertEquals(0.7, bn.queryProbabilityValue("Paper", "FAULT"), 1e-9);
		// One (probability, state) pair per state, in order, so index 1 is EMPTY.
		assertEquals(0.7, bn.getProbabilities("Tray").get(1).fst, 0);
		assertEquals("EMPTY", bn.getProbabilities("Tray").get(1).snd);
		bn.setObservation("Tray", "OK");
		// Tray is observed now, so this prior is ignored and the earlier 0.3 for OK stays.
		bn.setPriors("Tray", new Pair<Double[], String[]>(new Double[] {0.1, 0.9}, new String[] {"OK", "EMPTY"}));
		assertEquals(0.3, bn.getProbabilities("Tray").get(0).fst, 0);

		BayesianNetwork printer = BayesianNetwork.load(PRINTER);
		// Toner is not a leaf, so its prior is ignored and stays 0.8.
		printer.setPriors("Toner", new Pair<Double[], String[]>(new Double[] {0.1, 0.9}, new String[] {"OK", "EMPTY"}));
		assertEquals(0.8, printer.queryProbabilityValue("Toner", "OK"), 1e-9);
	}

	@Test
	public void givesStructureAndPositions() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		// Parents come in the order the probability block lists them.
		assertEquals(Arrays.asList("Toner", "Paper"), bn.getParents("Printout"));
		assertEquals(Arrays.asList("Printout"), bn.getChildren("Toner"));
		// Toner has a position in the file; Paper has none and gives null.
		assertEquals(new Point2D.Double(40, 60), bn.getPosition("Toner"));
		assertNull(bn.getPosition("Paper"));
		assertTrue(bn.isLeafNode("Printout"));
		assertFalse(bn.isLeafNode("Toner"));
		assertTrue(BayesianNetwork.load(PAPER).isLeafNode("Tray"));
	}

	@Test
	public void writesBifThatLoadsBackTheSameNetwork() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		bn.setCost("Paper", 4);
		BayesianNetwork copy = BayesianNetwork.load(bn.toBIFString());
		assertEquals(bn.getAllNodes(), copy.getAllNodes());
		for (String node : bn.getAllNodes()) {
			assertArrayEquals(bn.getStates(node), copy.getStates(node));
			assertEquals(bn.getParents(node), copy.getParents(node));
			// Properties and tables must match exactly, the tables with zero tolerance.
			assertEquals(bn.getProperties(node), copy.getProperties(node));
			assertArrayEquals(bn.getBayesNet().getVariable(node).getProbability().getValues(),
					copy.getBayesNet().getVariable(node).getProbability().getValues(), 0);
		}
	}

	@Test
	public void readsAndWritesNodeProperties() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		assertEquals(2.0, bn.getCost("Toner"), 0);
		assertEquals(1.0, bn.getCost("Paper"), 0);
		assertEquals(3, bn.getSeverity("Paper"));
		assertEquals(1, bn.getSeverity("Toner"));
		bn.setCost("Toner", 2.5);
		assertEquals(2.5, bn.getCost("Toner"), 0);
		assertEquals(6, bn.getProperties("Toner").size());
		assertFalse(bn.hasTests("Printout"));
		bn.setTestForNode("Printout", "Look");
		assertTrue(bn.hasTests("Printout"));
		assertTrue(bn.hasRepairActions("Toner"));
		assertFalse(bn.hasRepairActions("Paper"));
		assertFalse(bn.isBNNode("Paper"));
		// Adding a childNetworkURL property makes Paper a network node whose URL is that value.
		BayesPropertiesUtil.addProperty(bn.getProperties("Paper"), "childNetworkURL = " + PAPER.toURI());
		assertTrue(bn.isBNNode("Paper"));
		assertEquals(PAPER.toURI().toURL(), bn.getBNUrl("Paper"));
		// The OkStates value is split at commas and trimmed to LOW and EMPTY.
		BayesPropertiesUtil.addProperty(bn.getProperties("Toner"), "OkStates = LOW , EMPTY");
		assertEquals(Arrays.asList("LOW", "EMPTY"), bn.getOKStates("Toner"));
		assertTrue(bn.getOKStates("Paper").isEmpty());
		assertFalse(bn.isExplanatory("Printout"));
		bn.setExplanation("Printout", true);
		assertTrue(bn.isExplanatory("Printout"));
		bn.setExplanation("Toner", false);
		assertFalse(bn.isExplanatory("Toner"));
		// Three nodes have tests once Printout got one; only Toner has repair actions and only
		// Paper has a child network.
		assertEquals(3, bn.getAllNodesWithTests().size());
		assertEquals(Arrays.asList("Toner"), bn.getAllNodesWithActions());
		assertEquals(Arrays.asList("Paper"), bn.getAllBNNodes());
		// Paper is explanatory from the file and Printout was just set; Toner was cleared.
		assertEquals(2, bn.getExplanatoryNodes().size());
		assertTrue(bn.getExplanatoryNodes().containsAll(Arrays.asList("Paper", "Printout")));
	}

	@Test
	public void weighsOkStatesConditionsAndInfluence() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		// With no OkStates, Toner's OK value is P(OK) = 0.8.
		assertEquals(0.8, bn.getCumulativeOKValue("Toner"), 1e-9);
		BayesPropertiesUtil.addProperty(bn.getProperties("Toner"), "OkStates = EMPTY");
		// 1.0 = 0.8 + 0.2, so EMPTY now adds to OK's probability.
		assertEquals(1.0, bn.getCumulativeOKValue("Toner"), 1e-9);
		// P(Printout = FAULT) is 0.243, so the condition holds at 0.24 and fails at 0.25.
		assertTrue(bn.isConditionMet("Printout", new Condition("FAULT", 0.24)));
		assertFalse(bn.isConditionMet("Printout", new Condition("FAULT", 0.25)));
		Condition fault = new Condition("FAULT", 0.9);
		// Toner influences Printout only while Printout is unobserved.
		assertTrue(bn.haveNodesInfluenceOnEachOther("Toner", "Printout", fault));
		assertFalse(bn.isNodeObserved("Toner"));
		bn.setObservation("Printout", "FAULT");
		assertFalse(bn.haveNodesInfluenceOnEachOther("Toner", "Printout", fault));
	}

	@Test
	public void writesJsonWithEveryNode() throws Exception {
		BayesianNetwork bn = BayesianNetwork.load(PRINTER);
		JSONObject json = (JSONObject) new JSONParser().parse(bn.toJSONString());
		assertEquals("Printer", json.get("name"));
		List<Map> nodes = (List<Map>) json.get("nodes");
		// Nodes appear in file order: Toner, Paper, Printout.
		assertEquals(3, nodes.size());
		Map printout = nodes.get(2);
		assertEquals("Printout", printout.get("name"));
		assertEquals(Arrays.asList("OK", "FAULT"), printout.get("states"));
		assertEquals(Arrays.asList("Toner", "Paper"), printout.get("parents"));
		// Eight table values: two Printout states times two Toner states times two Paper states.
		assertEquals(8, ((List) printout.get("table")).size());
		assertEquals(bn.getProperties("Toner"), nodes.get(0).get("properties"));
		assertEquals(Arrays.asList(40.0, 60.0), nodes.get(0).get("position"));
	}
}
