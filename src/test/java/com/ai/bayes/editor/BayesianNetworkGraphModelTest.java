package com.ai.bayes.editor;

import static org.junit.Assert.*;

import java.awt.Point;

import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;
import org.junit.Test;

public class BayesianNetworkGraphModelTest {
	@Test
	public void insertsNodesAndConnectsTheirPorts() {
		BayesianNetworkGraphModel model = new BayesianNetworkGraphModel();
		DefaultGraphCell toner = model.insert(new Point(40, 60), "Toner");
		model.insert(new Point(200, 60), "Printout");
		Port port = model.getPort("Toner");
		assertSame(toner.getChildAt(0), port);
		assertNull(model.getPort("Paper"));
		assertEquals(40, GraphConstants.getBounds(model.getAttributes(toner)).getX(), 0);

		DefaultEdge edge = model.connect(port, model.getPort("Printout"));
		assertSame(port, model.getSource(edge));
		assertSame(model.getPort("Printout"), model.getTarget(edge));
		assertSame(toner, model.getAttributes(edge).get("SOURCE"));
		assertEquals(3, model.getRootCount());
	}
}
