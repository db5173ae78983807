// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. The variables of a network, by name.
package javabayes.embayes.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class BayesNet {
    private String name;
    private final Map<String, CategoricalVariable> variables = new LinkedHashMap<>();

    public BayesNet(String name, Collection<CategoricalVariable> variables) {
        this.name = name;
        for (CategoricalVariable variable : variables)
            this.variables.put(variable.getName(), variable);
    }

    /** Null when the network has no such variable. */
    public CategoricalVariable getVariable(String name) {
        return variables.get(name);
    }

    public Collection<CategoricalVariable> getVariables() {
        return variables.values();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
