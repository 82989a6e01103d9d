/*
 * Turns jBPM process logs into audit records in the Obrinix metadata database. traceMessage
 * unwraps a JBPMMessage, and traceLog routes transition, instance-create, instance-end and fault
 * logs to one handler each; logs of any other type are dropped. Each handler opens its own
 * Hibernate session and transaction, finds the audited process instance and maps jBPM node names
 * to Step rows. It then opens or closes TransitionInstance rows and mirrors context variables
 * through traceVariables before flushing and committing. A failure rolls back only that log's work
 * and is logged rather than rethrown, so later logs are still traced.
 */
package org.obrinix.monitoring.jbpm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.ProcessInstanceCreateLog;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.jbpm.graph.log.TransitionLog;
import org.jbpm.logging.log.ProcessLog;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.LogJournal;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;
import org.obrinix.monitoring.core.MonitorServiceBase;
import org.obrinix.monitoring.core.TransitionStateCache;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;
import org.obrinix.monitoring.message.MessageIFace;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.logging.log.FaultLog;

public class MonitorServiceJBPM extends MonitorServiceBase {

	/**
	 * Sets the inherited log field so messages are logged under this class.
	 */
	public MonitorServiceJBPM() {
		log = LogFactory.getLog(MonitorServiceJBPM.class);
	}

	/**
	 * Every message is cast to JBPMMessage, so any other MessageIFace implementation fails here
	 * with a ClassCastException before anything is traced.
	 */
	public void traceMessage(MessageIFace message) {
		ProcessLog processLog = ((JBPMMessage) message).getProcessLog();
		traceLog(processLog);
	}

	/**
	 * Each branch returns after its handler, so a log is traced at most once; a log of any other
	 * type falls through and is ignored.
	 */
	protected void traceLog(ProcessLog processLog) {
		if (processLog instanceof TransitionLog) {
			processTransitionLog((TransitionLog) processLog);
			return;
		} else if (processLog instanceof ProcessInstanceCreateLog) {
			processProcessInstanceCreateLog((ProcessInstanceCreateLog) processLog);
			return;
		} else if (processLog instanceof ProcessInstanceEndLog) {
			processProcessInstanceEndLog((ProcessInstanceEndLog) processLog);
			return;
		} else if (processLog instanceof FaultLog) {
			processFaultLog((FaultLog) processLog);
			return;
		}
	}

	/**
	 * Marks a fault on the step where it happened. Every transition into that step still in state
	 * 21 gets the fault log's date as its end, its duration and state 23, which
	 * processProcessInstanceEndLog later reads to give the whole instance state 2.
	 */
	protected void processFaultLog(FaultLog faultLog) {
		Token token = faultLog.getToken();
		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		String nodeName = faultLog.getNodeName();
		Session aSession = null;
		Transaction tx = null;
		try {
			aSession = getSession();
			tx = aSession.beginTransaction();
			String correlationID = ProcessEngine
					.createObrinixCorrelationId(jBPMProcessInstance);
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils
					.getProcessInstanceByIdCorrelation(aSession,
							correlationID);
			org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance
					.getProcess();
			Step step = getObrinixStepFromJBPMNode(obrinixProcess, nodeName,
					aSession);
			List<TransitionInstance> transitionInstances = AuditDBUtils
					.getTransitionInstancesByProcessInstanceIdAndTargetStep(
							aSession, obrinixProcessInstance
									.getIdProcessInstance(), step.getIdStep());

			for (TransitionInstance transitionInstance : transitionInstances) {
				if (21 == transitionInstance
						.getTransitionState().getIdState()) {
					transitionInstance.setTransitionEnd(faultLog.getDate());
					// Duration is end minus start in milliseconds: a row opened at 1000 ms and
					// faulted at 4500 ms stores 3500.
					transitionInstance
							.setTransitionExecutionTime(transitionInstance
									.getTransitionEnd().getTime()
									- transitionInstance.getTransitionStart()
											.getTime());
					transitionInstance
							.setTransitionState(TransitionStateCache
									.getTransitionState(23));
					aSession.save(transitionInstance);
					// Variables are traced after the state change, so their journal entries carry
					// state 23 and the fault date.
					traceVariables(jBPMProcessInstance.getContextInstance(),
							aSession, transitionInstance);
				}
			}

			aSession.flush();
			tx.commit();

		} catch (Exception e) {
			// tx stays null when opening the session or beginning the transaction failed, so there
			// is then nothing to roll back.
			if (tx != null)
				tx.rollback();
			e.printStackTrace();
			log.error("traceExchange ", e);
		} finally {
			// Runs on success and failure alike; closeSession accepts the null session left when
			// opening failed.
			closeSession(aSession);
		}

	}

