// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. A discrete variable: its states, parents, table and observation.
package javabayes.embayes.data;

import java.util.Arrays;

public class CategoricalVariable {
    private final String name;
    private final String[] categories;
    private CategoricalVariable[] parents = {};
    private CategoricalProbability probability;
    private String observedCategory;

    public CategoricalVariable(String name, String[] categories) {
        this.name = name;
        this.categories = categories;
    }

    /** The table runs with this variable's state slowest and the last parent's state fastest. */
    public void setProbability(CategoricalVariable[] parents, CategoricalProbability probability) {
        this.parents = parents;
        this.probability = probability;
    }

    public String getName() {
        return name;
    }

    public String[] getCategories() {
        return categories;
    }

    public int indexOfCategory(String category) {
        return Arrays.asList(categories).indexOf(category);
    }

    public CategoricalVariable[] getParents() {
        return parents;
    }

    public CategoricalProbability getProbability() {
        return probability;
    }

    /** Null when unobserved. */
    public String getObservedCategory() {
        return observedCategory;
    }

    public void setObservedCategory(String category) {
        if (indexOfCategory(category) < 0)
            throw new IllegalArgumentException(name + " has no state " + category);
        observedCategory = category;
    }

    public void setUnobserved() {
        observedCategory = null;
    }

    public boolean isObserved() {
        return observedCategory != null;
    }
}
