// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. Makes the data objects that inference hands back.
package javabayes.embayes.data;

public interface DataFactory {
    CategoricalProbability newCategoricalProbability(double[] values);
}