	/**
	 * Records a subprocess start. The child's audited instance is created through ProcessEngine,
	 * then linked to the parent by writing the child's id onto the parent's transition into the
	 * node that spawned it.
	 */
	protected void processProcessInstanceCreateLog(
			ProcessInstanceCreateLog processLog) {
		Token token = processLog.getToken();
		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		Token superProcessToken = jBPMProcessInstance.getSuperProcessToken();
		// Some processLog can be sub processes, some not
		if (superProcessToken == null)
			return;
		ProcessInstance jBPMParentProcessInstance = superProcessToken
				.getProcessInstance();
		Session aSession = null;
		Transaction tx = null;
		try {
			aSession = getSession();
			tx = aSession.beginTransaction();
			// ProcessInstance creation
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = ProcessEngine
					.createObrinixProcess(jBPMProcessInstance, jBPMParentProcessInstance,
							aSession);

			// Set idExtProcessInstance to parent TransitionInstance
			org.obrinix.metadb.model.ProcessInstance obrinixParentProcessInstance = ProcessEngine.getObrinixProcessInstanceFromJBPMProcessInstance(jBPMParentProcessInstance, aSession);
			// The super-process token sits on the parent node that launched this subprocess, so
			// that node's name identifies the parent step.
			String parentNodeName = superProcessToken.getNode().getName();
			Step parentStep = getObrinixStepFromJBPMNode(
					obrinixParentProcessInstance.getProcess(), parentNodeName,
					aSession);
			List<TransitionInstance> transitionInstances = AuditDBUtils
					.getTransitionInstancesByProcessInstanceIdAndTargetStep(
							aSession, obrinixParentProcessInstance
									.getIdProcessInstance(), parentStep
									.getIdStep());
			// With no transition into that parent step recorded yet, the child instance is still
			// created and committed, only left unlinked.
			if (transitionInstances.size() != 0) {
				// Get the last TransitionInstance (in case of multiple
				// iterations)
				TransitionInstance parentTransitionInstance = transitionInstances
						.get(transitionInstances.size() - 1);
				parentTransitionInstance
						.setIdExtProcessInstance(obrinixProcessInstance
								.getIdProcessInstance().toString());
				aSession.save(parentTransitionInstance);
			}

			aSession.flush();
			tx.commit();

		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			e.printStackTrace();
			log.error("traceExchange ", e);
		} finally {
			closeSession(aSession);
		}

	}

	
	/**
	 * Outcome rule: if any transition into the end step is already in state 23, the instance gets
	 * state 2 and those transitions are left as they are. Otherwise it gets state 1 and those of
	 * them still open are closed with state 22.
	 */
	protected void processProcessInstanceEndLog(ProcessInstanceEndLog processLog) {
		Token token = processLog.getToken();
		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		Session aSession = null;
		Transaction tx = null;
		try {
			aSession = getSession();
			tx = aSession.beginTransaction();
			String correlationID = ProcessEngine
					.createObrinixCorrelationId(jBPMProcessInstance);
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils
					.getProcessInstanceByIdCorrelation(aSession, correlationID);
			org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance
					.getProcess();
			// The root token's node at the end is taken as the end step; the transitions into it
			// decide the outcome.
			Node endNode = jBPMProcessInstance.getRootToken().getNode();
			String endNodeName = endNode.getName();
			// Transitions are closed at the root token's end date, while the instance itself takes
			// the process instance's own end date further down.
			Date processEndDate = jBPMProcessInstance.getRootToken().getEnd();
			Step targetStep = getObrinixStepFromJBPMNode(obrinixProcess,
					endNodeName, aSession);
			boolean fault = false;
			List<TransitionInstance> transitionInstances = AuditDBUtils
					.getTransitionInstancesByProcessInstanceIdAndTargetStep(
							aSession, obrinixProcessInstance
									.getIdProcessInstance(), targetStep
									.getIdStep());

			for (TransitionInstance previousTransitionInstance : transitionInstances) {
				// Check if a faultTransition has already been stored
				// If that's the case, do not update any TransitionInstance
				if (23 == previousTransitionInstance
						.getTransitionState().getIdState()) {
					fault = true;
					break;
				}
			}
			if (fault) {
				obrinixProcessInstance
						.setState(2);
			} else {
				obrinixProcessInstance
						.setState(1);
			}
			// Execution time is end minus the stored start date: a start at 2000 ms and an end at
			// 7000 ms store 5000.
			Date endDate = jBPMProcessInstance.getEnd(); 
			Date startDate = obrinixProcessInstance.getStartdate();
			obrinixProcessInstance.setEnddate(endDate);
			obrinixProcessInstance.setExecutionTime(endDate.getTime()
					- startDate.getTime());
			// The instance is saved whatever the outcome, so its state and end date are written
			// even when no transition into the end step was open.
			aSession.save(obrinixProcessInstance);

			if (!fault) {
				for (TransitionInstance previousTransitionInstance : transitionInstances) {
					// Rows already closed with state 22 keep their state and times.
					if (21 != previousTransitionInstance.getTransitionState().getIdState())
						continue;
					previousTransitionInstance
						.setTransitionEnd(processEndDate);
					previousTransitionInstance
							.setTransitionExecutionTime(previousTransitionInstance
									.getTransitionEnd().getTime()
									- previousTransitionInstance
											.getTransitionStart().getTime());
					previousTransitionInstance
							.setTransitionState(TransitionStateCache
									.getTransitionState(22));
					aSession.save(previousTransitionInstance);
					traceVariables(jBPMProcessInstance.getContextInstance(),
							aSession, previousTransitionInstance);
				}
			}

			aSession.flush();
			tx.commit();

		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			log.error("traceExchange ", e);
		} finally {
			closeSession(aSession);
		}

	}

