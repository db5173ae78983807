// Stand-in for JavaBayes/EmBayes, which no registry serves: written from this project's calls,
// not the real library. Thrown by Graph.load on text that is not BIF.
package javabayes.jb.io.in;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
