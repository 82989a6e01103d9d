/*
 * Drives process instances that run on jBPM 3 and keeps a separate metadata database in step
 * through Hibernate sessions obtained from ProcessEngine. Most operations open their own
 * JbpmContext, map the caller's instance id to the jBPM id through the engine, load that instance,
 * act on it and close the context in finally. On failure they mark the context rollback-only and
 * rethrow the error as ObrinixWorkflowException. Values other than strings, integers, longs,
 * doubles and dates are stored as XStream XML, next to a flag variable that tells readers to
 * decode them. Task variables are kept among the process variables under a task-name prefix, and
 * every start or end of a task goes through one of the three startOrEndTask overloads.
 */
package org.obrinix.workflow.api.jbpm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Dom4JDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Comment;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.metadb.base.ProcessExecutionStateConstants;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.PoolInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.workflow.api.IControlAPI;
import org.obrinix.workflow.api.IProcessEngine;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Variable;

/**
 * Keeps no per-call state. The two instance fields are set once by the constructor, and each
 * operation creates and closes its own context or session, so separate calls share nothing but
 * those two references.
 */
public class ControlAPI implements IControlAPI {
	 private static final Log log = LogFactory.getLog(ControlAPI.class);
	 
	 /**
	  * Name of the pool type that linkProcesses looks up when it has to create a new pool instance
	  * because neither process instance belongs to one yet.
	  */
	 private static final String ANONYMOUS_POOL_TYPE = "ANONYMOUS".intern();	 
	 
	 /**
	  * Marks a process variable as belonging to a task. The full key is this prefix, the task
	  * name, a dot and the variable name, so variable "score" of task "Review" is stored as
	  * "_[Task]_Review.score".
	  */
	 private static final String TASK_VARIABLE_NOTATION = "_[Task]_".intern();
	 
	 /**
	  * Passed as the endTask flag to startOrEndTask, where false selects the path that only starts
	  * the task instance.
	  */
	 private static final boolean START_TASK = false;
	 
	 /**
	  * Passed as the endTask flag to startOrEndTask, where true selects the path that stores the
	  * variables, ends the task instance and then cleans up if the process has finished.
	  */
	 private static final boolean END_TASK = true;
	 
	 /**
	  * The cast ties this class to the jBPM-backed ProcessEngine: any other IProcessEngine
	  * implementation throws ClassCastException here, before the object exists.
	  */
	 public ControlAPI(org.jbpm.JbpmConfiguration jbpmConfiguration, IProcessEngine processEngine) {
		  this.jbpmConfiguration = jbpmConfiguration;
		  this.jbpmEngine = (org.obrinix.workflow.api.jbpm.ProcessEngine) processEngine;
	 }
	 
	 /**
	  * Field initializers run before the constructor body, wherever they appear in the source, so
	  * these explicit nulls never overwrite the values that the constructor assigns.
	  */
	 private org.jbpm.JbpmConfiguration jbpmConfiguration = null;
	 private org.obrinix.workflow.api.jbpm.ProcessEngine jbpmEngine = null; 
	 
	 /**
	  * This method is intended to stop a process instance at runtime. The <CODE>processInstanceId</CODE> parameter
	  * define the identifier number of the ProcessInstance to abort.
	  * @param processInstanceId: identifier number of the ProcessInstance to abort
	  */
	 @SuppressWarnings("deprecation")
	public void abort(long processInstanceId)	{
		  //control boundaries
		  org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		  // The context is closed in finally whatever happens. Closing it ends its transaction,
		  // which commits the end() below unless the catch has marked it rollback-only first.
		  try {
			    //Load the jBPM model for processInstance with instanceID = iIstanceID
		        Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
		        // The engine maps the caller's process instance id to the jBPM id, and that jBPM
		        // id is what loadProcessInstance expects.
		        org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
		        	        
		        //Abort it signaling END .
		        jbpmProcessInstance.end();
		        //force DB saving!!
		        jbpmContext.save(jbpmProcessInstance);	
		  }
		  catch (Throwable t)
		  {
			   // Marking the context rollback-only before the finally block closes it keeps a
			   // partly done abort from being committed.
			   jbpmContext.setRollbackOnly();
			   log.error(" Error Aborting Process Instance [" + processInstanceId + "]", t);
			   throw new ObrinixWorkflowException(" Error Aborting Process Instance [" + processInstanceId + "]", t);
		  }
		  finally
		  {
			   jbpmContext.close();
		  }
	}
	