	/**
	 * Opens a new transition in state 21 from source to destination, then closes every open
	 * transition that arrived at the source step with state 22. So each step stays open only until
	 * the token leaves it.
	 */
	protected void processTransitionLog(TransitionLog transitionLog) {
		Token token = transitionLog.getToken();
		ProcessInstance jBPMProcessInstance = token.getProcessInstance();
		Node sourceNode = transitionLog.getSourceNode();
		Node destinationNode = transitionLog.getDestinationNode();
		Session aSession = null;
		Transaction tx = null;
		try {
			aSession = getSession();
			tx = aSession.beginTransaction();

			String correlationID = ProcessEngine
					.createObrinixCorrelationId(jBPMProcessInstance);
			org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils
					.getProcessInstanceByIdCorrelation(aSession, correlationID);
			// A transition for an instance never registered in the audit database is only logged
			// at info level and skipped; finally still closes the session.
			if (obrinixProcessInstance == null) {
				log
						.info("Unable to find ProcessInstance with correlationID: "
								+ correlationID);
				return;
			}
			org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance
					.getProcess();
			Step sourceStep = getObrinixStepFromJBPMNode(obrinixProcess,
					sourceNode.getName(), aSession);
			Step targetStep = getObrinixStepFromJBPMNode(obrinixProcess,
					destinationNode.getName(), aSession);

			// The new row is saved before the source step is queried, so that query can return
			// this same object when source and target are one step; the loop below skips it by
			// identity.
			TransitionInstance transitionInstance = new TransitionInstance();
			transitionInstance.setProcessInstance(obrinixProcessInstance);
			// The message id is built from token, nodes and time, see getMessageID.
			transitionInstance.setIdMessage(getMessageID(transitionLog));
			transitionInstance.setTransitionStart(transitionLog.getDate());
			transitionInstance.setTransitionState(TransitionStateCache
					.getTransitionState(21));
			transitionInstance.setStepByIdStepSource(sourceStep);
			transitionInstance.setStepByIdStepTarget(targetStep);
			aSession.save(transitionInstance);
			// Variables are traced here with state 21 and the start date, then again for each row
			// closed below.
			traceVariables(jBPMProcessInstance.getContextInstance(), aSession,
					transitionInstance);

			List<TransitionInstance> transitionInstances = AuditDBUtils
					.getTransitionInstancesByProcessInstanceIdAndTargetStep(
							aSession, obrinixProcessInstance
									.getIdProcessInstance(), sourceStep
									.getIdStep());

			for (TransitionInstance previousTransitionInstance : transitionInstances) {
				// Only transitions still open are closed: those closed or faulted before keep
				// their state and times, and one that loops back into its own source stays open.
				if (21 != previousTransitionInstance.getTransitionState().getIdState()
						|| previousTransitionInstance == transitionInstance)
					continue;
				// A row opened at 1000 ms and left at 1800 ms is stored with an execution time of
				// 800 ms.
				previousTransitionInstance.setTransitionEnd(transitionLog
						.getDate());
				previousTransitionInstance
						.setTransitionExecutionTime(previousTransitionInstance
								.getTransitionEnd().getTime()
								- previousTransitionInstance
										.getTransitionStart().getTime());
				previousTransitionInstance
						.setTransitionState(TransitionStateCache
								.getTransitionState(22));
				aSession.save(previousTransitionInstance);
				traceVariables(jBPMProcessInstance.getContextInstance(),
						aSession, previousTransitionInstance);
			}

			aSession.flush();
			tx.commit();
		} catch (Exception e) {
			if (tx != null)
				tx.rollback();
			e.printStackTrace();
			log.error("traceExchange ", e);
		} finally {
			closeSession(aSession);
		}
	}

