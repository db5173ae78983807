// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. A table of probabilities, or a variable's distribution.
package javabayes.embayes.data;

public class CategoricalProbability {
    private final double[] values;

    public CategoricalProbability(double[] values) {
        this.values = values;
    }

    public double getValue(int index) {
        return values[index];
    }

    public void setValue(int index, double value) {
        values[index] = value;
    }

    public double[] getValues() {
        return values.clone();
    }
}
