package org.obrinix.workflow.api.jbpm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;
import org.obrinix.workflow.api.IControlExtendedAPI;
import org.obrinix.workflow.api.ObrinixWorkflowException;

public class ControlExtendedAPI implements IControlExtendedAPI {
	
	//-----------------------------
	// LOGGER
	//-----------------------------
	
	private static final Log log = LogFactory.getLog(ControlExtendedAPI.class);
	
	//-----------------------------
	// ATTRIBUTES
	//-----------------------------
	
	private ProcessEngine jbpmEngine = null;
	private JbpmConfiguration jbpmConfiguration = null;
	
	
	//-----------------------------
	// CONSTRUCTOR
	//-----------------------------
	
	public ControlExtendedAPI(JbpmConfiguration jbpmConfiguration, ProcessEngine jbpmEngine) {
		this.jbpmEngine = jbpmEngine;
		this.jbpmConfiguration = jbpmConfiguration;
	}

	
	/**
	 * Checks whether two nodes are on the same token of the workflow.
	 * 
	 */
	public boolean areNodesOnSameToken (long processInstanceId, String sourceTaskName, String destTaskName)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		
		try
		{
			long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
			ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
			
			return areNodesOnSameToken(jbpmProcessInstance.getProcessDefinition(), sourceTaskName, destTaskName);
		}
		catch (ObrinixWorkflowException swe) 
		{
			// Rethrown unchanged so it is not wrapped a second time by the generic handler below.
			throw swe;
		}
		catch (Throwable e)
		{
			throw new ObrinixWorkflowException(e.getMessage(), e);
		}
		finally
		{
			// The context is closed on every path, including when the process instance cannot be
			// loaded.
			if(jbpmContext != null) jbpmContext.close();
		}
	}

	
	protected boolean areNodesOnSameToken (ProcessDefinition pd, String sourceTaskName, String destTaskName)
	{
		Node sourceNode  = pd.getNode(sourceTaskName);
	    Node destNode	 = pd.getNode(destTaskName);
	    
	    log.debug("Checking compatibility between "+sourceTaskName+" and "+destTaskName);
	    
    	// Two nodes are on the same token if: 
    	// the destnode is the target of one of the leaving transitions of sourceNode 
    	// OR it is on one of the leaving transitions of the nodes that are pointed by 
    	// leaving transitions of sourceNode
	    boolean result = false;
	    
	    try {
	    	Node lastNode = navigate (sourceNode, destNode, false, new HashSet<Node>());	
	    	
	    	// if navigation went through the whole process without finding the
	    	// destNode before the end the lastNode will be null; a destNode that is not in the
	    	// process is never on the same token
	    	
	    	result = (destNode != null && destNode == lastNode);
	    } catch (RuntimeException rt)
	    {
	    	// Any structural exception from navigate is treated as "not on the same token" rather
	    	// than as an error.
	    	result = false;
	    }
	    
	    return result;
	}
	
	/**
	 * Depth-first search over leaving transitions. It returns destNode when it is reached outside
	 * any parallel, the closing Join when a branch started by a Fork ends, or null when nothing is
	 * found. It throws on a destination inside a parallel, on a Join outside a parallel, and on a
	 * Fork without a Join. Each node is searched once, so a loop back to a visited node gives null.
	 */
	protected Node navigate (Node sourceNode, Node destNode, boolean isWithinParallel, Set<Node> visited) {
		if (!visited.add(sourceNode))
			return null;
		List<Transition> transitions = sourceNode.getLeavingTransitions();
		
		for(Transition tr : transitions) {
			Node nextNode = tr.getTo();
			Node lastNode = null;
			
			// the destination node is the target of this transition
			if (nextNode == destNode)
			{
				if (isWithinParallel) {
					throw new RuntimeException ("Found the destination node within a parallel");
				}
				
				// reached the destination without encountering any parallels
				return destNode;
			}
			else if (isForkNode(nextNode))
			{
				// recursive call with isWithinParallel = true
				lastNode = navigate (nextNode, destNode, true, visited);
				
				// go on search in the leaving transitions of the corresponding JoinNode
				if(lastNode != null) {
					if(isJoinNode(lastNode)) {
						// Search continues past the Join with the caller's own parallel flag, so
						// nested parallels unwind one level at a time.
						lastNode = navigate (lastNode, destNode, isWithinParallel, visited);
					} else throw new RuntimeException("Found a Fork node without a correspondant Join");
				}
				else
				{
					// This Fork branch led to neither the destination nor a Join, so the next
					// leaving transition is tried.
					continue;
				}
			}
			else if (isJoinNode(nextNode))
			{				
				// end of a parallel branch: the Join is handed back
				// to the caller that entered the Fork
				if (isWithinParallel)
				{
					return nextNode;
				}
				else
				{
					throw new RuntimeException("Found a Join node without a parallel");
				}				
			}
			else
			{
				// depth search
				lastNode = navigate (nextNode, destNode, isWithinParallel, visited);
			}
			
			if (lastNode != null && lastNode == destNode)
			{
				// the previous recursion on nextNode ended with destNode 
				return destNode;
			}
			
			// Inside a parallel, a Join found deeper down is handed back up to the caller that
			// entered the Fork.
			if (lastNode != null && isWithinParallel && isJoinNode(lastNode))
			{
				// the previous recursion ended with a join node 
				return lastNode;
			}
		}
		
		return null;
	}
	 
	
	protected boolean isForkNode (Node node)
	{
		return node instanceof Fork;
	}
	
	protected boolean isJoinNode (Node node)
	{
		return node instanceof Join;
	}


	/**
	 * Forces the token on a specified task.
	 * 
	 * @param processInstanceId
	 * @param sourceTaskName Name of the first task passed via token
	 * @param destTaskName Name of the task where token should be forced to
	 */
	public void forceToken (long processInstanceId, String sourceTaskName, String destTaskName)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		
		try
		{
			long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
			ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
			forceToken(jbpmContext, jbpmProcessInstance, sourceTaskName, destTaskName);
			jbpmContext.save(jbpmProcessInstance);
		}
		catch (ObrinixWorkflowException swe) 
		{
			throw swe;
		}
		catch (Throwable e)
		{
			throw new ObrinixWorkflowException(e.getMessage(), e);
		}
		finally
		{
			if(jbpmContext != null) jbpmContext.close();
		}
	}

	/**
	 * Forces the token on a specified task if there's only one active task Node.
	 * 
	 * If the workflow is not pointing to a single Task Node, use another method: 
	 * {@link #forceToken (long processInstanceId, String StartTaskName, String destTaskName )}.
	 * 
	 * @param processInstanceId Obrinix process instance ID
	 * @param destTaskName Name of the task that will be interessted by the process
	 * 
	 * @throws ObrinixWorkflowException if currentnode can't be calculated, because there are more than one active node
	 */
	public void forceToken (long processInstanceId, String destTaskName)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		
		try
		{
			long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
			ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
			Token rootToken = jbpmProcessInstance.getRootToken();
			// Active children mean parallel branches, so the root token's node does not identify a
			// single source.
			if(rootToken.hasActiveChildren()) 
				throw new ObrinixWorkflowException("More than one active token in the process: you must specify the start token"); 
			
			forceToken(jbpmContext, jbpmProcessInstance, rootToken.getNode().getName(), destTaskName);
			jbpmContext.save(jbpmProcessInstance);
		}
		catch (ObrinixWorkflowException swe) 
		{
			throw swe;
		}
		catch (Throwable e)
		{
			throw new ObrinixWorkflowException(e.getMessage(), e);
		}
		finally
		{
			if(jbpmContext != null) jbpmContext.close();
		}
	}
	
	private void forceToken (JbpmContext jbpmContext, ProcessInstance jbpmProcessInstance,
			                 String sourceTaskName, String destTaskName) 
	{
		Node destinationStep 	  = null;
		Node sourceStep     	  = null;
		
		if(sourceTaskName==null || destTaskName==null) throw new ObrinixWorkflowException("Start node name or destination node name cannot be null");
		
		try {
			
			ProcessDefinition pd = jbpmProcessInstance.getProcessDefinition();
			
			// The check runs in both directions, so the token can be moved backwards as well as
			// forwards along the flow.
			if (!(areNodesOnSameToken (pd, sourceTaskName, destTaskName) || areNodesOnSameToken (pd, destTaskName, sourceTaskName))) {
				throw new ObrinixWorkflowException("Start node and destination node are not within the same token");
			}
			
			sourceStep     = pd.getNode(sourceTaskName);			
			destinationStep = pd.getNode(destTaskName);
			
			// --------------------------------------------------------
			
			// searching for the token that sits on the source node
			
			List<Token> tokenList = jbpmProcessInstance.findAllTokens();
			
			Token tok = null;
			Token currentToken = null;
			
			for (Iterator iterator = tokenList.iterator(); iterator.hasNext();) {
				currentToken = (Token) iterator.next();
				
				// Only the first token found on the source node is moved.
				if (currentToken.getNode().getId() == sourceStep.getId()) {
					tok   = currentToken;
					break;
				}
			}
			
			if (tok == null) {
				throw new ObrinixWorkflowException("Token for node:"+sourceTaskName+" not found");
			}
			
			
			// -------------------------------------------------------
			
			// First we end the unfinished tasks of the token without signalling
            TaskMgmtInstance tmi = jbpmProcessInstance.getTaskMgmtInstance();
            Collection<TaskInstance> unfinishedTasks = tmi.getUnfinishedTasks(tok);
            
            for (TaskInstance ti : unfinishedTasks) {
            	// Signalling is switched off while each task is ended, so ending it does not move
            	// the token on by itself. The previous flag is restored afterwards.
            	boolean isSignalling = ti.isSignalling();
            	ti.setSignalling(false);
            	ti.end();
            	ti.setSignalling(isSignalling);
            }
            
			// -------------------------------------------------------
            
			TaskMgmtDefinition tmd = pd.getTaskMgmtDefinition();
	        tmd.getTask(destinationStep.getName()); 
			 	        			
	        Set<Transition> arrivingTransitions = destinationStep.getArrivingTransitions();
	        
        	if (arrivingTransitions.size() == 0) {
        		throw new ObrinixWorkflowException("No arriving transitions on node:"+destTaskName);
        	}
        	
        	Transition firstTransition = arrivingTransitions.iterator().next();
        	
			// The token is put on the source of an arriving transition so that taking it enters
			// the destination node as a normal arrival. With several arriving transitions, the one
			// used is whichever the set's iterator yields first.
			tok.setNode(firstTransition.getFrom());
			
			ExecutionContext exCo = new ExecutionContext(tok);
			exCo.setTransitionSource(firstTransition.getFrom());
			String transitionCondition = firstTransition.getCondition();
			
			// The condition is cleared for this one take() so the forced move does not depend on
			// it, then put back, so the definition keeps its original condition afterwards.
			firstTransition.setCondition(null);
			firstTransition.take(exCo);
			firstTransition.setCondition(transitionCondition);
		}
		catch(Throwable e) {
			// Marks the transaction for rollback so ended tasks and the moved token are not
			// committed when a step fails.
			jbpmContext.setRollbackOnly();
			
			throw new ObrinixWorkflowException(e.getMessage(),e);
		}
	}

}
