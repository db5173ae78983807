/*
 * Walks the graph's nodes and builds one JSONObject per node from its variable, contents and
 * position. It then writes the network object in a single writeJSONString call. The writer is
 * neither flushed nor closed here.
 */
package com.ai.bayes.parser;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.stream.Collectors;

import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes a network as one JSON object: its name and its nodes, each with name, states, parents,
 * table, properties and position.
 */
public class WriteJSON {
	public void write(Writer writer, Graph graph) throws IOException {
		JSONArray nodes = new JSONArray();
		for (Node node : graph.getNodes()) {
			CategoricalVariable variable = node.getVariable();
			JSONObject json = new JSONObject();
			json.put("name", node.getName());
			json.put("states", Arrays.asList(variable.getCategories()));
			json.put("parents", Arrays.stream(variable.getParents()).map(CategoricalVariable::getName).collect(Collectors.toList()));
			// The double[] table is boxed into a List<Double> so that json-simple can serialise
			// it.
			json.put("table", Arrays.stream(variable.getProbability().getValues()).boxed().collect(Collectors.toList()));
			// The cast assumes that every node's contents is a ContentsChanceNode; any other kind
			// throws ClassCastException.
			json.put("properties", ((ContentsChanceNode) node.getContents()).getVariableProperties());
			Point2D position = node.getPosition();
			// A node without a position is written with a JSON null.
			json.put("position", position == null ? null : Arrays.asList(position.getX(), position.getY()));
			nodes.add(json);
		}
		JSONObject network = new JSONObject();
		network.put("name", graph.getName());
		network.put("nodes", nodes);
		network.writeJSONString(writer);
	}
}
