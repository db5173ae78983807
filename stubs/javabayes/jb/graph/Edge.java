// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. An arc from a parent (out) to its child (in).
package javabayes.jb.graph;

public class Edge {
    private final Node out, in;

    public Edge(Node out, Node in) {
        this.out = out;
        this.in = in;
        out.children.add(this);
        in.parents.add(this);
    }

    public Node getNodeOut() {
        return out;
    }

    public Node getNodeIn() {
        return in;
    }
}