	/**
	 * This method is intended to restart a process instance at runtime.
	 * PLEASE NOTE: ONLY NON-ACTOR TASKS (IOW AUTOMATIC TASKS, TaskNodes) WILL BE RESTARTED!!! 
	 * @param processInstanceId The id of the process instance to restart
	 */
	public void restart(long processInstanceId)	{
		
		// Declared outside both try blocks because the two phases below reuse the same variables,
		// each phase with its own fresh context.
		org.jbpm.JbpmContext jbpmContext = null;
		Long jbpmProcessInstanceId = null;
		Session jbpmSession = null;
		
		// Trivial setting of tokens
		try {
			//control boundaries
			jbpmContext = jbpmConfiguration.createJbpmContext();
			
			//Load the jBPM model for processInstance with instanceID = processInstanceID
			jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
			ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
			
			// Taking the session from the jBPM context makes the HQL updates run inside the same
			// transaction that the context commits when it is closed.
			jbpmSession = jbpmContext.getSession();
			
		    // findAllTokens covers the root token and all of its descendants, so every token of
		    // the instance, ended or not, gets its end date cleared.
		    for (Object tokenObj : jbpmProcessInstance.findAllTokens()) {
		    	Token token = (Token)tokenObj;
				//with HQL update end token to null
		        Query query = jbpmSession.createQuery("update org.jbpm.graph.exe.Token t set t.end = null where t.id = :id");
		        // A bulk HQL update writes straight to the database and does not change the Token
		        // objects already loaded in this session. That is why the restart happens in a
		        // second context that reloads the instance after this one has committed.
		        query.setLong("id", token.getId());
		        // rowCount is 1 for each token row that matched its id, and 0 if the row was not
		        // found.
		        int rowCount = query.executeUpdate();
		        // Writes to standard output rather than to the class log.
		        System.out.println("token " + token.getId() + " end date updated " + rowCount + " time(s).");
		    }
		}
		catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error(" Error updating tokens end dates for process instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException(" Error updating tokens end dates for process instance [" + processInstanceId + "]", t);
		}
		finally {
			// Closing this first context commits the cleared end dates, so the reload in the
			// second phase reads tokens that are no longer ended.
			jbpmContext.close();
		}
		
		// Restart of process
		try {
			//control boundaries
			jbpmContext = jbpmConfiguration.createJbpmContext();
			
			//Load the jBPM model for processInstance with instanceID = processInstanceID
			jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
			// Reloading in the new context picks up the committed token rows rather than the stale
			// objects from the first phase.
			ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
			
			//Re-set the end date of the process to null for a "clean" restart
			jbpmProcessInstance.setEnd(null);
			
			// Filled by collectAutomaticLeafTokens with leaf tokens whose node has an action;
			// tokens at nodes without an action are not re-executed here.
			List<Token> automaticLeafTokens = new ArrayList<Token>();
			
			//Run through all the "leaf" nodes and add them to the list
			Token rootToken = jbpmProcessInstance.getRootToken();
			// The walk starts at the root token and descends through its children, so only the
			// current ends of each execution path are collected.
			collectAutomaticLeafTokens(rootToken, automaticLeafTokens);
			
			//Rerun the token in order to "restart" the process from where it was left (from the first interrupted task node... 
			//which may not be the real leaf node)
			for(Token token : automaticLeafTokens) {
		    	// Writes to standard output; the end date shown is the one read after the first
		    	// phase cleared it.
		    	System.out.println("token " + token.getId() + " with end date " + token.getEnd() + " is undergoing restart.");
				// Executing the token's current node again with a fresh ExecutionContext reruns
				// that node's behaviour, and with it the node's action, from where the token is
				// parked.
				token.getNode().execute(new ExecutionContext(token));
				// Saving each token after its node has run persists whatever state the execution
				// changed on it.
				jbpmContext.save(token);
			}
			
			// Saving the instance persists the cleared process end date set above; the context
			// close in finally then commits it.
			jbpmContext.save(jbpmProcessInstance);
		}
		catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error(" Error Restarting Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException(" Error Restarting Process Instance [" + processInstanceId + "]", t);
		}
		finally {
			jbpmContext.close();
		}
	}
	
	
	/**
	 * Walks the token tree depth first. Example: a root whose children are A, at a node with an
	 * action, and B, at a node without one, yields the list [A], while both A and B are marked
	 * able to reactivate their parent.
	 */
	private void collectAutomaticLeafTokens(Token token, List<Token> automaticLeafTokens) {
		// The children map is what tells a leaf from a branch; its values are the child tokens,
		// visited in the map's iteration order.
		Map childrenMap = token.getChildren();
		// Every leaf gets ableToReactivateParent set, whether or not it is then added to the list.
		if (childrenMap.isEmpty()){ // we have a leaf child
			token.setAbleToReactivateParent(true);
			// A leaf is collected only when its node has an action attached, which is what makes
			// it an automatic step that can be re-executed.
			if(token.getNode().getAction() != null) {
				token.setAbleToReactivateParent(true);
				automaticLeafTokens.add(token);
			}
		}
		else { // we have children
			// Recursion goes through each child in turn, so leaves are appended in depth-first
			// order.
			for (Object childObj: childrenMap.values()) {
				Token child = (Token) childObj;
				collectAutomaticLeafTokens(child, automaticLeafTokens);
			}
		}
	}

	/**
	 * Works only on the metadata database and does not touch jBPM. It records
	 * STOP_EXECUTION_INSTANCE when stop is true and NORMAL_EXECUTION_INSTANCE when it is false, on
	 * the instance's process execution state.
	 */
	public void stopOnAutomaticTask(long processInstanceId, boolean stop) {
		Session aSession = null;
		Transaction tx = null;
		try {
			// A separate Hibernate session with its own transaction; it is committed here and
			// closed in finally.
			aSession = ProcessEngine.getSession();
			tx = aSession.beginTransaction();
			org.obrinix.metadb.model.ProcessInstance processInstance = AuditDBUtils.getProcessInstanceById(aSession, processInstanceId);
			processInstance.setProcessExecutionState(stop?ProcessExecutionStateConstants.STOP_EXECUTION_INSTANCE:ProcessExecutionStateConstants.NORMAL_EXECUTION_INSTANCE);
			aSession.save(processInstance);
			tx.commit();
		}
		catch (Throwable th) {
			// tx is still null if getSession or beginTransaction failed, and in that case there is
			// nothing to roll back.
			if (tx != null)
				tx.rollback();
			throw new ObrinixWorkflowException("Cannot Require Stop On Automatic Task", th);
		}
		finally {
			// The session is closed only if it was obtained and is still open, so a failure in
			// getSession does not lead to a second error here.
			if (aSession != null && aSession.isOpen())
				aSession.close();
		}
	}
	
