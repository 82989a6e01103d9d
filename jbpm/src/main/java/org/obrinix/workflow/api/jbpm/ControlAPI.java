package org.obrinix.workflow.api.jbpm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.PoolInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.workflow.api.IControlAPI;
import org.obrinix.workflow.api.IProcessEngine;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Variable;

/**
 * @see org.obrinix.workflow.api.IControlAPI
 */
public class ControlAPI implements IControlAPI {

	/**
	 * name of the pool type assigned to pools created when linking process
	 * instances
	 */
	private static final String ANONYMOUS_POOL_TYPE = "ANONYMOUS";

	/**
	 * Log for this class
	 */
	private static final Log log = LogFactory.getLog(ControlAPI.class);

	/**
	 * Instance of the JBPM Configuration
	 */
	private JbpmConfiguration jbpmConfiguration = null;
	/**
	 * Instance of the JBPM Engine
	 */
	private ProcessEngine jbpmEngine = null;

	/**
	 * @param jbpmConfiguration
	 *            the actual workflow configuration
	 * @param processEngine
	 *            : the JBPM Engine used by this API
	 */
	public ControlAPI(JbpmConfiguration jbpmConfiguration,
			IProcessEngine processEngine) {
		this.jbpmConfiguration = jbpmConfiguration;
		// The cast requires this package's ProcessEngine. Any other IProcessEngine implementation
		// fails here with ClassCastException.
		this.jbpmEngine = (ProcessEngine) processEngine;

	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#abort(long)
	 */
	public void abort(long processInstanceId) {

		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);
			jbpmProcessInstance.end();
			jbpmContext.save(jbpmProcessInstance);
		} catch (Throwable t) {
			// Marking rollback-only makes close() in the finally block discard end() and the save
			// instead of committing them.
			jbpmContext.setRollbackOnly();
			log.error(" Error Aborting Process Instance ["
					+ processInstanceId + "]", t);
			throw new ObrinixWorkflowException(" Error Aborting Process Instance ["
					+ processInstanceId + "]", t);
		} finally {
			jbpmContext.close();
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTask(long,
	 *      java.lang.String, org.obrinix.workflow.api.Variable[])
	 */
	public void executeTask(long processInstanceId, String taskName,
			Variable[] vars) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jBPMProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jBPMProcessInstanceId);
			// ISOLATE THE PENDING TASK INSTANCES
			TaskInstance jbpmTaskInstance = jbpmEngine
					.findTaskInstanceWithName(jbpmProcessInstance, taskName);
			if (jbpmTaskInstance == null) {
				log
						.error("TaskInstance not found for task with name["
								+ taskName + "] and processInstanceId["
								+ processInstanceId + "]");
				// This exception is also caught below and rethrown wrapped, after the context is
				// marked for rollback.
				throw new ObrinixWorkflowException(
						"TaskInstance not found for task with name[" + taskName
								+ "] and processInstanceId[" + processInstanceId
								+ "]");
			}

