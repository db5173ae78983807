/*
 * Keeps a JGraph model of named nodes joined by arrowed links. insert adds a vertex with one port
 * child and default attribute maps, and getPort later finds a vertex by its user object and
 * returns that port. connect joins two such ports with an edge whose attributes also record the
 * owning vertices, so callers insert nodes first, look up their ports, then connect them.
 */
package com.ai.bayes.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

public class BayesianNetworkGraphModel extends DefaultGraphModel {

    public static final Color EXPLANATORY_COLOR = Color.YELLOW,
            OBSERVED_COLOR = Color.BLUE,
            OBSERVATION_NEEDED = Color.WHITE,
            OBSERVATION_NOTNEEDED = Color.LIGHT_GRAY,
            BIF_NODE = new Color(238,203,173),
            BACKGROUND = new Color(255,248,220);

    /**
     * TAG is used both as an attribute key and as the value the node renderer compares against it;
     * for TEST_KEY and ACTION_KEY the renderer only checks that an attribute is present.
     */
    public static final String TAG = "T", TEST_KEY = "TEST_TAG", ACTION_KEY = "ACTION_TAG";

    public Port getPort(String name) {
		// Linear scan of the roots: the first root whose user object equals name (or is null when
		// name is null) and has a child yields that child, while a match with no children is
		// passed over.
		for (int i = 0; i < getRootCount(); i++) {
			DefaultGraphCell cell = (DefaultGraphCell) getRootAt(i);
			if (((name != null) && name.equals(cell.getUserObject()))
				|| ((name == null) && (cell.getUserObject() == null)))
				if (cell.getChildCount() > 0)
					return (Port) cell.getChildAt(0);
		}
		return null;
	}
    
    public DefaultGraphCell insert(Point p, String name) {
		DefaultGraphCell vertex = new DefaultGraphCell(name);
		DefaultPort port = new DefaultPort();
		// The port is the vertex's only child, which is why getPort can return child 0.
		vertex.add(port);
		Map vertexMap = createDefaultNodeMap(p);
		Map portMap = createDefaultPortMap();
		Hashtable hashtable = new Hashtable();
		hashtable.put(vertex, vertexMap);
		hashtable.put(port, portMap);
		insert(new Object[]{vertex}, hashtable, null, null, null);
		return vertex;
	}
    
    public DefaultEdge connect(Port source, Port target) {
		DefaultGraphCell targetcell = (DefaultGraphCell) ((DefaultPort) target).getParent();
		DefaultGraphCell sourcecell = (DefaultGraphCell) ((DefaultPort) source).getParent();
		ConnectionSet cs = new ConnectionSet();
		DefaultEdge edge = new DefaultEdge();
		cs.connect(edge, source, target);
		Map map = createDefaultVertexMap();
		// Besides the arrow style, the edge attributes keep the source and target vertices rather
		// than their ports.
		map.put("SOURCE",sourcecell);
		map.put("TARGET",targetcell);
		Hashtable hashtable = new Hashtable();
		hashtable.put(edge, map);
		insert(new Object[]{edge}, hashtable, cs, null, null);
		return edge;
	}    
    
    public static Map createDefaultNodeMap(Point p) {
        Map map = new Hashtable();
        GraphConstants.setBorderColor(map, Color.black);
        GraphConstants.setLineWidth(map, 1);
        GraphConstants.setLineColor(map, Color.BLACK);
        GraphConstants.setOpaque(map, true);
        GraphConstants.setAutoSize(map, true);
        GraphConstants.setSizeable(map, true);

        // Starting bounds sit at p, 150 wide and BayesianNodeView.RADIUS (25) high.
        Dimension dim = new Dimension(150, BayesianNodeView.RADIUS);
        Rectangle r = new Rectangle(p, dim);
        GraphConstants.setBounds(map, r);
        return map;
    }

    public static Map createDefaultVertexMap() {
        Map map = new Hashtable();
        GraphConstants.setLineEnd(map, GraphConstants.ARROW_CLASSIC);
        return map;
    }

    public static Map createDefaultPortMap() {
        Map map = new Hashtable();
        List offset = new ArrayList();
        // (12,12) lies near the middle of the 25-pixel node circle.
        Point p = new Point(12, 12);
        offset.add(p);
        GraphConstants.setBounds(map,
             new Rectangle(p, new Dimension(0, 0)));
        GraphConstants.setOpaque(map, false);
        return map;
    }
}