	/**
	 * Ends the task found by name without an actor; startOrEndTask is what runs the lookup, stores
	 * the variables, ends the task and cleans up.
	 */
	public void executeTask(long processInstanceId, String taskName, Variable[] vars)
	{
		startOrEndTask(processInstanceId, taskName, vars, END_TASK);
	}
	/**
	 * Ends the task found by its id. A null actor means the task instance is ended without being
	 * started for anyone first.
	 */
	public void executeTask(long processInstanceId, long taskId, Variable[] vars)
	{
		startOrEndTask(null, processInstanceId, taskId, vars, END_TASK);
	}
	/**
	 * Adds a variable holding taskStatus to the caller's variables and then ends the task by name,
	 * so the status is stored in the same context as the other variables.
	 */
	public void executeTaskWithStatus(long processInstanceId, 
							    String taskName, 
							    String taskStatus, 
							    Variable[] vars)
	{
		// The process name is needed because the engine derives the status variable's name from
		// both the process name and the task name.
		org.obrinix.workflow.api.ProcessInstance pi = jbpmEngine.getQueryAPI().getProcessInstanceById(processInstanceId);
		String nameOfTaskInstanceStatusVariable = jbpmEngine.getTaskInstanceStatusVariableName(pi.getName(), taskName);
		Variable[] toPassVariables = null;
        // The array is one slot longer than the caller's, so the status variable always goes last.
        // For example, two variables give an array of three with the status at index 2, and null
        // vars give an array of one.
        int varLenght = 0;
        if (vars != null)
        	varLenght = vars.length;
        // The caller's array is copied rather than modified, so the status variable never appears
        // in the array that the caller passed in.
        toPassVariables = new Variable[varLenght + 1];
        if (vars != null)
        	System.arraycopy(vars, 0, toPassVariables, 0, varLenght);
        //exectask
        Variable statusVariable = new Variable();
        statusVariable.setName(nameOfTaskInstanceStatusVariable);
        statusVariable.setValue(taskStatus);
        toPassVariables[varLenght] = statusVariable;
		// Because the status variable is last, it is stored after any caller variable of the same
		// name and its value is the one kept.
		executeTask(processInstanceId, taskName, toPassVariables);
	}
	/**
	 * Same as the name-based variant, but the task is looked up and ended by id.
	 */
	public void executeTaskWithStatus(long processInstanceId, 
								      long taskId, 
								      String taskStatus, 
								      Variable[] vars)
	{
		// The status variable's name is built from the task name, so the name is looked up from
		// the id first.
		String taskName = jbpmEngine.getTaskNameByTaskId(taskId);
		org.obrinix.workflow.api.ProcessInstance pi = jbpmEngine.getQueryAPI().getProcessInstanceById(processInstanceId);
		// A list is used instead of copying into an array; a null vars simply leaves it holding
		// only the status variable.
		List<Variable> toPassVariables = new ArrayList<Variable>();
		if (vars != null)
			toPassVariables.addAll(Arrays.asList(vars));
		Variable statusVariable = new Variable();
		statusVariable.setName(jbpmEngine.getTaskInstanceStatusVariableName(pi.getName(), taskName));
		statusVariable.setValue(taskStatus);
		toPassVariables.add(statusVariable);
		//the task is ended by its id, as another open task may have the same name
		executeTask(processInstanceId, taskId, toPassVariables.toArray(new Variable[0]));
	}

	
  /**
   * Runs after a task has been ended. Only when that ending has finished the whole process
   * instance does it cancel every task instance whose end is still null, so no task stays open on
   * an ended process.
   */
  public void cleanUpPendingTaskIfInstanceFinished(ProcessInstance jbpmProcessInstance)
  {
       if (jbpmProcessInstance.hasEnded())
       {
           Collection<TaskInstance> taskInstances = jbpmProcessInstance.getTaskMgmtInstance().getTaskInstances();
           for (TaskInstance ti: taskInstances)
           {
               // Task instances that already have an end date are left as they are.
               if (ti.getEnd() == null)
               {
                   ti.cancel();
               }
           }
       }
       return;
  }
    /**
     * Checks for a null actor here so that the caller gets a NullPointerException directly instead
     * of an ObrinixWorkflowException from inside the context.
     */
    public void executeTaskByActor(String actorId, long processInstanceId, long taskId, Variable[] vars)
	{
		if(actorId == null)
			throw new NullPointerException("actorId cannot be null!");
		// With a non-null actor, the id-based overload starts the task for that actor before
		// ending it, so the actor is recorded on the task instance.
		startOrEndTask(actorId, processInstanceId, taskId, vars, END_TASK);
	}
	/**
	 * The name-based startOrEndTask overload that takes an actor repeats this null check itself.
	 */
	public void executeTaskByActor(String actorId, long processInstanceId, String taskName, Variable[] vars)
	{
		if(actorId == null)
			throw new NullPointerException("actorId cannot be null!");
		startOrEndTask(actorId, processInstanceId, taskName, vars, END_TASK);
	}

	//TODO how we retrieve a variable defined in a task tag?
	public Variable[] getGlobalVariables(long processInstanceId)
	{
	     // Read-only in practice, but it still uses a context and marks it rollback-only on
	     // failure, like the write operations.
	     org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
	     try
	     {
	         Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
	         org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
	         // getVariables returns the whole variable map of the instance's context, including
	         // task-prefixed keys and flag variables, which are filtered out below.
	         Map jbpmVariables = jbpmProcessInstance.getContextInstance().getVariables();
	         List<Variable> returnVarList = new ArrayList<Variable>();
	         
	         if (jbpmVariables != null)
	         {
	             Iterator iterator = jbpmVariables.keySet().iterator();
	             while (iterator.hasNext())
	             {
	                 String key = (String) iterator.next();
	                 // Skips keys that contain the task prefix anywhere, and keys that start with
	                 // the flag prefix. createFlagVariable with an empty name yields the bare
	                 // "__FLAGSERIALIZED_" prefix.
	                 if (key.indexOf(TASK_VARIABLE_NOTATION) >= 0 || key.startsWith(createFlagVariable("")))
	                     continue;
	                 Variable var = new Variable();
	                 var.setName(key);
	                 // Passes the key along so that getVariableValue can check that key's flag and
	                 // decode XML back into an object.
	                 var.setValue(getVariableValue(key, jbpmVariables.get(key), jbpmProcessInstance));
                     returnVarList.add(var);
	             }
	         }

	         // Callers always get an array, never null; with no matching variables it has length
	         // zero.
	         if (returnVarList.size() == 0)
	         {
	             return new Variable[0];
	         }
	         else
	         {
	             // Copies the list into an array in the order the map's key set was iterated.
	             Variable vars[] = new Variable[returnVarList.size()];
	             for (int i = 0; i < vars.length; i++)
	             {
	                 vars[i] = returnVarList.get(i);
	             }
	             return vars;
	         }
	     }
	     catch(Throwable t)
	     {
	         jbpmContext.setRollbackOnly();
	         log.error("Error in getGlobalVariables for Process Instance [" + processInstanceId + "]", t);
	         throw new ObrinixWorkflowException("Error in getGlobalVariables for Process Instance [" + processInstanceId + "]", t);
	     }finally
	     {
	         jbpmContext.close();
	     }
	}
	/**
	 * Reverse of serializeValue, using the same Dom4J driver. The stored value must be the String
	 * that serializeValue produced, or the cast throws ClassCastException.
	 */
	protected Object deserialize(Object streamed)
	{
	    XStream xStreamResObject = new XStream(new Dom4JDriver());
	    return xStreamResObject.fromXML((String) streamed);
	}

	/**
	 * Builds the name of the flag variable for a variable name: "score" becomes
	 * "__FLAGSERIALIZED_score", and a task key becomes the flag prefix followed by the whole
	 * task-prefixed key.
	 */
	protected String createFlagVariable(String vName)
	{
	    StringBuilder buff = new StringBuilder("__FLAGSERIALIZED_").append(vName);
	    return buff.toString();
	}

	/**
	 * Keeps the flag in step with the latest value. If a List is stored, the flag is set to
	 * "TRUE"; if a String is stored later under the same name, the flag is deleted, so reads
	 * return the String as it is.
	 */
	protected void storeVariable(String variableName, Object variableValue, ProcessInstance jbpmProcessInstance)
	{
		Object toStoreValue = variableValue;
		//if necessary serialize the value
	    if (isSerializationNeeded(variableValue))
	    {
	        // The XML string replaces the value before it is stored, and the flag set next tells
	        // getVariableValue to decode it.
	        toStoreValue = serializeValue(variableValue);
	        //store a "special variable"
	       jbpmProcessInstance.getContextInstance().setVariable(createFlagVariable(variableName), "TRUE");
	    }
	    else
	       //a plain value is read back as it is stored
	       jbpmProcessInstance.getContextInstance().deleteVariable(createFlagVariable(variableName));
	    // Written last, after the flag has been set or deleted, so the flag and the value are both
	    // changed before the caller's context is closed.
	    jbpmProcessInstance.getContextInstance().setVariable(variableName, toStoreValue);
	}
	
