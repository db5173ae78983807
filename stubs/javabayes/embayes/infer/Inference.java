// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. Exact inference by summing over the joint distribution.
package javabayes.embayes.infer;

import java.util.ArrayList;
import java.util.List;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.DataFactory;

public class Inference {
    private final BayesNet bayesNet;
    private final DataFactory dataFactory;

    public Inference(BayesNet bayesNet, DataFactory dataFactory) {
        this.bayesNet = bayesNet;
        this.dataFactory = dataFactory;
    }

    /**
     * The posterior of an unobserved variable given every observation set now: the joint summed
     * over the other unobserved variables, normalised. Null for an observed variable.
     */
    public CategoricalProbability marginal(String name) {
        CategoricalVariable query = bayesNet.getVariable(name);
        if (query.isObserved())
            return null;
        List<CategoricalVariable> variables = new ArrayList<>(bayesNet.getVariables());
        double[] sum = new double[query.getCategories().length];
        sumJoint(variables, new int[variables.size()], 0, variables.indexOf(query), sum);
        double total = 0;
        for (double value : sum)
            total += value;
        for (int i = 0; i < sum.length; i++)
            sum[i] /= total;
        return dataFactory.newCategoricalProbability(sum);
    }

    /** Adds the joint of every assignment that agrees with the observations to its query state. */
    private void sumJoint(List<CategoricalVariable> variables, int[] states, int k, int query, double[] sum) {
        if (k == variables.size()) {
            double joint = 1;
            for (int i = 0; i < k; i++) {
                CategoricalVariable variable = variables.get(i);
                int index = states[i];
                for (CategoricalVariable parent : variable.getParents())
                    index = index * parent.getCategories().length + states[variables.indexOf(parent)];
                joint *= variable.getProbability().getValue(index);
            }
            sum[states[query]] += joint;
            return;
        }
        CategoricalVariable variable = variables.get(k);
        int first = variable.isObserved() ? variable.indexOfCategory(variable.getObservedCategory()) : 0;
        int end = variable.isObserved() ? first + 1 : variable.getCategories().length;
        for (states[k] = first; states[k] < end; states[k]++)
            sumJoint(variables, states, k + 1, query, sum);
    }
}
