/*
 * Wraps a model graph for querying as a Bayesian network. The constructor converts the graph once
 * into a Bayes net and builds an inference engine over it, and all observations and probability
 * queries then go through that converted net. After an observation on any node whose name lacks
 * the clone suffix changes, every clone node is re-synced to its base node's inferred state.
 * Per-node metadata such as cost, sensor, action, child network URL and OK states is read from and
 * written to the graph node's property vector. Skipped and ignored flags live only in this
 * object's maps.
 */
package com.ai.bayes.model;

import com.ai.bayes.parser.WriteJSON;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.data.impl.DataBasicFactory;
import javabayes.embayes.infer.InferFactory;
import javabayes.embayes.infer.Inference;
import javabayes.embayes.infer.impl.InferBasicFactory;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.ConversionException;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;
import javabayes.jb.io.out.WriteBIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesianNetwork {
	private static final Log m_log = LogFactory.getLog(BayesianNetwork.class.getName());
	/**
	 * Tolerance used both for treating a marginal as exactly 1 and for deciding that a probability
	 * has changed.
	 */
	private static final double DELTA = 1e-8;
	
	public static final String COST = "cost";
	public static final String SENSOR = "sensor";
	public static final String SEVERITY = "severity";
	public static final String COMMENT = "comment";
	/**
	 * Suffix that marks a clone node. Its base node name is the text before the first occurrence
	 * of the suffix, so "Fan_CLONE" mirrors "Fan".
	 */
	public static final String CLONE = "_CLONE";
    public static final String ACTION = "action";
    public static final String BN = "childNetworkURL";
    public static final String OK_STATES = "OkStates";
    public static final String REQUIRED_PROPERTIES = "requiredProperties";
    public static final String TRIGGERED_STATES = "triggeredStates";
	private BayesNet bayesNet;
	private Graph graph;
	private Inference inference;
	/**
	 * Only the presence of a key matters, and the stored value is always TRUE. removeSkipped
	 * deletes the key, while an ignored flag has no remover here.
	 */
	private Map skipped = new HashMap<String, Boolean>();
	private Map ignored = new HashMap<String, Boolean>();
	
	/**
	 * Inference is created over the converted net, so observations set on its variables affect
	 * later marginals. A conversion failure surfaces as an unchecked RuntimeException.
	 */
	public BayesianNetwork(Graph graph) {
		this.graph = graph;
        try {
            this.bayesNet = graph.convertToBayesNet();
            DataFactory df = DataBasicFactory.getInstance();                	
            InferFactory factory = InferBasicFactory.getInstance(df);
            inference = factory.newInference(bayesNet);
        } catch (ConversionException e) {
        	throw new RuntimeException(e);
        }		
	}	
	
	/**
	 * Parses the stream as a graph. The reader is closed by try-with-resources even if parsing
	 * throws.
	 */
	public static BayesianNetwork loadFromURL(URL url) throws IOException, ParseException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            Graph graph = Graph.load(reader);
            return new BayesianNetwork(graph);
        }
	}
	/**
	 * Same steps as loadFromURL: the URL stream is parsed into a graph, which is then wrapped.
	 */
	public static BayesianNetwork loadBNFromURL(URL url) throws IOException, ParseException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
			Graph graph = Graph.load(reader);
			return new BayesianNetwork(graph);
		}
	}
	
	public static BayesianNetwork load(String network) throws ParseException { 
		Graph graph = Graph.load(new StringReader(network));
		return new BayesianNetwork(graph);
	}	
	
	/**
	 * Reads the whole file into memory, restoring a newline after each line, and then parses it
	 * through the string overload.
	 */
	public static BayesianNetwork load(File fileName) throws ParseException, IOException {				
	    BufferedReader reader = new BufferedReader(new FileReader(fileName));
	    String line;
	    StringBuffer s = new StringBuffer();
	    while ((line = reader.readLine())!= null){
	        s.append(line);
	        s.append("\n");
	    }
	    
	    reader.close();

		return BayesianNetwork.load(s.toString());
	}	
	
    public BayesNet getBayesNet(){
        return this.bayesNet;
    }
    
    public Graph getGraph(){
    	return this.graph;
    }
		
	/**
	 * Uses the inference engine's marginal for the node and picks the entry at the state's
	 * category index. When the marginal is null, the observed category decides the answer, giving
	 * 1 for a match and 0 otherwise. Any exception is logged and yields 0, so an unknown node or
	 * state reads as probability 0 rather than failing.
	 */
	public synchronized double queryProbabilityValue(String node, String state) {	
		String methodWithParams = "getProbabilityValue("+node+") for state "+state+" ";
		double pbValue = 0;
        try {  
        	CategoricalProbability pb = inference.marginal(node);
        	if (pb == null) {
        		if (getBayesNet().getVariable(node).getObservedCategory().equals(state))
        			pbValue = 1;
        		else
        			pbValue = 0;
        	} else {      	
        		int index = getBayesNet().getVariable(node).indexOfCategory(state);
        		pbValue = pb.getValue(index);
        	}
            if(m_log.isDebugEnabled()){
            	m_log.debug(methodWithParams+pbValue);
            }                
        } catch (Exception e) {
        	m_log.error(methodWithParams+" "+e.getLocalizedMessage());
        }                
        return pbValue;
        
	}

    /**
     * A non-clone change triggers checkAllClones, which calls back into this method for the
     * clones. Those nested calls stop there because a clone never triggers a further sync.
     */
    public synchronized void setObservation(String node, String state){    	
        if(m_log.isDebugEnabled()){
        	String methodWithParams = "setObservation("+node+","+state+")";
        	m_log.debug(methodWithParams);
        }
        getBayesNet().getVariable(node).setObservedCategory(state);
        if(!isClone(node)){        	
        	checkAllClones();        	
        }
    }
    
    /**
     * For each clone whose base node exists, the clone copies the base's inferred state if the
     * base is defined, or is made unobserved otherwise. A clone whose base is missing keeps its
     * current observation.
     */
    private void checkAllClones() {
    	for (Iterator iterator = getAllCloneNodes().iterator(); iterator.hasNext();) {
			String clone = (String) iterator.next();
			String node = clone.substring(0, clone.indexOf(CLONE));
			if (node != null) {
				if (exist(node)) {
					if (isNodeDefined(node))
						setObservation(clone, getInferredState(node));
					else 
						resetObservation(clone);						
				}
			}
		}
    }

    /**
     * Clears the observation and, as in setObservation, re-syncs clones unless the node itself is
     * a clone.
     */
    public synchronized void resetObservation(String node){
    	getBayesNet().getVariable(node).setUnobserved();
        if(!isClone(node)){        	
        	checkAllClones();        	
        }
    }    
    
	 /**
	  * A node with no parents also counts as a leaf, even if it has children.
	  */
	 public boolean isLeafNode(String node) {
	 		// -- an explanatory node may not have any children, but it
	 		//    must not be considered as a leaf node
		    	if (isExplanatory(node)) {
		    		return false;
		    	}
				boolean noParents = (getParents(node).size() == 0);
				boolean noChildren = (getChildren(node).size() == 0);
				return (noParents || noChildren);
	}
	 
	 /**
	  * Priors are written only on an unobserved leaf. In the rejected branch nothing is written,
	  * whatever the length check finds. Values are stored by position from index 0 into the node's
	  * probability, so p.fst must follow the node's category order. p.snd is used only for the log
	  * text.
	  */
	 public synchronized void setPriors(String node, Pair<Double[],String[]> p) {
			String methodWithParams = "setPriors()";
			if ((isLeafNode(node) == false) || (isNodeObserved(node) == true)) {
				m_log.warn(methodWithParams +" priors can't be set on the node since it is not leaf or it is already observed "+p);
				if (p.fst.length != p.snd.length) {
					m_log.warn(methodWithParams +" priors can't be set on the node, wrong length"+p);
					return;
				}				
			} else {
				m_log.debug(methodWithParams +" for the node "+node);
				
				CategoricalProbability probability = bayesNet.getVariable(node).getProbability();
				
				int k = 0;
				for (Double d : p.fst) {
					m_log.debug(methodWithParams +"for node " + node + " state=" + p.snd[k] + " value=" + d);
					probability.setValue(k++, d);
				}
			}
		}
	 
	 /**
	  * Reads the node's stored probability entries rather than the inferred marginal. The first
	  * getStates(node).length values are paired by position with the state names.
	  */
	 public List<Pair<Double,String>> getProbabilities(String node) {
			String methodWithParams = "getPriors()";
			List <Pair<Double,String>> priors = new ArrayList<Pair<Double,String>>();
			
			m_log.debug(methodWithParams +" for the node "+node);
			CategoricalProbability probability = getBayesNet().getVariable(node).getProbability();
			String [] states = getStates(node);
			for (int i =0; i <states.length; i++) {
				double res = probability.getValue(i);			
				priors.add(new Pair(res, states[i]));
				m_log.debug(methodWithParams +"for node " + node + " state=" + states[i] + " value=" + res);
			}
			return priors;
	}
	 
	 /**
	  * Parent edges point into this node, so the name is taken from each edge's outgoing end. A
	  * null enumeration gives an empty list.
	  */
	 public Collection getParents(String node) {
			List result = new ArrayList();
			Enumeration enumeration = getGraph().getNode(node).getParents();
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					Edge edge = (Edge) enumeration.nextElement();
					result.add(edge.getNodeOut().getName());
				}
			}
			return result;
		}
		
	/**
	 * Child edges leave this node, so the name is taken from each edge's incoming end.
	 */
	public Collection getChildren(String node) {
		List result = new ArrayList();
		Enumeration enumeration = getGraph().getNode(node).getChildren();
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				Edge edge = (Edge) enumeration.nextElement();
				result.add(edge.getNodeIn().getName());
			}
		}
		return result;
	}
	
	public synchronized boolean isNodeObserved(String node) {
        return getBayesNet().getVariable(node).isObserved();
	}    
	/**
	 * A node is defined when it is observed or when inference puts one of its states within DELTA
	 * of 1. For example, marginals of 0.99999999999 and 0.00000000001 make it defined.
	 */
	public synchronized boolean isNodeDefined(String node) {
        if (isNodeObserved(node)) {
        	return true;
        } else {
        	String [] states = getBayesNet().getVariable(node).getCategories();
        	for(int i = 0; i<states.length; i++) {
        		if (Math.abs(queryProbabilityValue(node, states[i])-1) < DELTA) {
        			return true;
        		}
        	}
        	return false;
        }
	}	

	/**
	 * Returns the observed category first. Otherwise it returns the first state whose marginal is
	 * within DELTA of 1, or null, as for marginals 0.5 and 0.5.
	 */
	public String getInferredState(String node) {		
		String category = getBayesNet().getVariable(node).getObservedCategory();
		if(category != null)
			return category;

		String[] states = getStates(node);
		for (int i=0; i<states.length; i++) {
			if(Math.abs(queryProbabilityValue(node,states[i])-1) < DELTA) {
				return states[i];
			}
		}
		return null;
	}
	
	public String[] getStates(String node) {
		return getBayesNet().getVariable(node).getCategories();
	}
	/**
	 * The comparison is strict and max starts at 0, so ties keep the earliest state. If every
	 * marginal is 0, as happens when queries fail, the result is null.
	 */
	public synchronized String getMostLikelyState(String node) {
		String returnState=null;
		String methodWithParams = "getMostLikelyState("+node+")";
		try {
			String category = getBayesNet().getVariable(node).getObservedCategory();
			double max = 0;
			if(category != null)
				return category;
			String[] states = getStates(node);
			for(int i=0; i<states.length; i++) {
				double val = Math.abs(queryProbabilityValue(node,states[i]));
				if(max < val) {
					max = val;
					returnState = states[i];
				}
			}			
		} catch (Exception e) {
			m_log.error(methodWithParams + " : "+e.getMessage());
		}
		return returnState;
	}
	
    public void setIgnored(String node){
    	ignored.put(node,Boolean.TRUE);
    }
    
    public boolean isIgnored(String name){
    	return ignored.get(name) != null;
    }    
    
	public synchronized void setSkipped(String node) {
		skipped.put(node, Boolean.TRUE);
	}
	public synchronized void removeSkipped(String node){
		skipped.remove(node);
	}
	public boolean isSkipped(String node) {
		return skipped.get(node) != null;
	}	
	/**
	 * When the node has no cost property, a default of 1.0 is used.
	 */
	public double getCost(String node) {
        return BayesPropertiesUtil.getDouble(getProperties(node),COST,1.0);
	}
	/**
	 * When the node has no severity property, a default of 1 is used.
	 */
	public int getSeverity(String node) {
		return BayesPropertiesUtil.getInt(getProperties(node),SEVERITY, 1);
	}	
	
    /**
     * Returns the graph node's live property vector, so the setters below change it in place.
     */
    public Vector getProperties(String node){
        ContentsChanceNode chn = (ContentsChanceNode)getGraph().getNode(node).getContents();
        return chn.getVariableProperties();
    }	
    
	/**
	 * Removing before adding keeps a single "cost = value" entry in the vector.
	 */
	public void setCost(String node, double cost) {
		Vector properties = getProperties(node);
		BayesPropertiesUtil.removeProperty(properties,COST);
		BayesPropertiesUtil.addProperty(properties,COST+" = "+cost);
	}	
	
	/**
	 * The sensor entry is replaced in the same remove-then-add way as the cost.
	 */
	public void setTestForNode(String node, String test) {
		Vector properties = getProperties(node);
		BayesPropertiesUtil.removeProperty(properties, SENSOR);
		BayesPropertiesUtil.addProperty(properties, SENSOR+" = "+test);
	}

	public void setExplanation(String node, boolean flag) {
		Node n = getGraph().getNode(node);
		ContentsChanceNode ccn = (ContentsChanceNode)n.getContents();
		ccn.setExplanatory(flag);
	}
	
	/**
	 * Any failure, such as an unknown node name, is reported as having no tests.
	 */
	public boolean hasTests(String node) {
		try {
			Vector properties = getProperties(node);
			return BayesPropertiesUtil.getStringValue(properties, SENSOR) != null;
		} catch (Exception e) {
			return false;
		}
	}
    /**
     * As with hasTests, any failure is reported as having no repair actions.
     */
    public boolean hasRepairActions(String node) {
        try {
            Vector properties = getProperties(node);
            return BayesPropertiesUtil.getStringValue(properties, ACTION) != null;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Unlike hasTests, this check does not catch exceptions from the property lookup.
     */
    public boolean isBNNode(String node) {
        Vector properties = getProperties(node);
        return (BayesPropertiesUtil.getStringValue(properties, BN) != null);
    }
	
	public URL getBNUrl(String node) {
		String methodWithParams = "getBNUrl("+node+")";
		m_log.debug(methodWithParams);
		return BayesPropertiesUtil.getURL(getProperties(node), BN);		
	}

	/**
	 * The OK-states property is split on commas into a list of state names.
	 */
	public List<String> getOKStates(String node) {
		String methodWithParams = "isFaultState("+node+")";
		m_log.debug(methodWithParams);
		return BayesPropertiesUtil.getStringValues(getProperties(node),OK_STATES,",");
	}
	public boolean isExplanatory(String name) {
		Node n = getGraph().getNode(name);
		ContentsChanceNode ccn = (ContentsChanceNode)n.getContents();
		return ccn.isExplanatory();
	}
	
	
    public Collection<String> getAllNodes() {
        List nodes = new ArrayList();
        for (Iterator it = getGraph().getNodes().iterator(); it.hasNext();) {
            Node node = (Node) it.next();
            nodes.add(node.getName());
        }
        return nodes;

    }
    /**
     * Reads the observed flag from the graph nodes, whereas setObservation writes to the converted
     * net's variables.
     */
    public Collection<String> getObservedNodes(){
        List observedNodes = new ArrayList();
        for(Iterator it = getGraph().getNodes().iterator(); it.hasNext();){
            Node node = (Node)it.next();
            if (node.isObserved()) observedNodes.add(node.getName());
        }
        return observedNodes;
    }
	/**
	 * Names pass through a HashSet, so the returned list does not follow the graph's node order.
	 */
	public Collection getExplanatoryNodes() {
		String methodWithParams = "getExplanatoryNodes()";
		m_log.debug(methodWithParams);
		Set explanatoryNodes = new HashSet();		
		for (Iterator iterator = getGraph().getNodes().iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if (isExplanatory(node.getName())) {
				explanatoryNodes.add(node.getName());
				m_log.debug(methodWithParams +": add "+node.getName());
			}
		}
		return new ArrayList(explanatoryNodes);
	}
	/**
	 * As with getExplanatoryNodes, the result order comes from a HashSet, not from the graph.
	 */
	public Collection<String> getAllNodesWithTests() {
		String methodWithParams = "getAllNodesWithTests()";
		m_log.debug(methodWithParams);
		Set testNodes = new HashSet();		
		for (Iterator iterator = getGraph().getNodes().iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if (hasTests(node.getName())) {
				testNodes.add(node.getName());
				m_log.debug(methodWithParams +": add "+node.getName());
			}
		}
		return new ArrayList(testNodes);
	}
    /**
     * As with getExplanatoryNodes, the result order comes from a HashSet, not from the graph.
     */
    public Collection<String> getAllNodesWithActions() {
        String methodWithParams = "getAllNodesWithActions()";
        m_log.debug(methodWithParams);
        Set actionNodes = new HashSet();
        for (Iterator iterator = getGraph().getNodes().iterator(); iterator.hasNext();) {
            Node node = (Node) iterator.next();
            if (hasRepairActions(node.getName())) {
                actionNodes.add(node.getName());
                m_log.debug(methodWithParams +": add "+node.getName());
            }
        }
        return new ArrayList(actionNodes);
    }
    /**
     * Serializes the graph to BIF text. An IOException is rethrown as a RuntimeException after the
     * writer is closed.
     */
    public String toBIFString(){
    	WriteBIF writeBIF = new WriteBIF();
    	StringWriter stringWriter = new StringWriter();
    	try {
			writeBIF.write(stringWriter,graph);
			stringWriter.close();
			return stringWriter.getBuffer().toString();			
		} catch (IOException e) {
			if(stringWriter != null){
				try {
					stringWriter.close();
				} catch (IOException ioe) {
					//ignore
				}
			}
			throw new RuntimeException(e);
		}
    }
    /**
     * Serializes the graph with the project's JSON writer, handling failures the same way as
     * toBIFString.
     */
    public String toJSONString(){
    	WriteJSON writeJSON = new WriteJSON();
        StringWriter stringWriter = new StringWriter();
        try {
			writeJSON.write(stringWriter,graph);
			stringWriter.close();
			return stringWriter.getBuffer().toString();
		} catch (IOException e) {
			if(stringWriter != null){
				try {
					stringWriter.close();
				} catch (IOException ioe) {
					//ignore
				}
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks existence against the converted net's variables, not the graph.
	 */
	public boolean exist(String node) {
		return (getBayesNet().getVariable(node) != null);
	}
	public Collection getAllCloneNodes() {
		String methodWithParams = "getAllCloneNodes()";
		m_log.debug(methodWithParams);
		Set cloneNodes = new HashSet();		
		for (Iterator iterator = getGraph().getNodes().iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if (isClone(node.getName())) {
				cloneNodes.add(node.getName());
				m_log.debug(methodWithParams +": add "+node.getName());
			}
		}
		return new ArrayList(cloneNodes);
	}
	/**
	 * Matches only names that end with the suffix. checkAllClones derives the base name from the
	 * first occurrence of the suffix.
	 */
	public boolean isClone(String node) {		
		return node.endsWith(CLONE);
	}

	/**
	 * Passes the target's marginal for the condition's stop state to cond.isTrue.
	 */
	public boolean isConditionMet(String target, Condition cond) {		
		boolean condition = cond.isTrue(queryProbabilityValue(target, cond.getStopState()));
		m_log.debug("isConditionMet("+target+","+cond+") is: "+condition);
		return condition;
	}
	
	
	/**
	 * Each node's properties are read without catching errors, and the result order comes from a
	 * HashSet.
	 */
	public Collection<String> getAllBNNodes() {
		String methodWithParams = "getAllBNNodes()";
		m_log.debug(methodWithParams);
		Set BNNodes = new HashSet();		
		for (Iterator iterator = getGraph().getNodes().iterator(); iterator.hasNext();) {
			Node node = (Node) iterator.next();
			if (isBNNode(node.getName())) {
				BNNodes.add(node.getName());
				m_log.debug(methodWithParams +": add "+node.getName());
			}
		}
		return new ArrayList(BNNodes);
	}

	/**
	 * Both nodes must be undefined, or the method returns false. It records the target's
	 * stop-state marginal, then observes each state of node in turn, re-queries, and resets the
	 * observation, so the network ends unchanged. The first shift larger than DELTA returns true.
	 * For example, a start of 0.30 and a value of 0.35 after observing a state means influence.
	 * Each set and reset also re-syncs the clone nodes.
	 */
	public boolean haveNodesInfluenceOnEachOther(String node, String targetNode, Condition condition) {
		String methodWithParams = "haveNodesInfluenceOnEachOther("+node+","+targetNode+") for condition "+condition;
		m_log.debug(methodWithParams);
		if (isNodeDefined(node)) {
			m_log.warn(methodWithParams + "node "+node+" is already defined");
			return false;
		}
		if (isNodeDefined(targetNode)) {
			m_log.warn(methodWithParams + " target node "+targetNode+" is already defined");
			return false;			
		}
		String state = "";		
		double startProbability = queryProbabilityValue(targetNode, condition.getStopState());		
		for (int i=0, supportedStates = getStates(node).length; i<supportedStates; i++) {
			state = getStates(node)[i];	
			setObservation(node, state);
			double afterProbability = queryProbabilityValue(targetNode, condition.getStopState());
			resetObservation(node);			
			if(Math.abs(startProbability-afterProbability) > DELTA) {
				m_log.debug(methodWithParams +" node "+node+" has influence on "+targetNode);
				return true;
			}
		}		
		m_log.debug(methodWithParams +" node "+node+" has no influence on "+targetNode);
		return false;
	}

    /**
     * Adds up the marginals of states named "OK" or listed in the OK_STATES property. For example,
     * OK=0.6, Degraded=0.3 (listed) and Failed=0.1 give 0.9. The property is re-read for every
     * state.
     */
    public synchronized double getCumulativeOKValue(String nodeName){    	
    	double res=0;
	    String [] states = getBayesNet().getVariable(nodeName).getCategories();
	    for (String state : states) {
	    	if(state.equals("OK") || getOKStates(nodeName).contains(state)) {
	    		res = res + queryProbabilityValue(nodeName, state);
	    	}
		}	    
	    return res;
	}
    
    /**
     * The position comes from the graph node's layout.
     */
    public Point2D getPosition(String node) {
    	return graph.getNode(node).getPosition();
    }

	@Override
	public String toString() {
		// Shows only the net's name.
		return "BayesianNetwork{bayesNet="+bayesNet.getName()+'}';
	}

	/**
	 * Renames the converted net, which is the name that getName and toString report.
	 */
	public void setName(String name) {
		bayesNet.setName(name);		
	}

	public String getName() {
		return this.bayesNet.getName();
	}	
}
