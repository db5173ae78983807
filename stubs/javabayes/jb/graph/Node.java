// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. A node of the graph: its variable, its properties and its arcs.
package javabayes.jb.graph;

import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Vector;

import javabayes.embayes.data.CategoricalVariable;

public class Node {
    private final CategoricalVariable variable;
    private final ContentsChanceNode contents;
    final Vector<Edge> parents = new Vector<>(), children = new Vector<>();

    public Node(CategoricalVariable variable, ContentsChanceNode contents) {
        this.variable = variable;
        this.contents = contents;
    }

    public String getName() {
        return variable.getName();
    }

    public Enumeration getParents() {
        return parents.elements();
    }

    public Enumeration getChildren() {
        return children.elements();
    }

    public Object getContents() {
        return contents;
    }

    public CategoricalVariable getVariable() {
        return variable;
    }

    public boolean isObserved() {
        return variable.isObserved();
    }

    /** From the property "position = (x, y)"; null without it. */
    public Point2D getPosition() {
        String value = contents.getProperty("position");
        if (value == null)
            return null;
        String[] xy = value.replaceAll("[()\\s]", "").split(",");
        return new Point2D.Double(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
    }
}
