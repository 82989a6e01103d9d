/*
 * Implements IControlAPI by turning each call into a command for the ICommandBasedProcessEngine
 * given to the constructor. Each call builds a command-name string and a parameter map under fixed
 * keys, wraps them in a CmdObject, and hands that to the engine. Calls that carry attachments use
 * the two-argument executeCmdObject overload instead of putting them in the map. Calls that return
 * data cast the engine's reply to ResultObject and read its result or its attachment list.
 * getConfiguredTaskName is the one method that never reaches the engine: it reads an XML
 * configuration stored on the task itself.
 */
package org.obrinix.workflow.command;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.eclipse.ebpm.workflow.api.FormData;
import org.eclipse.ebpm.workflow.api.IControlAPI;
import org.eclipse.ebpm.workflow.api.ModifiedMessage;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.Variable;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.impl.PortableDocumentFormatDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Every method except getConfiguredTaskName follows the same pattern, so the command name and key
 * strings are the whole contract with the engine. Renaming a key or name here changes what the
 * engine receives, even though this class still compiles.
 */
public class CMDControlAPI implements IControlAPI {

	/**
	 * The only state the methods share is this engine, set once by the constructor. No call checks
	 * it, so a null engine makes every engine-backed method throw NullPointerException at
	 * executeCmdObject.
	 */
	private ICommandBasedProcessEngine engine = null;
	
	/**
	 * Takes the engine as given, with no null check, and keeps no other setup, so the instance is
	 * usable as soon as it is constructed.
	 */
	public CMDControlAPI (ICommandBasedProcessEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void abort(long processInstanceId) {
		// The command name is the only thing in the CmdObject that says which operation to run;
		// the map only carries its arguments.
		String method = "ABORT";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		// The map holds Objects, so the primitive id is boxed; the engine receives a Long under
		// "processInstanceId", not a long.
		paramMap.put("processInstanceId", new Long(processInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);
	}

	@Override
	public void restart(long processInstanceId, ModifiedMessage[] modifiedMessages) {
		String method = "RESTART";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		// The array is stored by reference exactly as passed; HashMap accepts a null value, so a
		// null modifiedMessages reaches the engine as a null entry under its key.
		paramMap.put("modifiedMessages", modifiedMessages);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);
	}
	
	@Override
	public void stopOnAutomaticTask(long processInstanceId, boolean stop) {
		String method = "STOP_ON_AUTOMATIC_TASK";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		// The flag is boxed so the engine receives a Boolean under "stopFlag" for both true and
		// false.
		paramMap.put("stopFlag", new Boolean(stop));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);
	}	
	
	@Override
	public void executeTask(long processInstanceId, String taskName, Variable[] vars) {
		// This overload and the one below differ only in a String name versus a long id, and Java
		// picks between them by static type. For example, executeTask(5L, 12, vars) widens 12 to
		// long and sends EXECUTE_TASK_BY_TASK_ID with taskId 12. executeTask(5L, "Review", vars)
		// sends EXECUTE_TASK_BY_TASK_NAME.
		String method = "EXECUTE_TASK_BY_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);
		
	}

	@Override
	public void executeTask(long processInstanceId, long taskId, Variable[] vars) {
		// The id variant stores the task under "taskId" as a Long, where the name variant uses
		// "taskName" with a String. Only that key and the command name differ between the two.
		String method = "EXECUTE_TASK_BY_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void executeTaskByActor(String actor, long processInstanceId,
			String taskName, Variable[] vars) {
		// The actor parameter is stored under the key "actorId", the same key the other
		// actor-based commands in this class use.
		String method = "EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actor);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
	}

	@Override
	public void executeTaskByActor(String actor, long processInstanceId,
			long taskId, Variable[] vars) {
		// This is the same as the actor and task-name variant, but the task goes under "taskId" as
		// a boxed Long.
		String method = "EXECUTE_TASK_BY_ACTOR_AND_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actor);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void executeTaskWithStatus(long processInstanceId, String taskName,
			String taskStatus, Variable[] vars) {
		// taskStatus is passed through as a plain String with no check against any set of allowed
		// values, so whatever the caller gives reaches the engine.
		String method = "EXECUTE_TASK_WITH_STATUS_BY_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("taskStatus", taskStatus);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
		
	}