	 /**
	  * Builds a new XStream for each call and returns the object graph as XML text, which is what
	  * gets stored as the variable's value.
	  */
	 protected String serializeValue(Object value) {
		  XStream xstream = new XStream(new Dom4JDriver());
	      return xstream.toXML(value);
	 }
	
	/**
	 * varName is the stored key, task prefix included, because the flag is looked up under exactly
	 * that key.
	 */
	protected Object getVariableValue(String varName, Object varValue, ProcessInstance jbpmProcessInstance)
    {
         //check if the var stored is serialized
        if (needToBeDeserialized(varName, jbpmProcessInstance))
        {
            //do the reverse work
            return deserialize(varValue);
        }
        else
        {
            //return the stored value
            return varValue;
        }
    }
	
	/**
	 * Returns true for anything other than a String, Integer, Long, Double or Date, so values such
	 * as Boolean, Float and collections become XML. instanceof is false for null, so null also
	 * counts as needing serialization.
	 */
	protected boolean isSerializationNeeded(Object value)
    {
        if (!(value instanceof String)
                && !(value instanceof Integer)
                && !(value instanceof Long)
                && !(value instanceof Double)
                && !(value instanceof Date))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the flag variable that storeVariable keeps and compares it with "TRUE" ignoring case;
     * a missing flag means the value is returned as stored.
     */
    public boolean needToBeDeserialized(String variableName, ProcessInstance jbpmProcessInstance)
    {
        // The flag is always written as the String "TRUE" by this class, so the cast holds for
        // flags set here.
        String v =
            (String) jbpmProcessInstance.getContextInstance().getVariable(createFlagVariable(variableName));
        if ((v != null) && (v.equalsIgnoreCase("TRUE")))
        {
            return true;
        }
        return false;
    }
    
	/**
	 * Loads the instance and stores one variable through storeVariable. Serialization and the flag
	 * are handled there, and the context close in finally commits the change.
	 */
	public void setGlobalVariable(long processInstanceId, String variableName, Object variableValue)
	{
		org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
            storeVariable(variableName, variableValue, jbpmProcessInstance);
        }
        catch(Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error in in setGlobalVariables for Process Instance [" + processInstanceId + "]", t);
            throw new ObrinixWorkflowException("Error in setGlobalVariables for Process Instance [" + processInstanceId + "]", t);
        }finally {
            jbpmContext.close();
        }
	}
	
	
	/**
	 * Checks the metadata first, then creates the jBPM instance, registers it and its variables in
	 * the metadata database, commits the metadata transaction and only then signals the root token
	 * to leave the start node.
	 */
	public Long startByProcessName(java.lang.String processName)
	{
		JbpmContext   jbpmContext = jbpmConfiguration.createJbpmContext();
		Session       aSession    = null;
		Transaction   tx          = null;
		try 
		{
		  // The metadata session and transaction run next to the jBPM context; each is ended on
		  // its own in finally.
		  aSession = ProcessEngine.getSession();
		  tx = aSession.beginTransaction();
		  //Retrieve the process model from MetaDB
          org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);
          //Retrieve the property IsStandalone
          Property standaloneProperty = AuditDBUtils.getProcessProperty(aSession, obrinixMetaDBProcess, "IsStandalone");
          // A missing IsStandalone property allows the start; only a value equal to "false",
          // ignoring case, refuses it, so "False" also blocks.
          if ((standaloneProperty != null) && (standaloneProperty.getValue().equalsIgnoreCase("false")))
              throw new ObrinixWorkflowException(" Process [" + processName+ "] Cannot Be Istantiated As Standalone Process");
		  //create jBPM Process Instance and start
	      GraphSession   graphSession = jbpmContext.getGraphSession();
	      // Uses the latest deployed version of the definition with this name.
	      ProcessDefinition processDefinition = graphSession.findLatestProcessDefinition(processName);
	      ProcessInstance jbpmProcessInstance = null;
	      if (processDefinition != null)
	    	  jbpmProcessInstance = processDefinition.createProcessInstance();
	      //create dbProcessInstance and store root Token as dbProcess property
	      org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = 
	    	  ProcessEngine.createObrinixProcess(jbpmProcessInstance, null, aSession);
	      // A null result from createObrinixProcess is turned into an exception, which the catch
	      // below wraps again with the process name.
	      if (obrinixProcessInstance == null)
	      {
	    	  log.error("Problems registering Obrinix on the database");
	    	  throw new ObrinixWorkflowException("Cannot Create Obrinix Process on Database"); 
	      }
	      //create Obrinix Variables on database
	      jbpmEngine.createObrinixVariables(obrinixProcessInstance, jbpmProcessInstance);
	      //save jBPM Process Instance to recover id
	      jbpmContext.save(jbpmProcessInstance);
	      // The metadata id is read before the commit, and it is this id, not the jBPM id, that
	      // the caller gets back.
	      long obrinixProcessInstanceID = obrinixProcessInstance.getIdProcessInstance();
		  tx.commit();
		  //start first Node so jBPM Process Instance
		  Token token = jbpmProcessInstance.getRootToken();
		  // signal moves the root token out of the start node, which is what actually begins
		  // execution.
		  token.signal();
  	      // The second save persists the token movement done by signal; the close in finally then
  	      // commits it.
  	      jbpmContext.save(jbpmProcessInstance);
		  return obrinixProcessInstanceID;
		}
		catch(Throwable th)
		{
		  // tx.isActive() is false once commit has run, so a failure from the signal onward leaves
		  // the metadata rows in place and only marks the jBPM context rollback-only.
		  if (tx != null  && tx.isActive())
			  tx.rollback();
		  if (jbpmContext != null)
		      jbpmContext.setRollbackOnly();
		  throw new ObrinixWorkflowException("Cannot Start Process Instance For Process [" + processName + "]", th);
		}
		finally 
		{
		   jbpmContext.close();
		   if (aSession != null && aSession.isOpen())
			   aSession.close();
		}
	}

	/**
	 * Same sequence as startByProcessName without variables, except that the initial variables are
	 * placed in the map that the new process instance is created with.
	 */
	public Long startByProcessName(String processName, Variable[] vars)
	{
        JbpmContext   jbpmContext = jbpmConfiguration.createJbpmContext();
        Session       aSession    = null;
        Transaction   tx          = null;
        try 
        {
          aSession = ProcessEngine.getSession();
          tx = aSession.beginTransaction();
          //Retrieve the process model from MetaDB
          org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine.getLastDefinitionForProcess(aSession, processName);
          //Retrieve the property IsStandalone
          Property standaloneProperty = AuditDBUtils.getProcessProperty(aSession, obrinixMetaDBProcess, "IsStandalone");
          if ((standaloneProperty != null) && (standaloneProperty.getValue().equalsIgnoreCase("false")))
              throw new ObrinixWorkflowException(" Process [" + processName+ "] Cannot Be Istantiated As Standalone Process");
          //create jBPM Process Instance and start
          GraphSession   graphSession = jbpmContext.getGraphSession();
          ProcessDefinition processDefinition = graphSession.findLatestProcessDefinition(processName);
          ProcessInstance jbpmProcessInstance = null;
          if (processDefinition != null)
          {
        	 // Builds the initial variables with the same encoding as storeVariable: values that
        	 // need serialization become XML and get a "TRUE" flag entry. A null vars array throws
        	 // inside this loop and is reported as a start failure.
        	 Map jbpmVars = new HashMap();
        	 for (Variable v: vars)
        	 {
        		 Object toStoreValue = v.getValue();
        		 //if necessary serialize the value
        		 if (isSerializationNeeded(v.getValue()))
        	     {
        	        toStoreValue = serializeValue(toStoreValue);
	           	    //store a "special variable"
	           	    jbpmVars.put(createFlagVariable(v.getName()), "TRUE");
        	     }
        		 // The value is stored under the caller's own name, and the flag key, if there is
        		 // one, sits beside it in the same map.
        		 jbpmVars.put(v.getName(),toStoreValue);
        	 }
        	  // Handing the map to createProcessInstance makes the variables part of the instance
        	  // from the start, before it is registered and signalled.
        	  jbpmProcessInstance = processDefinition.createProcessInstance(jbpmVars);
          }  
          //create dbProcessInstance and store root Token as dbProcess property
          org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = 
              ProcessEngine.createObrinixProcess(jbpmProcessInstance, null, aSession);
          if (obrinixProcessInstance == null)
          {
              log.error("Problems registering Obrinix on the database");
              throw new ObrinixWorkflowException("Cannot Create Obrinix Process on Database"); 
          }
          //create Obrinix Variables on database
          jbpmEngine.createObrinixVariables(obrinixProcessInstance, jbpmProcessInstance);
          //save jBPM Process Instance to recover id
          jbpmContext.save(jbpmProcessInstance);
          long obrinixProcessInstanceID = obrinixProcessInstance.getIdProcessInstance();
          tx.commit();
          //start first Node so jBPM Process Instance
          Token token = jbpmProcessInstance.getRootToken();
          token.signal();
          jbpmContext.save(jbpmProcessInstance);
          return obrinixProcessInstanceID;
        }
        catch(Throwable th)
        {
          if (tx != null  && tx.isActive())
              tx.rollback();
          if (jbpmContext != null)
              jbpmContext.setRollbackOnly();
          throw new ObrinixWorkflowException("Cannot Start Process Instance For Process [" + processName + "]", th);
        }
        finally 
        {
           jbpmContext.close();
           if (aSession != null && aSession.isOpen())
               aSession.close();
        }
	}

	/**
	 * Each variable goes through setGlobalVariable and so gets its own context and commit. If one
	 * fails, the variables before it stay stored and the ones after it are not written.
	 */
	public void setGlobalVariables(long processInstanceId, Variable[] variables)
	{
		for (Variable variable: variables)
		{
			setGlobalVariable(processInstanceId, variable.getName(), variable.getValue());
		}
	}

	

	
	/** 
	 * Datamodel:
	 * 
	 * OBRINIX_PROCESSES (1..*) --- (0..1) OBRINIX_POOL_INSTANCE
	 * 
	 * 
	 */
	 public void linkProcesses(long firstProcessInstanceId, long secondProcessInstanceId)
	 {
		  // Works only on the metadata database, with a single transaction that covers the
		  // lookups, the pool changes and both saves.
		  Session aSession = null;
		  Transaction tx = null;
		  try {
			  //get metaDB Session
			  aSession = ProcessEngine.getSession();
			  tx = aSession.beginTransaction();
			  //Get Process Instances
			  org.obrinix.metadb.model.ProcessInstance firstProcessInstance = AuditDBUtils.getProcessInstanceById(aSession, firstProcessInstanceId);
			  org.obrinix.metadb.model.ProcessInstance secondProcessInstance = AuditDBUtils.getProcessInstanceById(aSession, secondProcessInstanceId);
			  //verify instances present
			  if (firstProcessInstance == null || secondProcessInstance == null)
				  throw new ObrinixWorkflowException(" Process instance with ID [" + (firstProcessInstance == null ? firstProcessInstanceId : secondProcessInstanceId) + "] Not Found");
			  //verify instances already linked
			  if (firstProcessInstance.getPoolInstance() != null && secondProcessInstance.getPoolInstance() != null)
				  throw new ObrinixWorkflowException(" Process instances with ID [" + firstProcessInstanceId + "] and [" + secondProcessInstanceId + "] already linked");
			  // When neither instance has a pool, a new pool holds both. Instances with ids 5 and
			  // 9 give the key "[5][9]".
			  if (firstProcessInstance.getPoolInstance() == null && secondProcessInstance.getPoolInstance() == null)  //Create new POOL INSTANCE
			  {
				  //create new POOL Instance
				  PoolInstance poolInstance = new PoolInstance();
				  // LinkedHashSet keeps the insertion order, so the first instance comes before
				  // the second in the pool.
				  Set<org.obrinix.metadb.model.ProcessInstance> processInstances = new LinkedHashSet<org.obrinix.metadb.model.ProcessInstance>(2);
				  processInstances.add(firstProcessInstance);
				  processInstances.add(secondProcessInstance);
				  poolInstance.setProcessInstances(processInstances);
				  poolInstance.setPoolType(AuditDBUtils.getPoolTypeByName(aSession, ANONYMOUS_POOL_TYPE));
				  //compute pool key
				  String uniquePoolInstanceKey = "";
				  // The key starts empty and each id is appended in the same order as the
				  // instances were added to the set.
				  uniquePoolInstanceKey = computeUniquePoolInstanceKey(uniquePoolInstanceKey, firstProcessInstance);
				  uniquePoolInstanceKey = computeUniquePoolInstanceKey(uniquePoolInstanceKey, secondProcessInstance);
				  poolInstance.setUniquePoolInstanceKey(uniquePoolInstanceKey);
				  aSession.save(poolInstance);
				  firstProcessInstance.setPoolInstance(poolInstance);
				  aSession.save(firstProcessInstance);
				  secondProcessInstance.setPoolInstance(poolInstance);
				  aSession.save(secondProcessInstance);
			  }
			  else //resolve dependencies
			  {
				  // Exactly one instance has a pool at this point; the other one joins it.
				  PoolInstance poolInstance = null;
				  org.obrinix.metadb.model.ProcessInstance processInstanceToLink = null; 
				  if (firstProcessInstance.getPoolInstance() != null)
				  {
					  poolInstance = firstProcessInstance.getPoolInstance();
					  processInstanceToLink = secondProcessInstance;
				  }
				  else
				  {
					  poolInstance = secondProcessInstance.getPoolInstance();
					  processInstanceToLink = firstProcessInstance;
				  }
				  //append poolInstance
				  Set<org.obrinix.metadb.model.ProcessInstance> processInstances = poolInstance.getProcessInstances();
				  // The joining instance is added to the pool's existing set, and the key grows by
				  // its id: "[5][9]" plus instance 12 gives "[5][9][12]".
				  processInstances.add(processInstanceToLink);
				  //compute key
				  String uniquePoolInstanceKey = poolInstance.getUniquePoolInstanceKey();
				  uniquePoolInstanceKey = computeUniquePoolInstanceKey(uniquePoolInstanceKey, processInstanceToLink);
				  poolInstance.setUniquePoolInstanceKey(uniquePoolInstanceKey);
				  aSession.save(poolInstance);
				  // Both sides of the link are updated, the pool's set and the instance's pool
				  // reference, before both are saved.
				  processInstanceToLink.setPoolInstance(poolInstance);
				  aSession.save(processInstanceToLink);
			  }
		      tx.commit();
		  } catch (Throwable e) {
			  // tx is null only if getSession or beginTransaction failed, and then there is
			  // nothing to roll back.
			  if (tx != null)
				  tx.rollback();
			  throw new ObrinixWorkflowException("Cannot Link Process Instance [" + firstProcessInstanceId + "] with [" + secondProcessInstanceId + "]", e);
		  }
		  finally
		  {
			  if (aSession != null && aSession.isOpen())
				  aSession.close();
		  }
  	 }
	 
	 /**
	  * Appends the instance id in brackets to the existing key. String.valueOf turns a null
	  * existing key into the text "null", so null plus id 3 gives "null[3]".
	  */
	 private String computeUniquePoolInstanceKey(String existingKey, org.obrinix.metadb.model.ProcessInstance processInstanceToLink)
	 {
		 return (new StringBuilder(String.valueOf(existingKey))).append("[")
	 		   .append(processInstanceToLink.getIdProcessInstance())
	 		   .append("]").toString();
	 }
	 
	 
	 /**
	  * Stores the variables before starting, so they are set in the same context that is saved and
	  * committed with the start.
	  */
	 protected void startJbpmTask(JbpmContext jbpmContext, ProcessInstance jbpmProcessInstance, TaskInstance taskInstance, String actorId, Variable[] vars)
	 {
	     if(vars != null)
	        for (Variable var: vars)
	            storeVariable(var.getName(), var.getValue(),jbpmProcessInstance);
			
				
		// With an actor, the start is recorded for that actor; without one, the task instance is
		// started with no actor given.
		if (actorId != null)
		{
		    taskInstance.start(actorId);
		}
		else
		{
		    taskInstance.start();
		}
		jbpmContext.save(taskInstance);
	 }
	 
	 /**
	  * The variables are stored before end() so that they are already set when ending the task
	  * lets the process move on.
	  */
	 protected void executeJbpmTask(JbpmContext jbpmContext, ProcessInstance jbpmProcessInstance, TaskInstance taskInstance, Variable[] vars)
	 {
	     if (vars != null)
	     {
	         for (Variable var: vars)
	         {
	             storeVariable(var.getName(), var.getValue(), jbpmProcessInstance);
	         }
	     }
	     // Ending the task instance is what can move the token and, at the last step, finish the
	     // process instance, which the callers then check with
	     // cleanUpPendingTaskIfInstanceFinished.
	     taskInstance.end();
	     jbpmContext.save(taskInstance);
	 }
	 
	/**
	 * Returns null when the variable is missing or holds null; otherwise it returns the value,
	 * decoded from XML if its flag says so.
	 */
	public Variable getGlobalVariable(long processInstanceId, String variableName)
	{
		org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
            // The name is used exactly as given, so a task variable can also be read here by
            // passing its full prefixed key.
            Object o = jbpmProcessInstance.getContextInstance().getVariable(variableName);
            Variable var = null;
            if(o != null)
            {
                var = new Variable();
                var.setName(variableName);
                var.setValue(getVariableValue(variableName, o, jbpmProcessInstance));
            }
            return var;
        }
        catch(Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error in in getGlobalVariables ["
                          + variableName
                          + "] for Process Instance [" + processInstanceId + "]", t);
            throw new ObrinixWorkflowException("Error in setGlobalVariables for Process Instance [" + processInstanceId + "]", t);
        }
        finally
        {
            jbpmContext.close();
         }
	}
	/**
	 * Builds the prefixed key from the task and variable names, reads it, and returns a Variable
	 * that carries the bare variable name rather than the stored key.
	 */
	public Variable getTaskVariable(long processInstanceId, String taskName, String variableName)
	{
		org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
            Object o = jbpmProcessInstance.getContextInstance().getVariable(TASK_VARIABLE_NOTATION + taskName + "." + variableName);
            Variable var = null;
            if(o != null)
            {
                var = new Variable();
                var.setName(variableName);
                // The flag is checked under the full prefixed key, because that is the name
                // storeVariable used when setting it.
                var.setValue(getVariableValue(TASK_VARIABLE_NOTATION + taskName + "." + variableName, o, jbpmProcessInstance));
            }
            return var;
        }
        catch(Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error in in getTaskVariable ["
                          + variableName
                          + "] for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
            throw new ObrinixWorkflowException("Error in setGlobalVariables for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
        }
        finally
        {
            jbpmContext.close();
         }
	}
	
	/**
	 * Returns every variable stored under this task's prefix, with the prefix removed from the
	 * names, or an empty array if there are none.
	 */
	public Variable[] getTaskVariables(long processInstanceId, String taskName)
	{
	    org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
         try
         {
        	 Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
             org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
        	 Map jbpmVariables = jbpmProcessInstance.getContextInstance().getVariables();
             List<Variable> returnVarList = new ArrayList<Variable>();
             
             if (jbpmVariables != null)
             {
                 Iterator iterator = jbpmVariables.keySet().iterator();
                 while (iterator.hasNext())
                 {
                     String key = (String) iterator.next();
                     String prefix = TASK_VARIABLE_NOTATION + taskName + ".";
                     // The prefix must be at position 0 and ends with a dot. So for task "Rev",
                     // "_[Task]_Rev." does not match "_[Task]_Review.score", and each task only
                     // sees its own keys.
                     if (key.indexOf(prefix) == 0)
                     {
                         // Removing the prefix leaves the name as the caller gave it:
                         // "_[Task]_Review.score" becomes "score".
                         String varName = key.substring(prefix.length());
                         Variable var = new Variable();
                         var.setName(varName);
                         // The full key, not the bare name, is passed so that the right flag is
                         // found.
                         var.setValue(getVariableValue(key, jbpmVariables.get(key), jbpmProcessInstance));
                         returnVarList.add(var);
                     }
                 }
             }

             if (returnVarList.size() == 0)
             {
                 return new Variable[0];
             }
             else
             {
                 Variable vars[] = new Variable[returnVarList.size()];
                 for (int i = 0; i < vars.length; i++)
                 {
                     vars[i] = returnVarList.get(i);
                 }
                 return vars;
             }
         }
         catch(Throwable t)
         {
             jbpmContext.setRollbackOnly();
             log.error("Error in getGlobalVariables for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
             throw new ObrinixWorkflowException("Error in getGlobalVariables for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
         }finally
         {
             jbpmContext.close();
         }
	}
	
	public void setTaskVariable(long processInstanceId, String taskName, String variableName, Object variableValue)
	{
	    org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
         try
         {
             Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
             org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
             // The parameter is replaced by the prefixed key, so storeVariable and its flag both
             // use "_[Task]_" plus task name, a dot and the variable name.
             variableName = TASK_VARIABLE_NOTATION + taskName + "." + variableName;
             storeVariable(variableName, variableValue, jbpmProcessInstance);
         }
         catch(Throwable t)
         {
             jbpmContext.setRollbackOnly();
             log.error("Error in in setGlobalVariables for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
             throw new ObrinixWorkflowException("Error in setGlobalVariables for Process Instance [" + processInstanceId + "] for Task [" + taskName + "]", t);
         }finally {
             jbpmContext.close();
         }
	}
	
	/**
	 * Each variable is stored in its own context by setTaskVariable, so one that fails does not
	 * undo the ones before it.
	 */
	public void setTaskVariables(long processInstanceId, String taskName, Variable[] variables)
	{
		for (Variable variable: variables)
		{
			setTaskVariable(processInstanceId, taskName, variable.getName(), variable.getValue());
		}
	}
	
	/**
	 * Starts the task found by id with no actor; its variables are stored first.
	 */
	public void startTask(long processInstanceId, long taskId, Variable[] vars)
	{
		startOrEndTask(null, processInstanceId, taskId, vars, START_TASK);
	}
	//TODO how we start a task defined in a task tag?
	public void startTask(long processInstanceId, String taskName, Variable[] vars)
	{
		startOrEndTask(processInstanceId, taskName, vars, START_TASK);
	}
	
	/**
	 * Rejects a null actor up front; the id-based startOrEndTask itself accepts null as meaning no
	 * actor.
	 */
	public void startTaskByActor(String actorId, long processInstanceId, long taskId, Variable[] vars)
	{

		if(actorId == null)
			throw new NullPointerException("actorId cannot be null!");
		startOrEndTask(actorId, processInstanceId, taskId, vars, START_TASK);
	}
	
	//TODO how we start a task defined in a task tag?
	public void startTaskByActor(String actorId, long processInstanceId, String taskName, Variable[] vars)
	{
		startOrEndTask(actorId, processInstanceId, taskName, vars, START_TASK);
	}

	// BELOW IMPLEMENTATIONS HAVE TO BE CHECKED
	
	protected void startOrEndTask(long processInstanceId, String taskName, Variable[] vars, boolean endTask)
	{
        //control boundaries
        org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            //retrieve jBPM Pocess Instance id
            Long jBPMProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            //Load the jBPM model for processInstance with instanceID = iIstanceID
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jBPMProcessInstanceId);
            // A name matches tasks by name only, so when several task instances could share a
            // name, the engine decides which one is used; the id-based overloads avoid that
            // choice.
            org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance = jbpmEngine.findTaskInstanceWithName(jbpmProcessInstance, taskName);
            if (jbpmTaskInstance == null)
            {
                log.error("TaskInstance not found for task with name["
                               + taskName
                               + "] and processInstanceId["
                               + processInstanceId + "]");
                throw new ObrinixWorkflowException("TaskInstance not found for task with name["
                        + taskName
                        + "] and processInstanceId["
                        + processInstanceId + "]");
            }
             // After ending, the cleanup cancels the open tasks that remain if the process has now
             // finished.
             if (endTask)
             {
                 //end task
                executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, vars);
                cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
             }
             else
                 //start task
                 startJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, null, vars);
        }
        catch (Throwable t)
        {
            jbpmContext.setRollbackOnly();
             log.error("Error Executing Task  ["+ taskName+"] on Process Instance [" + processInstanceId + "]", t);
             throw new ObrinixWorkflowException("Error Executing Task  ["+ taskName+"] on Process Instance [" + processInstanceId + "]", t);
        }
        finally
        {
            jbpmContext.close();
        }
	}
	
	/**
	 * Looks the task instance up directly by id in the context; the process instance is loaded
	 * only so that variables and cleanup can work on it.
	 */
	protected void startOrEndTask(String actorId, long processInstanceId, long taskId, Variable[] vars, boolean endTask)
	{
        //control boundaries
        org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            //retrieve jBPM Pocess Instance id
            Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            //Load the jBPM model for processInstance with instanceID = iIstanceID
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
            
            //retrieve taskInstance
            TaskInstance jbpmTaskInstance = jbpmContext.getTaskInstance(taskId);
            if(jbpmTaskInstance == null)
            {
                log.error("TaskInstance not found for task with ID["
                               + taskId
                               + "] and processInstanceId["
                               + processInstanceId + "]");
                // Thrown inside the try, so the catch below wraps it in ObrinixWorkflowException
                // like any other failure.
                throw new RuntimeException("TaskInstance not found for task with ID["
                               + taskId
                               + "] and processInstanceId["
                               + processInstanceId + "]");
            }
            if (endTask)
            {
                // Starting for the actor before ending records who completed the task; with no
                // actor the task is ended as it is.
                if (actorId != null)
                    jbpmTaskInstance.start(actorId);
                executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, vars);
                cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
            }
             else
                 startJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, actorId, vars);
        }
        catch (Throwable t)
        {
            jbpmContext.setRollbackOnly();
             log.error("Error Executing Task  ["+ taskId+ "] on Process Instance [" + processInstanceId + "]", t);
             throw new ObrinixWorkflowException("Error Executing Task  ["+ taskId+ "] on Process Instance [" + processInstanceId + "]", t);
        }
        finally
        {
            jbpmContext.close();
        }
	}
	
	/**
	 * Requires an actor on both paths: when ending it starts the task for that actor first, and
	 * when starting it passes the actor through.
	 */
	protected void startOrEndTask(String actorId, long processInstanceId, String taskName, Variable[] vars, boolean endTask)
	{
		if(actorId == null)
			throw new NullPointerException("actorId cannot be null!");
        //control boundaries
        org.jbpm.JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            //retrieve jBPM Pocess Instance id
            Long jBPMProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            //Load the jBPM model for processInstance with instanceID = iIstanceID
            org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jBPMProcessInstanceId);
            org.jbpm.taskmgmt.exe.TaskInstance jbpmTaskInstance = jbpmEngine.findTaskInstanceWithName(jbpmProcessInstance, taskName);
            if (jbpmTaskInstance == null)
            {
                log.error("TaskInstance not found for task with name["
                               + taskName
                               + "] and processInstanceId["
                               + processInstanceId + "]");
                throw new ObrinixWorkflowException("TaskInstance not found for task with name["
                        + taskName
                        + "] and processInstanceId["
                        + processInstanceId + "]");
            }
            
            // Unlike the id-based overload, this always starts the task for the actor before
            // ending it, because the actor can never be null here.
            if (endTask)
            {
                jbpmTaskInstance.start(actorId);
                executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, vars);
                cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
            }
            else
                startJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance, actorId, vars);
        }
        catch (Throwable t)
        {
            jbpmContext.setRollbackOnly();
             log.error("Error Executing Task  ["+ taskName+"] on Process Instance [" + processInstanceId + "]", t);
             throw new ObrinixWorkflowException("Error Executing Task  ["+ taskName+"] on Process Instance [" + processInstanceId + "]", t);
        }
        finally
        {
            jbpmContext.close();
        }
	}
	
	/**
	 * Looks the task up only by id. The process instance id appears in messages only and is not
	 * used to check the task.
	 */
	public void rejectTask(long processInstanceId, long taskId)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try
		{
			TaskInstance jbpmTaskInstance = jbpmContext.getTaskInstance(taskId);
		    if (jbpmTaskInstance == null)
		    {
		        log.error("TaskInstance not found for task with ID["
		                      + taskId
		                      + "] and processInstanceId["
		                      + processInstanceId + "]");
		        throw new RuntimeException(
		        		"TaskInstance not found for task with ID["
		                        + taskId
		                        + "] and processInstanceId["
		                        + processInstanceId + "]");
		    }
		    // A task that is still open has its start cleared, which turns it back into a
		    // not-started task; a task that is no longer open is saved without changes.
		    if (jbpmTaskInstance.isOpen())
		    {
		        jbpmTaskInstance.setStart(null);
		    }
		    jbpmContext.save(jbpmTaskInstance);
		}
		 catch(Throwable t)
		 {
		     jbpmContext.setRollbackOnly();
		     log.error("Error Rejecting Task  ["
		                   + taskId
		                   + "] on Process Instance [" + processInstanceId + "]", t);
		     throw new ObrinixWorkflowException(
		                                 "Error Rejecting Task  ["
		                                 + taskId
		                                 + "] on Process Instance [" + processInstanceId + "]", t);
		 }
		 finally {
		     jbpmContext.close();
		 }
	}
	
	/**
	 * Keeps one progress marker per task as a comment. Calling with 40 and then 75 leaves only
	 * "COMPLETION_PERCENTAGE#75" among the task's comments.
	 */
	public void advanceTaskCompletion(long processInstanceId, long taskId, int completionPercentage)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            TaskInstance jbpmTaskInstance = jbpmContext.getTaskInstance(taskId);
            if (jbpmTaskInstance == null)
            {
                log.error("TaskInstance not found for task with ID["
                              + taskId
                              + "] and processInstanceId["
                              + processInstanceId + "]");
                throw new RuntimeException(
                                              "TaskInstance not found for task with ID["
                                              + taskId + "] and processInstanceId["
                                              + processInstanceId + "]");
            }
            // jBPM comments are append-only in their API, we need to do an
            // explicit deletion
            List<Comment> comments =  jbpmTaskInstance.getComments();
            // Removes only the first matching comment and then stops. Because each call first
            // removes one marker and then adds one, a task updated only through this method has at
            // most one marker.
            for (Iterator<Comment> it = comments.iterator(); it.hasNext();) {
				Comment comment =  it.next();
				if (comment.getMessage().startsWith("COMPLETION_PERCENTAGE")) {
					it.remove();
					break;
				}
			}
            // The value is written as given, with no range check, after a '#' separator that lets
            // readers split it from the marker.
            String comment = "COMPLETION_PERCENTAGE#" + String.valueOf(completionPercentage);
            jbpmTaskInstance.addComment(comment);
            jbpmContext.save(jbpmTaskInstance);
        }
        catch(Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error updating Task  ["
                            + taskId
                            + "] on Process Instance [" + processInstanceId + "]", t);
            throw new ObrinixWorkflowException(
                                                   "Error updating Task  ["
                                                   + taskId
                                                   + "] on Process Instance [" + processInstanceId + "]", t);
        }
        finally {
            jbpmContext.close();
        }
	}
	
	/**
	 * Same as the id-based variant, but the task is found by name through the engine on the loaded
	 * process instance.
	 */
	public void advanceTaskCompletion(long processInstanceId, String taskName, int completionPercentage)
	{
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Long jbpmProcessInstanceId = jbpmEngine.getJbpmProcessInstanceId(processInstanceId);
            ProcessInstance jbpmProcessInstance = jbpmContext.loadProcessInstance(jbpmProcessInstanceId);
            TaskInstance jbpmTaskInstance = jbpmEngine.findTaskInstanceWithName(jbpmProcessInstance, taskName);
            if (jbpmTaskInstance != null)
            {
                // jBPM comments are append-only in their API, we need to do an
                // explicit deletion
                List<Comment> comments =  jbpmTaskInstance.getComments();
                for (Iterator<Comment> it = comments.iterator(); it.hasNext();) {
                    Comment comment =  it.next();
                    if (comment.getMessage().startsWith("COMPLETION_PERCENTAGE")) {
                        it.remove();
                        break;
                    }
                }
                String comment = "COMPLETION_PERCENTAGE#"
                                    + String.valueOf(completionPercentage);
                jbpmTaskInstance.addComment(comment);
                jbpmContext.save(jbpmTaskInstance);
                // The early return skips the not-found error below; reaching that error means the
                // name matched no task instance.
                return;
            }
            log.error("TaskInstance not found for task with ID["
                          + taskName
                          + "] and processInstanceId["
                          + processInstanceId + "]");
            // Thrown inside the try, so the catch wraps it in ObrinixWorkflowException and the
            // context is marked rollback-only.
            throw new RuntimeException(
                                          "TaskInstance not found for task with ID["
                                          + taskName + "] and processInstanceId["
                                          + processInstanceId + "]");
        }
        catch(Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error updating Task  ["
                            + taskName
                            + "] on Process Instance [" + processInstanceId + "]", t);
            throw new ObrinixWorkflowException(
                                                   "Error updating Task  ["
                                                   + taskName
                                                   + "] on Process Instance [" + processInstanceId + "]", t);
        }
        finally {
            jbpmContext.close();
        }
	}
}
