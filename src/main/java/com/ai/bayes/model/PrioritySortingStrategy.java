package com.ai.bayes.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Orders the nodes whose tests a troubleshooting scenario may run next.
 */
public class PrioritySortingStrategy {
	private static final Log m_log = LogFactory.getLog(PrioritySortingStrategy.class.getName());
	private final String targetNode;
	private final Condition condition;

	public PrioritySortingStrategy(String targetNode, Condition condition) {
		this.targetNode = targetNode;
		this.condition = condition;
	}

	/**
	 * Keeps the nodes, neither skipped nor ignored, that influence the target, and puts the
	 * highest (1 - OK probability) * severity / cost first.
	 */
	public List<String> sort(BayesianNetwork bn, Collection<String> nodes) {
		String methodWithParams = "sort(" + nodes + ") for " + targetNode;
		Map<String, Double> priorities = new HashMap<String, Double>();
		for (String node : nodes) {
			if (!bn.isSkipped(node) && !bn.isIgnored(node) && bn.haveNodesInfluenceOnEachOther(node, targetNode, condition)) {
				priorities.put(node, (1 - bn.getCumulativeOKValue(node)) * bn.getSeverity(node) / bn.getCost(node));
			}
		}
		List<String> sorted = new ArrayList<String>(priorities.keySet());
		sorted.sort((a, b) -> Double.compare(priorities.get(b), priorities.get(a)));
		m_log.debug(methodWithParams + " gives " + sorted);
		return sorted;
	}
}
