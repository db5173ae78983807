// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. The network as a graph, read from BIF text.
package javabayes.jb.graph;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.io.in.ParseException;

public class Graph {
    private String name;
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    /**
     * Reads "network", "variable" (type discrete and properties) and "probability" (a table whose
     * child state runs slowest and last parent fastest) blocks. Names may be quoted.
     */
    public static Graph load(Reader reader) throws ParseException {
        StreamTokenizer in = new StreamTokenizer(reader);
        in.resetSyntax();
        in.wordChars('!', '~');
        for (char c : "{}()[];,|".toCharArray())
            in.ordinaryChar(c);
        in.whitespaceChars(0, ' ');
        in.quoteChar('"');
        Graph graph = new Graph();
        for (String word = next(in, true); word != null; word = next(in, true)) {
            if (word.equals("network")) {
                graph.name = next(in, false);
                expect(in, "{");
                expect(in, "}");
            } else if (word.equals("variable")) {
                String name = next(in, false);
                List<String> states = new ArrayList<>();
                Vector<String> properties = new Vector<>();
                expect(in, "{");
                for (String key = next(in, false); !key.equals("}"); key = next(in, false)) {
                    if (key.equals("type")) {
                        expect(in, "discrete");
                        expect(in, "[");
                        next(in, false);
                        expect(in, "]");
                        expect(in, "{");
                        for (String state = next(in, false); !state.equals("}"); state = next(in, false))
                            if (!state.equals(","))
                                states.add(state);
                    } else if (key.equals("property")) {
                        properties.add(next(in, false));
                    } else {
                        throw new ParseException("unexpected " + key + " in variable " + name);
                    }
                    expect(in, ";");
                }
                graph.nodes.put(name, new Node(new CategoricalVariable(name, states.toArray(new String[0])),
                        new ContentsChanceNode(properties)));
            } else if (word.equals("probability")) {
                expect(in, "(");
                Node child = graph.node(next(in, false));
                int size = child.getVariable().getCategories().length;
                List<CategoricalVariable> parents = new ArrayList<>();
                for (String name = next(in, false); !name.equals(")"); name = next(in, false)) {
                    if (name.equals("|") || name.equals(","))
                        continue;
                    Node parent = graph.node(name);
                    new Edge(parent, child);
                    parents.add(parent.getVariable());
                    size *= parent.getVariable().getCategories().length;
                }
                expect(in, "{");
                expect(in, "table");
                List<Double> values = new ArrayList<>();
                for (String value = next(in, false); !value.equals(";"); value = next(in, false)) {
                    try {
                        values.add(Double.valueOf(value));
                    } catch (NumberFormatException e) {
                        throw new ParseException("not a probability: " + value);
                    }
                }
                expect(in, "}");
                if (values.size() != size)
                    throw new ParseException("the table of " + child.getName() + " needs " + size + " values");
                child.getVariable().setProbability(parents.toArray(new CategoricalVariable[0]),
                        new CategoricalProbability(values.stream().mapToDouble(Double::doubleValue).toArray()));
            } else {
                throw new ParseException("unexpected " + word);
            }
        }
        return graph;
    }

    /** The next token; at the end, null when allowed, else a ParseException. */
    private static String next(StreamTokenizer in, boolean endAllowed) throws ParseException {
        try {
            int type = in.nextToken();
            if (type == StreamTokenizer.TT_EOF) {
                if (endAllowed)
                    return null;
                throw new ParseException("unexpected end of the network");
            }
            return type == StreamTokenizer.TT_WORD || type == '"' ? in.sval : String.valueOf((char) type);
        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        }
    }

    private static void expect(StreamTokenizer in, String expected) throws ParseException {
        String token = next(in, false);
        if (!token.equals(expected))
            throw new ParseException("expected " + expected + " but found " + token + " at line " + in.lineno());
    }

    private Node node(String name) throws ParseException {
        Node node = nodes.get(name);
        if (node == null)
            throw new ParseException("unknown variable " + name);
        return node;
    }

    /** Every variable needs its probability table. */
    public BayesNet convertToBayesNet() throws ConversionException {
        List<CategoricalVariable> variables = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.getVariable().getProbability() == null)
                throw new ConversionException("no probability table for " + node.getName());
            variables.add(node.getVariable());
        }
        return new BayesNet(name, variables);
    }

    public String getName() {
        return name;
    }

    public Node getNode(String name) {
        return nodes.get(name);
    }

    public Collection<Node> getNodes() {
        return nodes.values();
    }
}