	/**
	 * Mirrors the jBPM context variables into the process instance's VariableInstance rows. A
	 * LogJournal entry tied to the given transition is written for each variable that is created
	 * or changed.
	 */
	protected void traceVariables(ContextInstance contextInstance,
			Session aSession, TransitionInstance transitionInstance) {
		Map variables = contextInstance.getVariables();
		if (variables != null) {
			// Stored variables are loaded once per call and matched by name against the context
			// map.
			List<VariableInstance> processVariables = AuditDBUtils
					.getAllProcessInstanceVariableInstances(aSession,
							transitionInstance.getProcessInstance()
									.getIdProcessInstance());
			boolean updated = false;
			boolean found = false;
			String value = "";
			for (Object variableName : variables.keySet()) {
				Object variableValue = variables.get(variableName);
				// Each value becomes text: strings as they are, dates in US long date-time form,
				// anything else as XStream XML. That text is what gets compared and stored, so an
				// Integer 5 is compared as its XML form.
				if (variableValue instanceof String) {
					value = (String) variableValue;
				} else if (variableValue instanceof Date) {
					DateFormat df = DateFormat.getDateTimeInstance(
							DateFormat.LONG, DateFormat.LONG, Locale.US);
					value = df.format(variableValue);
				} else {
					XStream xstream = new XStream(new DomDriver());
					value = xstream.toXML(variableValue);
				}
				// The loop does not stop at the first match, so every stored row with that name is
				// brought up to date.
				for (VariableInstance curr : processVariables) {
					if (curr.getName().equals(variableName)) {
						found = true;
						// The actual value is not the same: need to update
						if (!curr.getValue().equals(value)) {
							curr.setValue(value);
							aSession.update(curr);
							updated = true;
						}
					}
				}
				// A variable with no stored row gets a new VariableInstance for this process
				// instance holding the rendered text.
				if (!found) {
					// ProcessInstanceVariable not found: need to create
					VariableInstance vi = new VariableInstance(
							transitionInstance.getProcessInstance(),
							null, (String) variableName,
							value);
					aSession.save(vi);
				}
				// Unchanged variables get no journal entry, so the journal holds only first values
				// and later changes.
				if (!found || updated) {
					LogJournal messageInfo = new LogJournal();
					messageInfo.setName((String) variableName);
					messageInfo.setTransitionInstance(transitionInstance);
					messageInfo.setTransitionState(transitionInstance
							.getTransitionState());
					// Entries for closed transitions are dated at the close, and open ones at
					// their start.
					messageInfo
							.setDatelog(transitionInstance.getTransitionEnd() != null ? transitionInstance
									.getTransitionEnd()
									: transitionInstance.getTransitionStart());
					messageInfo.setLog(value);
					messageInfo.setIdLogJournalType(1L);
					aSession.save(messageInfo);
				}
				// Both flags are reset for each variable; without this, one change would mark
				// every later variable as changed or found.
				updated = false;
				found = false;
			}
		}

		// Relevant-data tracing runs even when the context has no variables. Its failures are only
		// logged, so they do not undo the variable updates above, which the caller still commits.
		try {
			traceRelevantDataFromVariables(
					transitionInstance,
					aSession);

		} catch (Exception e) {
			log.error("traceExchange ", e);
		}
	}

