/*
 * Answers workflow queries by turning each call into a named command for a command-based process
 * engine. A query that talks to the engine builds a new HashMap of parameters under fixed string
 * keys and wraps it with a command name in a CmdObject. It passes that to the engine held in the
 * single engine field, then casts the ResultObject's result to the declared return type. Five
 * queries read the reply's attachment list instead: task documentation and the filled, task and
 * start PDFs. The engine is the only state, so calls need no order; a few overloads forward to
 * another query, and getFilledPDFStream always throws.
 */
package org.obrinix.workflow.command;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.eclipse.ebpm.graph.api.IGraphInfo;
import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.OrderBy;
import org.eclipse.ebpm.workflow.api.Page;
import org.eclipse.ebpm.workflow.api.Process;
import org.eclipse.ebpm.workflow.api.ProcessInstance;
import org.eclipse.ebpm.workflow.api.SpagicWorkflowException;
import org.eclipse.ebpm.workflow.api.SubProcessTask;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.TaskInstanceRequest;
import org.eclipse.ebpm.workflow.api.TaskInstanceResponse;
import org.eclipse.ebpm.workflow.api.Variable;
import org.eclipse.ebpm.workflow.api.pdf.IPortableDocumentFormatDocument;
import org.eclipse.ebpm.workflow.api.pdf.impl.PortableDocumentFormatDocument;

/**
 * The command name and the parameter keys are the whole exchange with the engine. HashMap matches
 * keys as exact strings, so a key such as 'onlystandalone' or 'flg_ret_instance_variable' must
 * keep the exact spelling the engine reads for that command. Renaming one here silently drops that
 * parameter.
 */
public class CMDQueryAPI implements IQueryAPI {
	/**
	 * Shared by every query; only the constructor assigns it, so one instance can serve any number
	 * of calls. The null initializer is always replaced by the constructor argument.
	 */
	private ICommandBasedProcessEngine engine = null;

	/**
	 * Stores the engine as given without a null check, so a null engine only fails when the first
	 * query dereferences it.
	 */
	public CMDQueryAPI(ICommandBasedProcessEngine engine) {
		this.engine = engine;
	}

	/**
	 * Pattern followed by most queries below: name the command, box the arguments into the map,
	 * execute, cast the result. The long id is autoboxed into the Object-valued map, so processId
	 * 42 is stored as Long 42 under the key 'processId'.
	 */
	@Override
	public Task[] getHumanTask(long processId) {
		String method = "GET_HUMAN_TASK_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		// An array cast checks the runtime array type, not the elements: an engine reply typed
		// Task[] passes, but an Object[] that merely holds Task objects throws ClassCastException.
		// A null result passes through as null.
		return (Task[]) resultObject.getResult();
	}

	/**
	 * Returns the task instances of one process instance under the historic-list command. The
	 * parameter is added after the CmdObject is built but before the engine call.
	 */
	@Override
	public TaskInstance[] getHistoricListofTasks(long processInstanceId) {
		String method = "GET_HISTORIC_LIST_OF_TASKS";
		Map<String, Object> paramMap = new HashMap<String, Object>();

		CmdObject cmdObject = new CmdObject(method, paramMap);
		
		paramMap.put("processInstanceId", processInstanceId);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		// The cast expects an array typed TaskInstance[]; the same array-cast rule applies to
		// every array-returning query in this class.
		return (TaskInstance[]) resultObject.getResult();
	}

	/**
	 * Name-based twin of the id lookup with its own command name. The name is not resolved to an
	 * id first, so this is still one engine call. A null name is sent as a null map value, because
	 * HashMap accepts null values.
	 */
	@Override
	public Task[] getHumanTask(String processName) {
		String method = "GET_HUMAN_TASK_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task[]) resultObject.getResult();
	}
	
	/**
	 * Needs a non-null process, since it reads getProcessId() and forwards to the long overload.
	 * The lookup is therefore always by the process's id, never by its name.
	 */
	@Override
	public Task[] getHumanTask(Process process) {
		return this.getHumanTask(process.getProcessId());
	}

