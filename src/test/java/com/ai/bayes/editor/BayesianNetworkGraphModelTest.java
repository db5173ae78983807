/*
 * Tests the editor's graph model and node views with JGraph. One test inserts named vertices at
 * points, finds each vertex's port by name and joins two ports with an edge. The other renders
 * vertices through a layout cache whose factory builds BayesianNodeView, with no window shown.
 */
package com.ai.bayes.editor;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.Port;
import org.jgraph.graph.VertexView;
import org.junit.Test;

public class BayesianNetworkGraphModelTest {
	@Test
	public void insertsNodesAndConnectsTheirPorts() {
		BayesianNetworkGraphModel model = new BayesianNetworkGraphModel();
		DefaultGraphCell toner = model.insert(new Point(40, 60), "Toner");
		model.insert(new Point(200, 60), "Printout");
		// A port found by name is the vertex's first child; a name that was never inserted gives
		// null.
		Port port = model.getPort("Toner");
		assertSame(toner.getChildAt(0), port);
		assertNull(model.getPort("Paper"));
		assertEquals(40, GraphConstants.getBounds(model.getAttributes(toner)).getX(), 0);

		DefaultEdge edge = model.connect(port, model.getPort("Printout"));
		assertSame(port, model.getSource(edge));
		assertSame(model.getPort("Printout"), model.getTarget(edge));
		assertSame(toner, model.getAttributes(edge).get("SOURCE"));
		// Three roots: the two vertices and the edge.
		assertEquals(3, model.getRootCount());
	}

	@Test
	public void nodeViewsSizeThemselvesInAGraphThatIsNotShown() {
		BayesianNetworkGraphModel model = new BayesianNetworkGraphModel();
		// The overridden factory gives every vertex a BayesianNodeView.
		JGraph graph = new JGraph(model, new GraphLayoutCache(model, new DefaultCellViewFactory() {
			protected VertexView createVertexView(Object cell) {
				return new BayesianNodeView(cell);
			}
		}));
		// Auto-sizing on insert asks the renderer, which has no Graphics while nothing is shown.
		double width = graph.getCellBounds(model.insert(new Point(40, 60), "Toner")).getWidth();
		// The test expects the name "Toner" to make the vertex wider than 32 and narrower than
		// 150.
		assertTrue(width > 32 && width < 150);
		CellView unnamed = graph.getGraphLayoutCache().getMapping(model.insert(new Point(40, 120), ""), false);
		// With an empty name the test expects a preferred size of 32 wide by RADIUS high.
		assertEquals(new Dimension(32, BayesianNodeView.RADIUS),
				unnamed.getRendererComponent(graph, false, false, false).getPreferredSize());
	}
}