	@Override
	public void executeTaskWithStatus(long processInstanceId, long taskId,
			String taskStatus, Variable[] vars) {
		// This is the id-based counterpart of the status command above, with the same keys except
		// "taskId" in place of "taskName".
		String method = "EXECUTE_TASK_WITH_STATUS_BY_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("taskStatus", taskStatus);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
		
	}

	@Override
	public Variable getGlobalVariable(long processInstanceId, String variableName) {
		String method = "GET_GLOBAL_VARIABLE";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("variableName", variableName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		// The reply must be a non-null ResultObject. A null reply throws NullPointerException on
		// getResult, and any other result type throws ClassCastException when the result is cast.
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return (Variable) resultObject.getResult();
	}

	@Override
	public Variable[] getGlobalVariables(long processInstanceId) {
		String method = "GET_GLOBAL_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		// The result is cast straight to Variable[], so the engine must return an array rather
		// than a collection for this command.
		return (Variable[]) resultObject.getResult();
	}

	@Override
	public void linkProcesses(long firstProcessInstanceId,
			long secondProcessInstanceId) {
		// The two ids go under separate keys, so which instance is first and which is second is
		// kept exactly as the caller gave it.
		String method = "LINK_PROCESSES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("firstProcessInstanceId", new Long(firstProcessInstanceId));
		paramMap.put("secondProcessInstanceId", new Long(secondProcessInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
		
	}

	@Override
	public void setGlobalVariable(long processInstanceId, String variableName,
			Object variableValue) {
		String method = "SET_GLOBAL_VARIABLE";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("variableName", variableName);
		// The value is stored as any Object with no conversion, unlike setGlobalVariables, which
		// takes prepared Variable objects.
		paramMap.put("variableValue", variableValue);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void setGlobalVariables(long processInstanceId, Variable[] vars) {
		String method = "SET_GLOBAL_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
		
	}

	@Override
	public Variable getTaskVariable(long processInstanceId, String taskName,
			String variableName) {
		String method = "GET_TASK_VARIABLE";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("variableName", variableName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		// This is read like getGlobalVariable, so it needs the same non-null ResultObject reply
		// holding a Variable.
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return (Variable) resultObject.getResult();
	}

	@Override
	public Variable[] getTaskVariables(long processInstanceId, String taskName) {
		String method = "GET_TASK_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return (Variable[]) resultObject.getResult();
	}

	@Override
	public void setTaskVariable(long processInstanceId, String taskName,
			String variableName, Object variableValue) {
		// The task is chosen by name only, together with the instance id; there is no id-based
		// overload for setting task variables here.
		String method = "SET_TASK_VARIABLE";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("variableName", variableName);
		paramMap.put("variableValue", variableValue);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
		
	}

	@Override
	public void setTaskVariables(long processInstanceId, String taskName,
			Variable[] vars) {
		String method = "SET_TASK_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
		
	}

	@Override
	public Long startByProcessName(String processName) {
		String method = "START_BY_PROCESS_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		// Unlike the getters, the start methods accept a missing reply and return null instead of
		// failing. A non-null reply must hold a Long, or the cast throws ClassCastException.
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessName(String processName, Variable[] vars) {
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessName(String processName,
			Map<String, DataHandler> attachments) {
		// This sends the same command name and keys as the overload without attachments. The only
		// difference is that the attachments travel through the engine's two-argument call rather
		// than in the map.
		String method = "START_BY_PROCESS_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessName(String processName, Variable[] vars,
			Map<String, DataHandler> attachments) {
		// This is the attachment-carrying twin of START_BY_PROCESS_NAME_AND_VARIABLES, with
		// identical keys and the same null handling of the reply.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActor(String processName, String actorId) {
		// The process name and actor go under "processName" and "actorId"; no variables are sent
		// with this command.
		String method = "START_BY_PROCESS_NAME_AND_ACTOR";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActor(String processName, String actorId,
			Map<String, DataHandler> attachments) {
		// This sends the same command as the overload above, with attachments added through the
		// engine overload.
		String method = "START_BY_PROCESS_NAME_AND_ACTOR";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActor(String processName, String actorId,
			Variable[] vars) {
		// Keys are inserted in a different order than in the name-only variants, but a HashMap
		// keeps no insertion order, so only the set of keys matters to the engine.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("actorId", actorId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActor(String processName, String actorId,
			Variable[] vars, Map<String, DataHandler> attachments) {
		// This is identical to the overload above except that the attachments go through the
		// two-argument engine call.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("actorId", actorId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActorWithFormData(String processName,
			String actorId, Variable[] vars,
			Map<String, DataHandler> attachments, FormData fd) {
		// The FormData object is placed under the short key "fd", the same key setFormData and the
		// form-data task commands use.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR_AND_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("actorId", actorId);
		paramMap.put("fd", fd);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameWithFormData(String processName,
			Variable[] vars, Map<String, DataHandler> attachments, FormData fd) {
		// This command carries no actor. The same command name is reused by the overload without
		// attachments further down.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("fd", fd);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameAndActorWithFormData(String processName,
			String actorId, Variable[] vars, FormData fd) {
		// This shares its command name with the attachment-carrying overload, so the engine sees
		// the same request whether or not attachments are passed.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR_AND_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("actorId", actorId);
		paramMap.put("fd", fd);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public Long startByProcessNameWithFormData(String processName,
			Variable[] vars, FormData fd) {
		// This is the no-attachment twin of the form-data start without an actor; it has the same
		// keys and the same null check on the reply.
		String method = "START_BY_PROCESS_NAME_AND_VARIABLES_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("vars", vars);
		paramMap.put("fd", fd);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		if ( resultObject == null)
			return null;
		return (Long) resultObject.getResult();
	}

	@Override
	public void advanceTaskCompletion(long processInstanceId, long taskId,
			int completionPercentage) {
		// The percentage is boxed as an Integer and passed unchecked, so values such as -1 or 150
		// reach the engine unchanged.
		String method = "ADVANCE_TASK_COMPLETION_BY_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("completionPercentage", new Integer(completionPercentage));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void advanceTaskCompletion(long processInstanceId, String taskName,
			int completionPercentage) {
		// This is the name-based version of the command above. Its arguments are the instance id,
		// the task name and the boxed percentage.
		String method = "ADVANCE_TASK_COMPLETION_BY_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("completionPercentage", new Integer(completionPercentage));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void advanceTaskCompletionByActor(String actorId,
			long processInstanceId, long taskId, int completionPercentage) {
		// Adds "actorId" to the id-based completion command; the other three keys are the same as
		// in the variant without an actor.
		String method = "ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("completionPercentage", new Integer(completionPercentage));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void advanceTaskCompletionByActor(String actorId,
			long processInstanceId, String taskName, int completionPercentage) {
		// This is the name-based actor variant, and its keys mirror the id-based one with
		// "taskName" in place of "taskId".
		String method = "ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("completionPercentage", new Integer(completionPercentage));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);			
	}

	@Override
	public void startTask(long processInstanceId, long taskId, Variable[] vars) {
		// Starting a task sends the task id and variables but no status; the variables array is
		// passed by reference and may be null.
		String method = "START_TASK_BY_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);				
	}

	@Override
	public void startTask(long processInstanceId, String taskName, Variable[] vars) {
		// Selects the task by name, under the "taskName" key, instead of by id.
		String method = "START_TASK_BY_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);						
	}

	@Override
	public void startTaskByActor(String actor, long processInstanceId,
			long taskId, Variable[] vars) {
		// The actor goes under "actorId" after the other keys, which has no effect because the map
		// keeps no order.
		String method = "START_TASK_BY_ACTOR_AND_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("vars", vars);
		paramMap.put("actorId", actor);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);								
	}

	@Override
	public void startTaskByActor(String actor, long processInstanceId,
			String taskName, Variable[] vars) {
		// This is the name-based twin of the actor start command above.
		String method = "START_TASK_BY_ACTOR_AND_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		paramMap.put("actorId", actor);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);										
	}

	@Override
	public void rejectTask(long processInstanceId, long taskId) {
		// Rejecting sends only the instance and task ids, with no variables or status.
		String method = "REJECT_TASK_BY_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);												
	}

	@Override
	public void rejectTaskByActor(String actorId, long processInstanceId,
			long taskId) {
		// This is the actor variant of the reject command, with "actorId" added to the same two
		// ids.
		String method = "REJECT_TASK_BY_ACTOR_AND_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);														
	}

	@Override
	public void uploadAttachments(long processInstanceId,
			Map<String, DataHandler> attachments) {
		// Only the instance id goes in the map; the attachments themselves travel through the
		// engine's two-argument overload.
		String method = "UPLOAD_ATTACHMENTS";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject, attachments);
	}

	@Override
	public String[] getAttachmentNamesForProcessInstance(long processInstanceId) {
		String method = "GET_ATTACHMENT_NAMES_FOR_PROCESS_INSTANCE";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		// The result must be a String[], so the engine must reply with a non-null ResultObject
		// holding that array.
		return (String[]) resultObject.getResult();
	}

	@Override
	public DataHandler downloadAttachment(long processInstanceId,
			String attachmentName) {
		String method = "DOWNLOAD_ATTACHMENT";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("attachmentName", attachmentName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		// The file comes back in the reply's attachment list rather than in its result. Only the
		// first handler is returned: a reply with two attachments yields the first, and a null or
		// empty list yields null.
		List<DataHandler> attachments = resultObject.getAttachments();
		DataHandler result = null;
		if ( attachments != null && attachments.size() > 0 )
			result = attachments.get(0);
		return result;
	}

	@Override
	public FormData[] getFormData(long processInstanceId) {
		// This command returns the form data of every task in the instance as an array, whereas
		// GET_FORM_DATA below returns one task's entry.
		String method = "GET_FORM_DATAS";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return (FormData[]) resultObject.getResult();
	}

	@Override
	public FormData getFormData(long processInstanceId, String taskName) {
		String method = "GET_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return (FormData) resultObject.getResult();
	}

	@Override
	public void setFormData(long processInstanceId, String taskName, FormData valueFd) {
		// The form data is stored under "fd". The engine reply is read into a local variable but
		// not passed back to the caller.
		String method = "SET_FORM_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("fd", valueFd);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
	}

	@Override
	public void executeTaskWithStatusByActor(String actor,
			long processInstanceId, long taskId, String taskStatus,
			Variable[] vars) {
		// The keys match the name-based status-with-actor command below, apart from "taskId" in
		// place of "taskName".
		String method = "EXECUTE_TASK_WITH_STATUS_ACTOR_AND_TASK_ID";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actor);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("taskStatus", taskStatus);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public void executeTaskWithStatusByActor(String actor,
			long processInstanceId, String taskName, String taskStatus,
			Variable[] vars) {
		// Carries the actor, the instance, the task name, the status string and the variables in
		// one command.
		String method = "EXECUTE_TASK_WITH_STATUS_BY_ACTOR_AND_TASK_NAME";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actor);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("taskStatus", taskStatus);
		paramMap.put("vars", vars);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject);		
	}

	@Override
	public IPortableDocumentFormatDocument handleSubmittedXMLData(String pdfFormXMLData, String action) {
		// The raw XML string and the action are both sent as ordinary parameters. The reply must
		// be non-null and carry at least one attachment. An empty list throws
		// IndexOutOfBoundsException, and only the first attachment is wrapped as the returned
		// document.
		String method = "PDF_HANDLE_SUBMIT_DATA";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", action);
		paramMap.put("pdfxmldata", pdfFormXMLData);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) this.engine.executeCmdObject(cmdObject);
		return new PortableDocumentFormatDocument ((DataHandler) resultObject.getAttachments().get(0));	
		
	}

	@Override
	public String getConfiguredTaskName(Task task) {
		// The task's own name is the default result. It is replaced only when a non-blank
		// "taskConfig" attribute yields a DRAFT_TASK_NAME element. That attribute must be a String
		// if it is present, or the cast throws ClassCastException.
		String taskName = task.getTaskName();
		String taskConfig = (String) task.getTaskAttributes().get("taskConfig");									
		// A missing, empty or whitespace-only configuration skips parsing entirely, so the task
		// name is returned without any XML work.
		if ( taskConfig != null && taskConfig.trim().length() > 0 ) {
							
			try {
		        // A new factory and builder are made on each call, so nothing is shared between
		        // calls or threads.
		        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();              
		        documentBuilderFactory.setNamespaceAware(true);
		        // Do not resolve external entities from the task configuration
		        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        // XInclude and entity-reference expansion are switched off as well, alongside the
		        // entity features above.
		        documentBuilderFactory.setXIncludeAware(false);
		        documentBuilderFactory.setExpandEntityReferences(false);
		        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				// The configuration is parsed from memory through a StringReader. Malformed XML
				// throws a parse exception, which the catch below turns into a RuntimeException.
				Document taskConfigDoc = documentBuilder.parse(new InputSource(new StringReader(taskConfig)));
				XPath xPath = XPathFactory.newInstance().newXPath();
				// "//CONFIG/DRAFT_TASK_NAME" finds a DRAFT_TASK_NAME child of a CONFIG element at
				// any depth, and NODE returns the first match in document order. Because the
				// builder is namespace-aware, these unprefixed names match only elements with no
				// namespace.
				Node draftTaskNameElement = (Node) xPath.evaluate("//CONFIG/DRAFT_TASK_NAME", taskConfigDoc, XPathConstants.NODE);
				
				// A matching element always wins, even if it is empty. For example,
				// <CONFIG><DRAFT_TASK_NAME> Review </DRAFT_TASK_NAME></CONFIG> gives "Review", and
				// an empty element gives "".
				if ( draftTaskNameElement != null )
					taskName=draftTaskNameElement.getTextContent().trim();
				
			} catch (Exception e) {
				// Checked parser, configuration and XPath exceptions are wrapped unchecked, so
				// callers see a RuntimeException whose cause is the original exception.
				throw new RuntimeException (e);				
			}
		}
		return taskName;
	}

	@Override
	public void executeTaskByActor(String actorId, long processInstanceId,
			long taskId, Variable[] vars, FormData formData,
			Map<String, DataHandler> attachments) {
		// The form data goes under "fd" in the map, while the attachments go through the
		// two-argument engine call.
		String method = "EXECUTE_TASK_BY_ACTOR_AND_TASK_ID_WITH_FORM_DATA_AND_ATTACHMENT";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskId", new Long(taskId));
		paramMap.put("vars", vars);
		paramMap.put("fd", formData);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject, attachments);												
		
	}

	@Override
	public void executeTaskByActor(String actorId, long processInstanceId,
			String taskName, Variable[] vars, FormData formData,
			Map<String, DataHandler> attachments) {
		// This is the name-based twin of the command above, with "taskName" in place of "taskId"
		// and the same attachment handling.
		String method = "EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME_WITH_FORM_DATA_AND_ATTACHMENT";
		Map<String,Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("processInstanceId", new Long(processInstanceId));
		paramMap.put("taskName", taskName);
		paramMap.put("vars", vars);
		paramMap.put("fd", formData);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		this.engine.executeCmdObject(cmdObject, attachments);			
		
	}

}