	/**
	 * Human task instances of one running process instance; the id goes under 'processInstanceId',
	 * unlike the definition lookups above that use 'processId'.
	 */
	@Override
	public TaskInstance[] getHumanTaskInstances(long processInstanceId) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstance[]) resultObject.getResult();
	}

	/**
	 * Process instances linked to the given instance, returned as the engine's ProcessInstance
	 * array.
	 */
	@Override
	public ProcessInstance[] getLinkedProcessInstances(long processInstanceId) {
		String method = "GET_LINKED_PROCESS_INSTANCES_FOR_PROCESS_INSTANCE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * Single-definition lookup by id. A null result is returned as null, because casting null
	 * never fails.
	 */
	@Override
	public Process getProcess(long processId) {
		String method = "GET_PROCESS_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process) resultObject.getResult();
	}

	/**
	 * Same lookup as the id version but sent as a separate by-name command with the name under
	 * 'processName'.
	 */
	@Override
	public Process getProcess(String processName) {
		String method = "GET_PROCESS_BY_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process) resultObject.getResult();
	}

	/**
	 * Graph of a process definition, keyed by 'processId'. getProcessInstanceGraph sends a
	 * different command keyed by 'processInstanceId', so the two kinds of id must not be swapped
	 * between them.
	 */
	@Override
	public IGraphInfo getProcessGraph(long processId) {
		String method = "GET_PROCESS_GRAPH";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (IGraphInfo) resultObject.getResult();
	}

	/**
	 * Fetches one instance; the only key is 'processInstanceId'.
	 */
	@Override
	public ProcessInstance getProcessInstanceById(long processInstanceId) {
		String method = "GET_PROCESS_INSTANCE_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance) resultObject.getResult();
	}

	/**
	 * Graph of a running instance; the result is cast to the same IGraphInfo type as the
	 * definition graph.
	 */
	@Override
	public IGraphInfo getProcessInstanceGraph(long processInstanceId) {
		String method = "GET_PROCESS_INSTANCE_GRAPH";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (IGraphInfo) resultObject.getResult();
	}

	/**
	 * The status comes back as a plain String from the result; the values it can take are decided
	 * by the engine.
	 */
	@Override
	public String getProcessInstanceStatus(long processInstanceId) {
		String method = "GET_PROCESS_INSTANCE_STATUS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (String) resultObject.getResult();
	}

	/**
	 * Takes no arguments, but it still sends an empty map rather than null, so every command
	 * carries a map.
	 */
	@Override
	public ProcessInstance[] getProcessInstances() {
		String method = "GET_ALL_PROCESSES_INSTANCES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * All instances of one definition picked by its id.
	 */
	@Override
	public ProcessInstance[] getProcessInstances(long processId) {
		String method = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * All instances of one definition picked by its name, under a command name separate from the
	 * id version.
	 */
	@Override
	public ProcessInstance[] getProcessInstances(String processName) {
		String method = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * Lists every definition; like the other parameterless queries it sends an empty map.
	 */
	@Override
	public Process[] getProcesses() {
		String method = "GET_ALL_PROCESSES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}
	
	/**
	 * Three keys are sent. The boolean is autoboxed to Boolean under the all-lower-case key
	 * 'onlystandalone', which three other queries here also use.
	 */
	@Override
	public Process[] getProcessesByFilter(String attributeName, String attributeValue, boolean onlyStandalone) {
		String method = "GET_ALL_PROCESSES_FILTERED_BY";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("attributeName", attributeName);
		paramMap.put("attributeValue", attributeValue);
		paramMap.put("onlystandalone", onlyStandalone);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}
	
	/**
	 * The key is 'parentProcessInstanceId', not 'processInstanceId': the id is the parent whose
	 * sub-process instances are wanted.
	 */
	@Override
	public ProcessInstance[] getSubProcessInstances(long parentProcessInstanceId) {
		String method = "GET_SUBPROCESS_INSTANCES_BY_PARENT_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("parentProcessInstanceId", parentProcessInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * Sub-process definitions of a definition found by id.
	 */
	@Override
	public Process[] getSubProcesses(long processId) {
		String method = "GET_SUBPROCESS_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}

	/**
	 * Same as the id version but keyed by 'processName'.
	 */
	@Override
	public Process[] getSubProcesses(String processName) {
		String method = "GET_SUBPROCESS_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}

	/**
	 * Sends both ids under two keys, 'processInstanceId' and 'taskInstanceId'. Insertion order in
	 * a HashMap carries no meaning, so only the keys matter.
	 */
	@Override
	public String getTaskInstanceStatus(long processInstanceId, long taskInstanceId) {
		String method = "GET_HUMAN_TASK_INSTANCE_STATUS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (String) resultObject.getResult();
	}

	/**
	 * The task is identified by name inside a process also identified by name; both names go as
	 * separate keys.
	 */
	@Override
	public String[] getHumanTaskOutgoingValues(String processName, String taskName) {
		String method = "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_NAME_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("taskName", taskName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (String[]) resultObject.getResult();
	}

	/**
	 * Same outgoing-values query, with the process picked by id under 'processId' instead of by
	 * name.
	 */
	@Override
	public String[] getHumanTaskOutgoingValues(long processId, String taskName) {
		String method = "GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_ID_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (String[]) resultObject.getResult();
	}

	/**
	 * No flag is sent here. The standalone-only variant below is a different command name, not
	 * this command with a default flag.
	 */
	@Override
	public Process[] getLatestDefinitionProcesses() {
		String method = "GET_LATEST_DEFINITION_PROCESSES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}
	
	/**
	 * Adds only the 'onlystandalone' flag; true and false both travel as a boxed Boolean.
	 */
	@Override
	public Process[] getLatestDefinitionProcesses(boolean onlyStandalone) {
		String method = "GET_LATEST_DEFINITION_PROCESSES_ONLY_STANDALONE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("onlystandalone", onlyStandalone);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}

	/**
	 * Combines the attribute filter with the standalone flag, using the same three keys as
	 * getProcessesByFilter but a different command name.
	 */
	@Override
	public Process[] getLatestDefinitionProcessesByFilter(String attributeName, String attributeValue,
			boolean onlyStandalone) {
		String method = "GET_LATEST_DEFINITION_PROCESSES_BY_FILTER";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("attributeName", attributeName);
		paramMap.put("attributeValue", attributeValue);
		paramMap.put("onlystandalone", onlyStandalone);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}

	/**
	 * Overload of getProcesses() that adds the flag and switches to its own command name.
	 */
	@Override
	public Process[] getProcesses(boolean onlyStandalone) {
		String method = "GET_ALL_PROCESSES_ONLY_STANDALONE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("onlystandalone", onlyStandalone);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Process[]) resultObject.getResult();
	}
	
	/**
	 * Sub-process tasks of a definition picked by id.
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(long processId) {
		String method = "GET_SUBPROCESS_TASKS_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (SubProcessTask[]) resultObject.getResult();
	}
	
	/**
	 * Sub-process tasks of a definition picked by name.
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(String processName) {
		String method = "GET_SUBPROCESS_TASKS_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (SubProcessTask[]) resultObject.getResult();
	}
	
	/**
	 * Needs a non-null process; it forwards its id, so the lookup goes by id.
	 */
	@Override
	public SubProcessTask[] getSubprocessTasks(Process process) {
		return this.getSubprocessTasks(process.getProcessId());
	}
	
	/**
	 * The names of the next tasks come back as a String array.
	 */
	@Override
	public String[] getNextTasksNames(long processInstanceId) {
		String method = "GET_NEXT_TASKS_NAMES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (String[]) resultObject.getResult();
	}

	/**
	 * Unlike the other queries, this ignores getResult and takes the document from the reply's
	 * attachments.
	 */
	@Override
	public DataHandler getTaskDocumentation(String processName, String taskName) {
		String method = "GET_TASK_DOCUMENTATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		List<DataHandler> attachments = resultObject.getAttachments();
		DataHandler result = null;
		// Guards against both a null list and an empty one, so a reply without attachments gives
		// null. With attachments [a, b], only a is returned and b is ignored.
		if (attachments != null && attachments.size() > 0) {
			result = attachments.get(0);
		}
		return result;
	}

	/**
	 * @return the engine
	 */
	public ICommandBasedProcessEngine getEngine() {
		// Returns the engine field itself, the same instance every query in this class uses.
		return engine;
	}

	/**
	 * Task instances for one actor across all processes; the id goes under 'actorId'.
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActor(String actorId) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstance[]) resultObject.getResult();
	}

	/**
	 * Narrows the actor query to one process instance; the two keys together select the command's
	 * input.
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActorAndProcessInstance(String actorId, long processInstanceId) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_AND_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("actorId", actorId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstance[]) resultObject.getResult();
	}

	/**
	 * The properties come back as Variable objects, read from the result and cast to a Variable
	 * array.
	 */
	@Override
	public Variable[] getProcessProperties(long processId) {
		String method = "GET_PROCESS_PROPERTIES_BY_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Variable[]) resultObject.getResult();
	}

	/**
	 * Same property query, with the definition picked by name.
	 */
	@Override
	public Variable[] getProcessProperties(String processName) {
		String method = "GET_PROCESS_PROPERTIES_BY_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Variable[]) resultObject.getResult();
	}

	/**
	 * The vars array goes into the map as the array object itself, with no check for null or
	 * empty. The command name differs from the one-argument actor overload.
	 */
	@Override
	public TaskInstance[] getHumanTaskInstancesForActor(String actorId,
			Variable[] vars) {
		String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_FOR_ACTOR_WITH_VARS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("vars", vars);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstance[]) resultObject.getResult();
	}

	/**
	 * Unlike the other PDF queries, this takes its document from the result, not from an
	 * attachment. The pdfURL string is passed on unchanged.
	 */
	@Override
	public IPortableDocumentFormatDocument getEmptyPDF(String pdfURL) {
		String method = "GET_EMPTY_PDF";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("pdfURL", pdfURL);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (IPortableDocumentFormatDocument) resultObject.getResult();
	}

	/**
	 * The ids are boxed Long parameters, so either may be null and is then stored as a null value.
	 * The reply must carry at least one attachment; only the first is wrapped in a
	 * PortableDocumentFormatDocument.
	 */
	@Override
	public IPortableDocumentFormatDocument getFilledPDF(Long processInstanceId, Long processId, String taskName) {
		String method = "FILL_PDF_DOCUMENT";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		// get(0) requires a non-null, non-empty attachment list. Unlike getTaskDocumentation,
		// there is no fallback to null here.
		return new PortableDocumentFormatDocument((DataHandler)resultObject.getAttachments().get(0));
	}

	/**
	 * Always throws SpagicWorkflowException without contacting the engine; the message directs
	 * callers to getFilledPDF.
	 */
	@Override
	public InputStream getFilledPDFStream(Long processInstanceId, Long processId, String taskName) {
		throw new SpagicWorkflowException("Method not implemented. Use getFilledPDF instead");
		
	}
	
	/**
	 * The actorID parameter is stored under the key 'actorId'. Both callback URLs are sent as
	 * given. The first attachment of the reply becomes the document, so that attachment must be
	 * present.
	 */
	@Override
	public IPortableDocumentFormatDocument getPDF(String actorID, long processInstanceId, long taskInstanceId, String saveCallBackURL, String completeCallBackURL) {
		String method = "GET_PDF_DOCUMENT";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorID);
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("taskInstanceId", taskInstanceId);
		paramMap.put("saveCallBackURL", saveCallBackURL);
		paramMap.put("completeCallBackURL", completeCallBackURL);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return new PortableDocumentFormatDocument((DataHandler)resultObject.getAttachments().get(0));
	}
	
	/**
	 * The final modifiers on parameters and locals do not change behaviour. The process is named
	 * rather than given by id, and vars travels as the array itself.
	 */
	@Override
	public IPortableDocumentFormatDocument getStartPDF(final String actorID, final String processName, final String saveCallBackURL, final String completeCallBackURL, final Variable[] vars) {
		final String method = "GET_START_PDF_DOCUMENT";
		final Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorID);
		paramMap.put("processName", processName);
		paramMap.put("saveCallBackURL", saveCallBackURL);
		paramMap.put("completeCallBackURL", completeCallBackURL);
		paramMap.put("vars", vars);
		
		final CmdObject cmdObject = new CmdObject(method, paramMap);
		final ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		// Same attachment rule as getPDF: at least one attachment is required, and only the first
		// is used.
		return new PortableDocumentFormatDocument((DataHandler)resultObject.getAttachments().get(0));
	}

	/**
	 * Same as getStartPDF plus a 'configurationId' key, sent under its own command name.
	 */
	@Override
	public IPortableDocumentFormatDocument getStartPDFWithConfiguration(
			final String actorID, final String processName,
			final String saveCallBackURL,
			final String completeCallBackURL, final String configurationId, final Variable[] vars) {
		final String method = "GET_START_PDF_DOCUMENT_WITH_CONFIGURATION";
		final Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorID);
		paramMap.put("processName", processName);
		paramMap.put("saveCallBackURL", saveCallBackURL);
		paramMap.put("completeCallBackURL", completeCallBackURL);
		paramMap.put("configurationId", configurationId);
		paramMap.put("vars", vars);
		
		final CmdObject cmdObject = new CmdObject(method, paramMap);
		final ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return new PortableDocumentFormatDocument((DataHandler)resultObject.getAttachments().get(0));
	}

	/**
	 * The cast to Map<String, String> is unchecked. A map holding non-String values passes here
	 * and fails only when a caller reads a value as a String.
	 */
	@Override
	public Map<String, String> getTaskAttributes(long processId, String taskName) {
		String method = "GET_TASK_ATTRIBUTES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Map<String, String>) resultObject.getResult();
	}

	/**
	 * The userId parameter is stored under the key 'actorId', not 'userId'. The returned map is
	 * cast without checking its entry types.
	 */
	@Override
	public Map<String, String> getPrefilledValuesForTask(long processInstanceId, String taskName, String userId) {
		String method = "GET_PREFILLED_TASK_VALUES";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processInstanceId", processInstanceId);
		paramMap.put("actorId", userId);
		paramMap.put("taskName", taskName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Map<String, String>) resultObject.getResult();
	}

	/**
	 * The result is cast to Boolean and then unboxed to boolean, so the engine must answer with a
	 * non-null Boolean; a null result would throw NullPointerException on unboxing.
	 */
	@Override
	public boolean isTaskInstanceAssignableToActor(long taskInstanceId, String actorId) {
		String method = "IS_TASKINSTANCE_ASSIGNABLE_TO_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("taskInstanceId", taskInstanceId);
		paramMap.put("actorId", actorId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Boolean) resultObject.getResult();
	}

	/**
	 * Start task of a definition picked by id; a single Task is expected, not an array.
	 */
	@Override
	public Task getStartTask(long processId) {
		String method = "GET_START_TASK_BY_PROCESS_ID";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * Start task of a definition picked by name, sent as a separate command.
	 */
	@Override
	public Task getStartTask(String processName) {
		String method = "GET_START_TASK_BY_PROCESS_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * The single Variable goes under the key 'var'; which of its fields take part in matching is
	 * decided by the engine.
	 */
	@Override
	public ProcessInstance[] getProcessInstancesByVariableValue(Variable var) {
		String method = "GET_PROCESS_INSTANCES_BY_VARIABLE_VALUE";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("var", var);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * The flag is stored under the all-lower-case key 'aliveinstances'; the actor goes under
	 * 'actorId' as elsewhere.
	 */
	@Override
	public ProcessInstance[] getProcessInstancesByActor(String actor, boolean aliveInstances) {
		String method = "GET_PROCESS_INSTANCES_BY_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actor);
		paramMap.put("aliveinstances", aliveInstances);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (ProcessInstance[]) resultObject.getResult();
	}

	/**
	 * page and orderBy are added only when non-null, so a missing one leaves no key at all. For
	 * example, page null with orderBy set gives three keys: actorId, orderby and
	 * flg_ret_instance_variable.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForActor(String actorId,
			Page page, OrderBy orderBy, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		
		// The instance-variable flag is always sent, whether true or false.
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Instances assigned to the actor, unpaged, with the flag saying whether instance variables
	 * are returned.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesAssignedToActor(String actorId, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		
		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Paged and ordered form of the assigned-to-actor query, with the same rule that a null page
	 * or orderBy leaves its key out.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesAssignedToActor(
		String actorId, Page page, OrderBy orderBy, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
	
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		
		return (TaskInstanceResponse) resultObject.getResult();
	}
	/**
	 * Unlike page and orderBy, filters is put unconditionally. A null filters map is sent as a
	 * present key with a null value, not as a missing key.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesAssignedToActorFiltered(
		String actorId, Page page, OrderBy orderBy,
		Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorId);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
		
		return (TaskInstanceResponse) resultObject.getResult();
	}
	/**
	 * Definition picked by id plus a configuration id; both go as separate keys.
	 */
	@Override
	public Task[] getHumanTaskForProcessAndConfiguration(long processId,
			String configurationId) {
		String method = "GET_HUMAN_TASKS_BY_PROCESS_ID_AND_CONFIGURATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("configurationId", configurationId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task[]) resultObject.getResult();
	}

	/**
	 * Definition picked by name plus a configuration id, under its own command name.
	 */
	@Override
	public Task[] getHumanTaskForProcessAndConfiguration(String processName,
			String configurationId) {
		String method = "GET_HUMAN_TASKS_BY_PROCESS_NAME_AND_CONFIGURATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("configurationId", configurationId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task[]) resultObject.getResult();
	}

	/**
	 * Needs a non-null process; only its id is forwarded, together with the unchanged
	 * configurationId.
	 */
	@Override
	public Task[] getHumanTaskForProcessAndConfiguration(Process process,
			String configurationId) {
		return this.getHumanTaskForProcessAndConfiguration(process.getProcessId(), configurationId);
	}

	/**
	 * One task by name within a definition picked by id; the result is a single Task.
	 */
	@Override
	public Task getHumanTaskWithName(long processId, String taskName) {
		String method = "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * Adds the configuration id to the named-task lookup, under a separate command name.
	 */
	@Override
	public Task getHumanTaskWithNameAndConfiguration(long processId,
			String taskName, String configurationId) {
		String method = "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME_AND_CONFIGURATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("taskName", taskName);
		paramMap.put("configurationId", configurationId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * As in getPrefilledValuesForTask, the userId is stored under 'actorId'. The returned map's
	 * entry types are not checked by the cast.
	 */
	@Override
	public Map<String, String> getPrefilledValuesForStartTask(long processId, String userId) {
		String method = "GET_PREFILLED_VALUES_FOR_START_TASK";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("actorId", userId);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Map<String, String>) resultObject.getResult();
	}

	
	/**
	 * Start task of a definition picked by id, with a configuration.
	 */
	@Override
	public Task getStartTaskWithConfiguration(long processId, String configurationId) {
		String method = "GET_START_TASK_BY_PROCESS_ID_AND_CONFIGURATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("configurationId", configurationId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * Start task of a definition picked by name, with a configuration.
	 */
	@Override
	public Task getStartTaskWithConfiguration(String processName, String configurationId) {
		String method = "GET_START_TASK_BY_PROCESS_NAME_AND_CONFIGURATION";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("configurationId", configurationId);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (Task) resultObject.getResult();
	}

	/**
	 * Assigned instances for an actor within one definition picked by name; no paging keys are
	 * sent.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToActor(
			String processName, String actorId, boolean returnInstanceVariables) {

		String method = "GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorId);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
		

	}

	/**
	 * Same query with a boxed Long processId, which may be null and is then stored as a null
	 * value.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToActor(
			Long processId, String actorId, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("actorId", actorId);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * The actorID parameter goes under 'actorId'. Optional paging and ordering keys follow the
	 * null rule above, and filters is always sent.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForActorFiltered(
			String actorID, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("actorId", actorID);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Definition picked by name; filters is put before the optional keys, but order of puts has no
	 * effect on a HashMap.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAndActorFiltered(
			String processName, String actorID, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorID);
		paramMap.put("filters", filters);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Definition picked by boxed id; otherwise the keys match the by-name twin above.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAndActorFiltered(
			Long processId, String actorID, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("actorId", actorID);
		paramMap.put("filters", filters);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	/**
	 * Paged and ordered form without filters for a definition picked by name.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAndActor(
			String processName, String actorID, Page page, OrderBy orderBy,
			boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorID);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Paged and ordered form without filters for a definition picked by boxed id.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAndActor(
			Long processId, String actorID, Page page, OrderBy orderBy,
			boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("actorId", actorID);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Shares the command name TASK_INSTANCES_WITH_STATUS with taskInstancesWithStatus and differs
	 * only in the key it sends: 'taskInstanceRequest' here, 'taskInstanceStatus' there.
	 */
	@Override
	public TaskInstanceResponse taskInstances(TaskInstanceRequest aTaskInstanceRequest) {
		String method = "TASK_INSTANCES_WITH_STATUS";
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("taskInstanceRequest", aTaskInstanceRequest);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * The int status is autoboxed to an Integer, so status 3 travels as Integer 3 under
	 * 'taskInstanceStatus'.
	 */
	@Override
	public TaskInstanceResponse taskInstancesWithStatus(int status) {
		String method = "TASK_INSTANCES_WITH_STATUS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("taskInstanceStatus", status);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Definition picked by boxed id. Optional page and orderBy follow the null rule, and filters
	 * is always sent.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToActorFiltered(
			Long processId, String actorId, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
		paramMap.put("actorId", actorId);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Same filtered query with the definition picked by name.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToActorFiltered(
			String processName, String actorId, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {

		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processName", processName);
		paramMap.put("actorId", actorId);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * The role goes under 'roleName'; paging and ordering keys are added only when non-null.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskAssignedToRole(String role,
			Page page, OrderBy orderBy, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", role);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Role query plus filters; filters is sent even when null.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskAssignedToRoleFiltered(
			String role, Page page, OrderBy orderBy, Map<String, List<String>> filters,
			boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", role);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Uses a separate command name from the assigned-to-role query above, with the same keys.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForRole(String role, Page page, OrderBy orderBy,
		boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", role);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Filtered form of the for-role query; the same keys as the filtered assigned-to-role query,
	 * under its own command name.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForRoleFiltered(
			String role, Page page, OrderBy orderBy, Map<String, List<String>> filters,
			boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", role);
		if(page != null){
			paramMap.put("page", page);
		}
		if(orderBy != null){
			paramMap.put("orderby", orderBy);
		}
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		
		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Takes no page or ordering; it sends role, actor, filters and the flag as four keys.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForRoleOwnedByActor(
			String role, String actorId, Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_OWNED_BY_ACTOR_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", role);
		paramMap.put("actorId", actorId);
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);

		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

		return (TaskInstanceResponse) resultObject.getResult();
	}
	
	/**
	 * Role plus a definition picked by boxed id, with filters and the instance-variable flag.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToRoleFiltered(
			Long processId, String roleName, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ROLE_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", roleName);
		paramMap.put("processId", processId);
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
	
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
	
		return (TaskInstanceResponse) resultObject.getResult();
	}

	/**
	 * Role plus a definition picked by name, with filters and the instance-variable flag.
	 */
	@Override
	public TaskInstanceResponse getHumanTaskInstancesForProcessAssignedToRoleFiltered(
			String processName, String roleName, Page page, OrderBy orderBy,
			Map<String, List<String>> filters, boolean returnInstanceVariables) {
		String method = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ROLE_FILTERED";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("roleName", roleName);
		paramMap.put("processName", processName);
		paramMap.put("filters", filters);
		paramMap.put("flg_ret_instance_variable", returnInstanceVariables);
		CmdObject cmdObject = new CmdObject(method, paramMap);
	
		ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);
	
		return (TaskInstanceResponse) resultObject.getResult();

	}

	/**
	 * Configuration ids of one definition come back as a String array under the usual array-cast
	 * rule.
	 */
	@Override
	public String[] getConfigurations(long processId) {
		String method = "GET_CONFIGURATIONS_FOR_PROCESS";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("processId", processId);
	CmdObject cmdObject = new CmdObject(method, paramMap);

	ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

	return (String[]) resultObject.getResult();
	}
	


}