			// ACTUALLY PERFORM THE OPERATION
			executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance,
					vars);

			// Runs after the task is ended because ending it may end the whole process. The
			// remaining open tasks are then cancelled in the same context, so they commit or roll
			// back together with the executed task.
			cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error("Error Executing Task  [" + taskName
					+ "] on Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException("Error Executing Task  ["
					+ taskName + "] on Process Instance [" + processInstanceId
					+ "]", t);
		} finally {
			jbpmContext.close();
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTask(long, long,
	 *      org.obrinix.workflow.api.Variable[])
	 */
	public void executeTask(long processInstanceId, long taskId, Variable[] vars) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);

			// LOAD THE TASK INSTANCE FROM ITS ID
			TaskInstance jbpmTaskInstance = jbpmContext
					.getTaskInstance(taskId);
			if (jbpmTaskInstance == null) {
				log.error("TaskInstance not found for task with ID[" + taskId
						+ "] and processInstanceId[" + processInstanceId + "]");
				throw new RuntimeException(
						"TaskInstance not found for task with ID[" + taskId
								+ "] and processInstanceId[" + processInstanceId
								+ "]");
			}

			// ACTUALLY PERFORM THE OPERATION
			executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance,
					vars);

			cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error("Error Executing Task  [" + taskId
					+ "] on Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException("Error Executing Task  ["
					+ taskId + "] on Process Instance [" + processInstanceId
					+ "]", t);
		} finally {
			jbpmContext.close();
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTaskWithStatus(long,
	 *      java.lang.String, java.lang.String,
	 *      org.obrinix.workflow.api.Variable[])
	 */
	public void executeTaskWithStatus(long processInstanceId,
			String taskName, String taskStatus, Variable[] vars) {

		// LOAD THE PROPER PROCESS INSTANCE
		org.obrinix.workflow.api.ProcessInstance pi = jbpmEngine
				.getQueryAPI().getProcessInstanceById(processInstanceId);

		// DERIVE THE NAME OF THE VARIABLE BASED ON ACTIVITY/TASK
		String nameOfTaskInstanceStatusVariable = jbpmEngine
				.getTaskInstanceStatusVariableName(pi.getName(), taskName);

		Variable[] toPassVariables = null;

		int varLenght = 0;
		if (vars != null) {
			varLenght = vars.length;
		}
		// The array holds one slot more than the caller's variables, to make room for the status.
		// For example, 2 variables give an array of 3 with the status at index 2; null vars give
		// an array of 1.
		toPassVariables = new Variable[varLenght + 1];

		if (vars != null) {
			// COPY THE REQUIRED VARIABLES
			System.arraycopy(vars, 0, toPassVariables, 0, varLenght);
		}

		// SET THE STATUS
		Variable statusVariable = new Variable();
		statusVariable.setName(nameOfTaskInstanceStatusVariable);
		statusVariable.setValue(taskStatus);
		// The status goes last, and the variables are set in array order. A caller variable with
		// the same name is therefore overwritten by the status.
		toPassVariables[varLenght] = statusVariable;

		// CALL THE STANDARD ROUTINE
		executeTask(processInstanceId, taskName, toPassVariables);

	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTaskWithStatus(long,
	 *      long, java.lang.String, org.obrinix.workflow.api.Variable[])
	 */
	public void executeTaskWithStatus(long processInstanceId, long taskId,
			String taskStatus, Variable[] vars) {

		// The name is resolved from taskId only to find the status variable; the task itself is
		// ended by its id, as several open tasks may share that name.
		String taskName = jbpmEngine.getTaskNameByTaskId(
				 taskId);
		org.obrinix.workflow.api.ProcessInstance pi = jbpmEngine
				.getQueryAPI().getProcessInstanceById(processInstanceId);
		List<Variable> toPassVariables = new ArrayList<Variable>();
		if (vars != null) {
			toPassVariables.addAll(Arrays.asList(vars));
		}
		Variable statusVariable = new Variable();
		statusVariable.setName(jbpmEngine.getTaskInstanceStatusVariableName(
				pi.getName(), taskName));
		statusVariable.setValue(taskStatus);
		toPassVariables.add(statusVariable);

		// This opens no jBPM context of its own. The delegated call opens and closes its own.
		executeTask(processInstanceId, taskId, toPassVariables
				.toArray(new Variable[0]));

	}

	/**
	 * gets a valid process instance, concludes (ending them with cancellation)
	 * all the pending tasks defined inside that instance if the process
	 * instance has ended! IMPORTANT: the cancellation handlers WILL BE
	 * ACTIVATED, if present...
	 * 
	 * @param jbpmProcessInstance
	 */
	public void cleanUpPendingTaskIfInstanceFinished(
			ProcessInstance jbpmProcessInstance) {
		// EVALUATE THE PROCESS INSTANCE STATUS
		if (jbpmProcessInstance.hasEnded()) {
			// GRAB ALL THE PENDING TASK INSTANCES AND CANCELLE THEM
			Collection<TaskInstance> taskInstances = jbpmProcessInstance
					.getTaskMgmtInstance().getTaskInstances();
			// CONCLUDE THE OPEN TASKS...
			for (TaskInstance ti : taskInstances) {
			    //TODO : Handle properly the ended task with their poolInstances...
				if (ti.getEnd() == null) {
					// Only tasks without an end date are cancelled, so tasks already ended or
					// cancelled are left as they are.
					ti.cancel();
				}
			}
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTaskByActor(java.lang.String,
	 *      long, long, org.obrinix.workflow.api.Variable[])
	 */

	public void executeTaskByActor(String actorId, long processInstanceId,
			long taskId, Variable[] vars) {
		// The check comes before the context is created, so a null actor opens no context and gets
		// no wrapping.
		if (actorId == null) {
			throw new NullPointerException("actorId cannot be null!");
		}
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);

			// LOAD THE TASK INSTANCE FROM ITS ID
			TaskInstance jbpmTaskInstance = jbpmContext
					.getTaskInstance(taskId);

			// A RuntimeException is thrown here instead of ObrinixWorkflowException. The catch
			// below still wraps it, so callers see the same type either way.
			if (jbpmTaskInstance == null) {
				log.error("TaskInstance not found for task with ID[" + taskId
						+ "] and processInstanceId[" + processInstanceId + "]");
				throw new RuntimeException(
						"TaskInstance not found for task with ID[" + taskId
								+ "] and processInstanceId[" + processInstanceId
								+ "]");
			}

			// START THE TASK ON BEHALF OF THE ACTOR BEFORE SETTING THE
			// VARIABLES
			jbpmTaskInstance.start(actorId);
			// ACTUALLY PERFORM THE OPERATION
			executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance,
					vars);

			cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);

		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error("Error Executing Task  [" + taskId
					+ "] on Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException("Error Executing Task  ["
					+ taskId + "] on Process Instance [" + processInstanceId
					+ "]", t);
		} finally {
			jbpmContext.close();
		}

	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#executeTaskByActor(java.lang.String,
	 *      long, java.lang.String, org.obrinix.workflow.api.Variable[])
	 */
	public void executeTaskByActor(String actorId, long processInstanceId,
			String taskName, Variable[] vars) {
		if (actorId == null) {
			throw new NullPointerException("actorId cannot be null!");
		}
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jBPMProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jBPMProcessInstanceId);

			// ISOLATE THE PENDING TASK INSTANCES FOR AT LEAST ONE MATCH WITH
			// THAT NAME
			TaskInstance jbpmTaskInstance = jbpmEngine
					.findTaskInstanceWithName(jbpmProcessInstance, taskName);
			if (jbpmTaskInstance == null) {
				log
						.error("TaskInstance not found for task with name["
								+ taskName + "] and processInstanceId["
								+ processInstanceId + "]");
				throw new ObrinixWorkflowException(
						"TaskInstance not found for task with name[" + taskName
								+ "] and processInstanceId[" + processInstanceId
								+ "]");
			}

			// START THE TASK ON BEHALF OF THE ACTOR BEFORE SETTING THE
			// VARIABLES
			jbpmTaskInstance.start(actorId);
			// ACTUALLY PERFORM THE OPERATION
			executeJbpmTask(jbpmContext, jbpmProcessInstance, jbpmTaskInstance,
					vars);

			cleanUpPendingTaskIfInstanceFinished(jbpmProcessInstance);
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error("Error Executing Task  [" + taskName
					+ "] on Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException("Error Executing Task  ["
					+ taskName + "] on Process Instance [" + processInstanceId
					+ "]", t);
		} finally {
			jbpmContext.close();
		}

	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#getGlobalVariables(long)
	 */
	public Variable[] getGlobalVariables(long processInstanceId) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);
			Map<String, Object> jbpmVariables = jbpmProcessInstance
					.getContextInstance().getVariables();
			// Never returns null: a null variable map gives an empty array.
			Variable[] vars = null;
			if (jbpmVariables != null) {
				// The array size matches the key set, so each iteration fills exactly one slot.
				// The order is whatever the map's key set yields.
				vars = new Variable[jbpmVariables.size()];
				int i = 0;
				Iterator<String> it = jbpmVariables.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					vars[i] = new Variable();
					vars[i].setName(key);
					vars[i].setValue(jbpmVariables.get(key));
					i++;
				}
				return vars;
			} else {
				vars = new Variable[0];
				return vars;
			}
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error(
					"Error in getGlobalVariables for Process Instance ["
							+ processInstanceId + "]", t);
			throw new ObrinixWorkflowException(
					"Error in getGlobalVariables for Process Instance ["
							+ processInstanceId + "]", t);
		} finally {
			jbpmContext.close();
		}

	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#setGlobalVariable(long,
	 *      java.lang.String, java.lang.Object)
	 */
	public void setGlobalVariable(long processInstanceId, String variableName,
			Object variableValue) {
		// @TODO: RIVEDERE QUESTO PEZZO...QUESTA MODALITA' DI SCRITTURA VERIFICA
		// AL VOLO???
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);
			jbpmProcessInstance.getContextInstance().setVariable(variableName,
					variableValue);
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log
					.error(
							"Error in in setGlobalVariables for Process Instance ["
									+ processInstanceId + "]", t);
			throw new ObrinixWorkflowException(
					"Error in setGlobalVariables for Process Instance ["
							+ processInstanceId + "]", t);
		} finally {
			jbpmContext.close();
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#startByProcessName(java.lang.String)
	 */
	public Long startByProcessName(String processName) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		Session aSession = null;
		Transaction tx = null;
		try {

			aSession = ProcessEngine.getSession();

			tx = aSession.beginTransaction();

			// REFUSE PROCESSES MARKED AS NOT STANDALONE
			org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine
					.getLastDefinitionForProcess(aSession, processName);
			Property standaloneProperty = AuditDBUtils.getProcessProperty(
					aSession, obrinixMetaDBProcess, "IsStandalone");
			if (standaloneProperty != null) {
				// Only an explicit "false", in any letter case, refuses the start. A missing
				// IsStandalone property lets the process start.
				if (standaloneProperty.getValue().equalsIgnoreCase("false")) {
					throw new ObrinixWorkflowException(" Process ["
							+ processName
							+ "] Cannot Be Istantiated As Standalone Process");
				}
			}
			GraphSession graphSession = jbpmContext.getGraphSession();
			ProcessDefinition processDefinition = graphSession
					.findLatestProcessDefinition(processName);
			ProcessInstance jbpmProcessInstance = null;
			if (processDefinition != null) {
				jbpmProcessInstance = processDefinition.createProcessInstance();
			}

			// CREATE OBRINIX PROCESS INSTANCE ON DB WITHOUT POOL INSTANCE ID
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = ProcessEngine
					.createObrinixProcess(jbpmProcessInstance, null, aSession);

			if (obrinixProcessInstance == null) {
				log.error("Problems registering Obrinix on the database");
				throw new ObrinixWorkflowException(
						"Cannot Create Obrinix Process on Database");
			}
			// BUILD VARIABLES FOR OBRINIX PROCESS
			jbpmEngine.createObrinixVariables(obrinixProcessInstance,
					jbpmProcessInstance);
			// The instance is saved before the signal so it already has its jBPM id when the
			// Obrinix variables and the commit refer to it.
			jbpmContext.save(jbpmProcessInstance);
			long obrinixProcessInstanceID = obrinixProcessInstance
					.getIdProcessInstance();
			
			// The meta-db record is committed before the root token is signalled. If signal() or
			// the later save fails, tx is no longer active, so only the jBPM context is marked for
			// rollback and the committed Obrinix record stays.
			tx.commit();
			// Signalling the root token moves the new instance out of its start state. This only
			// happens after the Obrinix id and variables exist, so code that runs during the signal
			// can already find them.
			Token token = jbpmProcessInstance.getRootToken();
			token.signal();
			// A second save stores the token position and any task instances that the signal
			// created. The first save ran before the signal.
			jbpmContext.save(jbpmProcessInstance);
			return obrinixProcessInstanceID;
		} catch (Throwable th) {
			// The meta-db transaction is rolled back only while it is still active, which means
			// the failure came before tx.commit().
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			if (jbpmContext != null) {
				jbpmContext.setRollbackOnly();
			}
			throw new ObrinixWorkflowException(
					"Cannot Start Process Instance For Process [" + processName
							+ "]", th);

		} finally {
			// Closing the context commits the jBPM work unless setRollbackOnly was called first.
			jbpmContext.close();
			if (aSession != null && aSession.isOpen()) {
				aSession.close();
			}
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#startByProcessName(java.lang.String,
	 *      org.obrinix.workflow.api.Variable[])
	 */
	public Long startByProcessName(String processName, Variable[] vars) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		Session aSession = null;
		Transaction tx = null;

		try {
			aSession = ProcessEngine.getSession();

			tx = aSession.beginTransaction();

			// REFUSE PROCESSES MARKED AS NOT STANDALONE
			org.obrinix.metadb.model.Process obrinixMetaDBProcess = ProcessEngine
					.getLastDefinitionForProcess(aSession, processName);
			Property standaloneProperty = AuditDBUtils.getProcessProperty(
					aSession, obrinixMetaDBProcess, "IsStandalone");
			if (standaloneProperty != null) {
				if (standaloneProperty.getValue().equalsIgnoreCase("false")) {
					throw new ObrinixWorkflowException(" Process ["
							+ processName
							+ "] Cannot Be Istantiated As Standalone Process");
				}
			}

			GraphSession graphSession = jbpmContext.getGraphSession();

			ProcessDefinition processDefinition = graphSession
					.findLatestProcessDefinition(processName);
			ProcessInstance jbpmProcessInstance = null;
			if (processDefinition != null) {
				Map jbpmVars = new HashMap();
				// vars must not be null here: iterating a null array throws, and the catch turns
				// that into a ObrinixWorkflowException. Variables are handed to
				// createProcessInstance, so they exist before the first signal.
				for (Variable v : vars) {
					jbpmVars.put(v.getName(), v.getValue());
				}
				jbpmProcessInstance = processDefinition
						.createProcessInstance(jbpmVars);
			}

			// CREATE OBRINIX PROCESS INSTANCE ON DB WITHOUT POOL INSTANCE ID
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = ProcessEngine
					.createObrinixProcess(jbpmProcessInstance, null, aSession);

			if (obrinixProcessInstance == null) {
				log.error("Problems registering Obrinix on the database");
				throw new ObrinixWorkflowException(
						"Cannot Create Obrinix Process on Database");
			}
			// BUILD VARIABLES FOR OBRINIX PROCESS
			jbpmEngine.createObrinixVariables(obrinixProcessInstance,
					jbpmProcessInstance);
			jbpmContext.save(jbpmProcessInstance);
			long obrinixProcessInstanceID = obrinixProcessInstance
					.getIdProcessInstance();
			tx.commit();
			Token token = jbpmProcessInstance.getRootToken();
			token.signal();
			jbpmContext.save(jbpmProcessInstance);
			return obrinixProcessInstanceID;
		} catch (Throwable th) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			if (jbpmContext != null) {
				jbpmContext.setRollbackOnly();
			}

			throw new ObrinixWorkflowException(
					"Cannot Start Process Instance For Process [" + processName
							+ "]", th);
		} finally {
			jbpmContext.close();
			if (aSession != null && aSession.isOpen()) {
				aSession.close();
			}
		}
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#setGlobalVariables(long,
	 *      org.obrinix.workflow.api.Variable[])
	 */
	public void setGlobalVariables(long processInstanceId, Variable[] variables) {
		// Each variable is written in its own context and transaction. A failure partway through
		// leaves the earlier variables committed. A null array throws before anything is written.
		for (Variable variable : variables) {
			setGlobalVariable(processInstanceId, variable.getName(),
					variable.getValue());
		}
	}

	public void linkProcesses(long firstProcessInstanceId,
			long secondProcessInstanceId) {
		Session aSession = null;
		Transaction tx = null;
		try {

			aSession = ProcessEngine.getSession();
			tx = aSession.beginTransaction();

			org.obrinix.metadb.model.ProcessInstance firstProcessInstance = AuditDBUtils
					.getProcessInstanceById(aSession, firstProcessInstanceId);
			org.obrinix.metadb.model.ProcessInstance secondProcessInstance = AuditDBUtils
					.getProcessInstanceById(aSession, secondProcessInstanceId);

			// If both instances are missing, only the first id is reported.
			if (firstProcessInstance == null || secondProcessInstance == null) {
				throw new ObrinixWorkflowException(
						" Process instance with ID ["
								+ (firstProcessInstance == null ? firstProcessInstanceId
										: secondProcessInstanceId)
								+ "] Not Found");
			}

			// Two instances that are both already pooled are refused, even when they share the
			// same pool.
			if (firstProcessInstance.getPoolInstance() != null
					&& secondProcessInstance.getPoolInstance() != null) {
				throw new ObrinixWorkflowException(
						" Process instances with ID [" + firstProcessInstanceId
								+ "] and [" + secondProcessInstanceId
								+ "] already linked");
			}

			// Neither instance is pooled, so a new ANONYMOUS pool is created that holds both.
			if (firstProcessInstance.getPoolInstance() == null
					&& secondProcessInstance.getPoolInstance() == null) {
				PoolInstance poolInstance = new PoolInstance();
				// LinkedHashSet keeps the first instance ahead of the second. A set of two is
				// allocated because exactly two are added.
				Set<org.obrinix.metadb.model.ProcessInstance> processInstances = new LinkedHashSet<org.obrinix.metadb.model.ProcessInstance>(2);
				processInstances.add(firstProcessInstance);
				processInstances.add(secondProcessInstance);
				poolInstance.setProcessInstances(processInstances);
				poolInstance.setPoolType(AuditDBUtils.getPoolTypeByName(
						aSession, ANONYMOUS_POOL_TYPE));
				// Starting from an empty prefix, ids 12 and 34 build the key "[12][34]".
				String uniquePoolInstanceKey = this
						.computeUniquePoolInstanceKey("", firstProcessInstance);
				uniquePoolInstanceKey = this.computeUniquePoolInstanceKey(
						uniquePoolInstanceKey, secondProcessInstance);
				poolInstance.setUniquePoolInstanceKey(uniquePoolInstanceKey);
				// The pool is saved before the process instances that point at it.
				aSession.save(poolInstance);
				firstProcessInstance.setPoolInstance(poolInstance);
				aSession.save(firstProcessInstance);
				secondProcessInstance.setPoolInstance(poolInstance);
				aSession.save(secondProcessInstance);
			} else {
				// Exactly one instance is pooled here. The other joins that pool, and its id is
				// appended to the key, e.g. "[12][34]" becomes "[12][34][56]".
				PoolInstance poolInstance = null;
				org.obrinix.metadb.model.ProcessInstance processInstanceToLink = null;
				if (firstProcessInstance.getPoolInstance() != null) {
					poolInstance = firstProcessInstance.getPoolInstance();
					processInstanceToLink = secondProcessInstance;
				} else {
					poolInstance = secondProcessInstance.getPoolInstance();
					processInstanceToLink = firstProcessInstance;
				}
				Set<org.obrinix.metadb.model.ProcessInstance> processInstances = poolInstance
						.getProcessInstances();
				processInstances.add(processInstanceToLink);
				String uniquePoolInstanceKey = poolInstance
						.getUniquePoolInstanceKey();
				uniquePoolInstanceKey = this.computeUniquePoolInstanceKey(
						uniquePoolInstanceKey, processInstanceToLink);
				poolInstance.setUniquePoolInstanceKey(uniquePoolInstanceKey);
				aSession.save(poolInstance);
				processInstanceToLink.setPoolInstance(poolInstance);
				aSession.save(processInstanceToLink);
			}

			tx.commit();
		} catch (Throwable e) {
			if (tx != null) {
				tx.rollback();
			}

			throw new ObrinixWorkflowException("Cannot Link Process Instance ["
					+ firstProcessInstanceId + "] with ["
					+ secondProcessInstanceId + "]", e);
		} finally {

			if (aSession != null && aSession.isOpen()) {
				aSession.close();
			}
		}

	}

	/**
	 * appends the id of the given process instance, in brackets, to the
	 * existing pool key
	 * 
	 * @param existingKey
	 * @param processInstanceToLink
	 * @return the extended key
	 */
	private String computeUniquePoolInstanceKey(String existingKey,
			org.obrinix.metadb.model.ProcessInstance processInstanceToLink) {
		// String.valueOf turns a null existing key into the text "null" instead of throwing.
		StringBuilder sb = new StringBuilder(String.valueOf(existingKey));
		sb.append("[").append(processInstanceToLink.getIdProcessInstance())
				.append("]");
		return sb.toString();
	}

	/**
	 * sets the given variables on the process instance, then ends and saves
	 * the task instance
	 */
	protected void executeJbpmTask(JbpmContext jbpmContext,
			ProcessInstance jbpmProcessInstance, TaskInstance taskInstance,
			Variable[] vars) {
		// Assign variables to the process instance
		if (vars != null) {
			// Variables are written to the process instance context, not as task-local variables.
			// They are set before end() so that whatever end() triggers can see them. Null vars
			// are skipped.
			for (Variable var : vars) {
				jbpmProcessInstance.getContextInstance().setVariable(
						var.getName(), var.getValue());
			}
		}
		// Update the process instance
		taskInstance.end();
		// Only the task instance is saved explicitly. Callers keep the process instance in the
		// same context.
		jbpmContext.save(taskInstance);
	}

	/**
	 * @see org.obrinix.workflow.api.IControlAPI#getGlobalVariable(long,
	 *      java.lang.String)
	 */
	public Variable getGlobalVariable(long processInstanceId, String variableName) {
		JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
		try {
			// CONVERT THE OBRINIX PROCESS INSTANCE ID INTO THE TABLE ID
			Long jbpmProcessInstanceId = jbpmEngine
					.getJbpmProcessInstanceId(processInstanceId);
			// LOAD THE PROPER PROCESS INSTANCE
			ProcessInstance jbpmProcessInstance = jbpmContext
					.loadProcessInstance(jbpmProcessInstanceId);
			Object o = jbpmProcessInstance.getContextInstance().getVariable(
					variableName);
			Variable var = null;
			// Returns null both when the variable is absent and when it is stored with a null
			// value.
			if (o != null) {
				var = new Variable();
				var.setName(variableName);
				var.setValue(o);
			}
			return var;
		} catch (Throwable t) {
			jbpmContext.setRollbackOnly();
			log.error("Error in in getGlobalVariables [" + variableName
					+ "] for Process Instance [" + processInstanceId + "]", t);
			throw new ObrinixWorkflowException(
					"Error in setGlobalVariables for Process Instance ["
							+ processInstanceId + "]", t);
		} finally {
			jbpmContext.close();
		}
	}

}
