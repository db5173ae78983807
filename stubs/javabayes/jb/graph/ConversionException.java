// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. Thrown when a graph cannot become a BayesNet.
package javabayes.jb.graph;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
