// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. Writes a graph as the BIF that Graph.load reads.
package javabayes.jb.io.out;

import java.io.IOException;
import java.io.Writer;

import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

public class WriteBIF {
    public void write(Writer writer, Graph graph) throws IOException {
        StringBuilder bif = new StringBuilder("network " + quote(graph.getName()) + " {\n}\n");
        for (Node node : graph.getNodes()) {
            bif.append("variable ").append(quote(node.getName())).append(" {\n    type discrete[")
                    .append(node.getVariable().getCategories().length).append("] {");
            for (String state : node.getVariable().getCategories())
                bif.append(' ').append(quote(state));
            bif.append(" };\n");
            for (Object property : ((ContentsChanceNode) node.getContents()).getVariableProperties())
                bif.append("    property ").append(quote(property.toString())).append(";\n");
            bif.append("}\n");
        }
        for (Node node : graph.getNodes()) {
            bif.append("probability ( ").append(quote(node.getName()));
            for (CategoricalVariable parent : node.getVariable().getParents())
                bif.append(' ').append(quote(parent.getName()));
            bif.append(" ) {\n    table");
            for (double value : node.getVariable().getProbability().getValues())
                bif.append(' ').append(value);
            bif.append(";\n}\n");
        }
        writer.write(bif.toString());
    }

    private static String quote(String text) {
        return '"' + text + '"';
    }
}
