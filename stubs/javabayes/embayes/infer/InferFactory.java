// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library.
package javabayes.embayes.infer;

import javabayes.embayes.data.BayesNet;

public interface InferFactory {
    Inference newInference(BayesNet bayesNet);
}
