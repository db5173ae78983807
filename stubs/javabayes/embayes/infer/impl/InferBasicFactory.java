// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library.
package javabayes.embayes.infer.impl;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.infer.InferFactory;
import javabayes.embayes.infer.Inference;

public class InferBasicFactory implements InferFactory {
    private final DataFactory dataFactory;

    private InferBasicFactory(DataFactory dataFactory) {
        this.dataFactory = dataFactory;
    }

    public static InferFactory getInstance(DataFactory dataFactory) {
        return new InferBasicFactory(dataFactory);
    }

    public Inference newInference(BayesNet bayesNet) {
        return new Inference(bayesNet, dataFactory);
    }
}