	/**
	 * ProcessEngine builds the step's local name from the process name, the process version and
	 * the jBPM node name. The step is then looked up under the process namespace.
	 */
	public Step getObrinixStepFromJBPMNode(
			org.obrinix.metadb.model.Process obrinixProcess, String nodeName,
			Session aSession) {
		String processName = obrinixProcess.getName();
		String processNamespace = obrinixProcess.getNamespace();
		String stepName = ProcessEngine.getStepLocalNamePart(processName,
				obrinixProcess.getProcessVersion(), nodeName);
		return AuditDBUtils.getStepByName(aSession,
				processNamespace, stepName);
	}

	/**
	 * Alternates ProcessEngine prefix constants with the token id, source node id, destination
	 * node id and log time in milliseconds. For token 7, nodes 3 and 4 and time 1000, the numbers
	 * 7, 3, 4 and 1000 follow their prefixes in that order, so repeated passes of one token
	 * between the same nodes differ only by the time.
	 */
	public String getMessageID(TransitionLog transitionLog) {
		return ProcessEngine.JBPM_PREFIX
				+ ProcessEngine.MESSAGE_ID_PREFIX_TOKEN
				+ transitionLog.getToken().getId()
				+ ProcessEngine.MESSAGE_ID_PREFIX_START_NODE
				+ transitionLog.getSourceNode().getId()
				+ ProcessEngine.MESSAGE_ID_PREFIX_DESTINATION_NODE
				+ transitionLog.getDestinationNode().getId()
				+ ProcessEngine.MESSAGE_ID_PREFIX_TIMESTAMP
				+ transitionLog.getDate().getTime();
	}

	/**
	 * Each call opens a fresh session from the shared factory; the caller owns it and releases it
	 * with closeSession.
	 */
	protected Session getSession() {
		return HibernateUtil.getSessionFactory().openSession();
	}

	/**
	 * Accepts null, the value left when opening failed, and a session that is already closed.
	 */
	protected void closeSession(Session aSession) {
		if (aSession != null && aSession.isOpen()) {
			aSession.close();
		}
	}

}
