// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library.
package javabayes.embayes.data.impl;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.DataFactory;

public class DataBasicFactory implements DataFactory {
    private static final DataBasicFactory instance = new DataBasicFactory();

    public static DataFactory getInstance() {
        return instance;
    }

    public CategoricalProbability newCategoricalProbability(double[] values) {
        return new CategoricalProbability(values);
    }
}
