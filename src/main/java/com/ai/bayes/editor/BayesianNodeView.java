/*
 * Draws Bayesian network nodes for JGraph. Every BayesianNodeView hands out one shared static
 * renderer, which reads the cell's attributes on each paint, using the keys defined on
 * BayesianNetworkGraphModel. It draws a circle, optional tag marks and dots, and red corner
 * triangles when selected. The label goes to the right of the circle, and the preferred size
 * leaves room for it.
 */
package com.ai.bayes.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/** allows for a customized node view */
public class BayesianNodeView extends VertexView {

	/**
	 * One instance serves all node views; on each call, the cell to draw comes from the inherited
	 * view field.
	 */
	private static Renderer m_renderer = new Renderer();
	/**
	 * Outer size of the node circle in pixels, also used as the node height in the model's default
	 * bounds.
	 */
	public static final int RADIUS = 25;

	public BayesianNodeView(Object cell) {
		super(cell);
	}

	public CellViewRenderer getRenderer() {
		return m_renderer;
	}

	static class Renderer extends VertexRenderer {

		/**
		 * Leg length of the selection triangles; CORNER-2 gives the 5-pixel tag dots.
		 */
		public static final int CORNER = 7;

		/**
		 * Width is 32 plus the label width, and height is RADIUS. For example, a 60-pixel label
		 * gives 92x25, and an empty label 32x25. The user object must be non-null.
		 */
		public Dimension getPreferredSize() {
			DefaultGraphCell cell = (DefaultGraphCell) view.getCell();
			String label = cell.getUserObject().toString();
			// TextLayout rejects an empty string, so an empty label counts as zero width.
			double width = label.isEmpty() ? 0 : new TextLayout(label,
					getFont(), getFontMetrics(getFont()).getFontRenderContext()).getBounds().getWidth();
			return new Dimension((int) (32.0 + width), RADIUS);
		}

		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			DefaultGraphCell cell = (DefaultGraphCell) view.getCell();
			g2d.setColor(getBackground());
			// With a border width of 1, this fills a 23-pixel circle starting at (1,1).
			g2d.fillOval(borderWidth, borderWidth, RADIUS-borderWidth-1, RADIUS-borderWidth-1);
			g2d.setColor(GraphConstants.getLineColor(cell.getAttributes()));
			// Sample of a customized drawing
			g2d.drawOval(borderWidth, borderWidth, RADIUS-borderWidth-1, RADIUS-borderWidth-1);

			// construct TAGs
			String tag = (String) cell.getAttributes().get(BayesianNetworkGraphModel.TAG);
			String actionTag = (String) cell.getAttributes().get(BayesianNetworkGraphModel.ACTION_KEY);
			String testTag = (String) cell.getAttributes().get(BayesianNetworkGraphModel.TEST_KEY);
            
            // TAG for Explanatory variables
			if (tag != null )
				if ( tag.equals(BayesianNetworkGraphModel.TAG) ) {
					g2d.setStroke (new BasicStroke (2.0f));
					for (int i = 2; i < 10; i=i+3) {
						// i takes 2, 5 and 8, giving rings of size 5, 11 and 17 centred near
						// (12,12); the first starts at (10,10).
						g2d.drawOval (RADIUS/2-i, RADIUS/2-i, (2*i)+1, (2*i)+1);
					}
				} else g2d.drawString(tag, RADIUS/2-2, RADIUS/2+6);
							
            // TAG for Test-Action
			if (testTag != null ) {
				g2d.setColor(Color.BLUE);
				// Test dot, 5 pixels wide at (23,20), on the circle's lower right.
				g2d.fillArc(RADIUS-2, RADIUS-5, CORNER-2, CORNER-2, 0, 360);
			}
			
			// TAG for Repair-Action
			if (actionTag != null ) {
				g2d.setColor(Color.GRAY);
				// Action dot at x = 50 - 21 = 29, just right of the circle.
				g2d.fillArc(2*RADIUS-3*CORNER, RADIUS-5, CORNER-2, CORNER-2, 0, 360);
			}
			
			
			// Draws a little triangle in each corner
			g2d.setColor(GraphConstants.getLineColor(cell.getAttributes()));
			// Each triangle fills one corner of the 25-pixel square around the circle.
			if (selected) {
				g2d.setColor(Color.RED);
				g2d.fillPolygon(new int[] { 0, CORNER, 0 }, new int[] { 0, 0,
						CORNER }, 3);
				g2d
						.fillPolygon(new int[] { RADIUS-CORNER, RADIUS, RADIUS },
								new int[] { 0, 0, CORNER }, 3);
				g2d.fillPolygon(new int[] { 0, CORNER, 0 }, new int[] {
						RADIUS-CORNER, RADIUS, RADIUS }, 3);
				g2d.fillPolygon(new int[] { RADIUS-CORNER, RADIUS, RADIUS },
						new int[] { RADIUS, RADIUS, RADIUS-CORNER }, 3);
			}

			// Label baseline at (30,20), so the text starts past the circle, matching the 32-pixel
			// allowance in getPreferredSize.
			g2d.drawString(cell.getUserObject().toString(), RADIUS+5, RADIUS-5);
		}
	}
}
