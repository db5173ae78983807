// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. A chance node's properties, each a "key = value" string.
package javabayes.jb.graph;

import java.util.Vector;

public class ContentsChanceNode {
    private static final String EXPLANATORY = "explanatory";
    private final Vector properties;

    public ContentsChanceNode(Vector properties) {
        this.properties = properties;
    }

    public Vector getVariableProperties() {
        return properties;
    }

    public boolean isExplanatory() {
        return "true".equals(getProperty(EXPLANATORY));
    }

    public void setExplanatory(boolean flag) {
        properties.removeIf(p -> EXPLANATORY.equals(key(p)));
        if (flag)
            properties.add(EXPLANATORY + " = true");
    }

    String getProperty(String key) {
        for (Object p : properties)
            if (key.equals(key(p)))
                return p.toString().substring(p.toString().indexOf('=') + 1).trim();
        return null;
    }

    private static String key(Object property) {
        int i = property.toString().indexOf('=');
        return i < 0 ? null : property.toString().substring(0, i).trim();
    }
}
