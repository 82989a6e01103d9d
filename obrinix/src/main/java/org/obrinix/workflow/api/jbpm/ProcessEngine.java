package org.obrinix.workflow.api.jbpm;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;
import org.jbpm.job.executor.JobExecutor;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.ProcessExecutionState;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyProcess;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.Step;
import org.obrinix.workflow.api.IControlAPI;
import org.obrinix.workflow.api.IControlExtendedAPI;
import org.obrinix.workflow.api.IProcessEngine;
import org.obrinix.workflow.api.IQueryAPI;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Variable;
import org.obrinix.workflow.logging.log.FaultLog;

/**
 * Implement the obrinix API to the JBPM core.
 */
public class ProcessEngine
    implements IProcessEngine
{
	private final static Log log = LogFactory.getLog(ProcessEngine.class);

    /**
     * Prefix used to create the correlation id.
     */
    public final static String JBPM_PREFIX = "JBPM:".intern();
    /**
     * Prefix used in namespace that identifies the obrinix processes.
     */
    public final static String PREFIX_NAMESPACE = "urn:eng:obrinix:processes:".intern();
    /**
     * Version label used in the full names of the steps.
     */
    public final static String VERSION_LABEL = "_v_".intern();
    /**
     * Prefix That identifies a variable of the process (as opposite to a step/task's variable).
     */
    public final static String PROPERTY_VARIABLE_PREFIX = "Var[".intern();
    /**
     * Prefix that identifies a variable of a task/step. Name will be <code>TASK_PROPERTY_VARIABLE_PREFIX</code>
     * &lt;<i>task/step name</i>&gt;.&lt;<i>variable name</i>&gt;
     */
    public final static String TASK_PROPERTY_VARIABLE_PREFIX = "_[Task]_".intern();
    /**
     * Prefix token of a message ID.
     */
    public final static String MESSAGE_ID_PREFIX_TOKEN = "TOK:".intern();
    public final static String MESSAGE_ID_PREFIX_START_NODE = ":START_NODE:".intern();
    public final static String MESSAGE_ID_PREFIX_DESTINATION_NODE = ":DEST_NODE:".intern();
    public final static String MESSAGE_ID_PREFIX_TIMESTAMP = ":".intern();

    public final static String COMMENT_SEPARATION = "#";
    public final static String COMPLETION_PERCENTAGE_COMMENT = "COMPLETION_PERCENTAGE";

    public static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    public static final SimpleDateFormat sdfLight = new SimpleDateFormat("dd/MM/yyyy");

    private IControlAPI controlAPI = null;
    private IControlExtendedAPI controlExtendedAPI = null;
    private IQueryAPI queryAPI = null;

    /**
     * The JBPM configuration. Unique for the process engine.
     */
    protected static JbpmConfiguration jbpmConfiguration = null;

    /**
     * Cache of execution states keyed by id, filled on first use by loadProcessExecutionStates and
     * never refreshed once loaded.
     */
    private static volatile Map<Long, ProcessExecutionState> processExecutionStates = null;

    public ProcessEngine()
    {
        // The no-argument form always starts the job executor.
        this(true);
    }

    public ProcessEngine(boolean startJobExecutor)
    {
        jbpmConfiguration = JbpmConfiguration.getInstance();
        if (startJobExecutor)
        {
        	// When false, nothing here starts the executor; stop() still stops it if something
        	// else has started it.
        	jbpmConfiguration.startJobExecutor();
        }

        // Each API is handed this engine, so they share its configuration and helpers.
        controlAPI = new ControlAPI(jbpmConfiguration, this);
        controlExtendedAPI = new ControlExtendedAPI(jbpmConfiguration, this);
        queryAPI = new QueryAPI(jbpmConfiguration, this);
    }

    @Override
    public IControlAPI getControlAPI()
    {
        return controlAPI;
    }

    @Override
    public IControlExtendedAPI getControlExtendedAPI()
    {
        return controlExtendedAPI;
    }

    @Override
    public IQueryAPI getQueryAPI()
    {
        return queryAPI;
    }

    @Override
    public void stop()
    {
        JobExecutor je = jbpmConfiguration.getJobExecutor();
        // Stops the executor only if it exists and is running, so calling stop() twice or without
        // a started executor does nothing.
        if ((je != null) && je.isStarted())
        {
            je.stop();
        }
    }

    /**
     * Return the namespace related the given process identified by the name and version
     * 
     * @param processName
     * @param currentVersion
     * @return Return the namespace related the given process.
     */
    public String getNameSpaceForProcess(String processName, String currentVersion)
    {
        // Example: processName "Order", version "2" gives "urn:eng:obrinix:processes:Order:v2".
        return new StringBuilder(PREFIX_NAMESPACE).append(processName).
        	   append(":v").
        	   append(currentVersion).
        	   toString();
    }

    /**
     * Return the QName of the given process name/version.
     * 
     * @param processName
     * @param currentVersion
     * @return Return the QName of the given process name/version.
     */
    public QName getProcessQName(String processName, String currentVersion)
    {
        // The local part is the bare process name; the version lives only in the namespace.
        return new QName(getNameSpaceForProcess(processName, currentVersion), processName);
    }

    /**
     * Extract the JBPM instance ID from the correlation ID.
     * 
     * @param idCorrelation
     * @return extract the JBPM instance ID from the correlation ID.
     */
    public Long extractJbpmProcessInstanceIdFromIdCorrelation(String idCorrelation)
    {
        // Drops the first JBPM_PREFIX.length() characters without checking them. "JBPM:42" gives
        // 42, and a non-numeric rest throws NumberFormatException. This is the inverse of
        // createObrinixCorrelationId.
        String jbpmId = idCorrelation.substring(JBPM_PREFIX.length());
        return Long.valueOf(jbpmId);
    }

    /**
     * Return the JBPM ID of the given obrinix process instance id.
     * 
     * @param obrinixProcessInstanceID
     * @return return the JBPM ID of the given obrinix process instance id.
     */
    public Long getJbpmProcessInstanceId(long obrinixProcessInstanceID)
    {
        Session aSession = null;
        try
        {
            // A fresh session is opened per call and closed in the finally block.
            aSession = ProcessEngine.getSession();
            ProcessInstance pi = AuditDBUtils.getProcessInstanceById(aSession, obrinixProcessInstanceID);
            return extractJbpmProcessInstanceIdFromIdCorrelation(pi.getIdCorrelation());
        }
        finally
        {
            if ((aSession != null) && aSession.isOpen())
            {
                aSession.close();
            }
        }
    }

    /**
     * Extract the variable name from the property code
     * 
     * @param propertyCode
     * @return Variable name
     */
    public String getVariableNameFromPropertyCode(String propertyCode)
    {
        // Task variable codes are used whole as the variable name, matching the names built in
        // createObrinixVariables.
        if (propertyCode.startsWith(TASK_PROPERTY_VARIABLE_PREFIX))
        {
            return propertyCode;
        }
        else
        {
            // Strips the "Var[" prefix and the last character. "Var[amount]" gives "amount".
            return propertyCode.substring(PROPERTY_VARIABLE_PREFIX.length(),
                    propertyCode.length() - 1);
        }
    }

    /**
     * Extract the variable value and variable class from the property propertyValue
     * <code>propertyValue</code> contains both value and class information in the form &lt;<i>class name</i>&gt;(<i>value</i>)
     * 
     * @param propertyValue
     * @return an object (with the correct class) representing the value passed in the
     * <code>propertyValue</code> parameter
     */
    public Object getVariableValueFromPropertyValue(String propertyValue)
    {
        String className = null;
        String stringValue = null;
        // Expected form is "className(value)". The value ends at the first ')', so a value that
        // contains ')' is cut short.
        if (propertyValue.indexOf("(") < 0)
        {
            // No parenthesis: only the class name, empty value.
            className = propertyValue;
            stringValue = "";
        }
        else
        {
            className = propertyValue.substring(0, propertyValue.indexOf("("));
            stringValue = propertyValue.substring(propertyValue.indexOf("(") + 1, propertyValue.indexOf(")"));
        }
        // Matched case-insensitively. The value is tried first as "dd/MM/yyyy HH:mm:ss", then as
        // "dd/MM/yyyy".
        if (className.equalsIgnoreCase("java.util.Date"))
        {
            // Try both versions of dates: With time or only date
            // The shared formatters are not thread-safe, so each parse holds its formatter.
            Date date = new Date();
            try
            {
                synchronized (sdf)
                {
                    date = sdf.parse(stringValue);
                }
            }
            catch (Exception e)
            {
                try
                {
                    synchronized (sdfLight)
                    {
                        date = sdfLight.parse(stringValue);
                    }
                }
                catch (Exception xe)
                {
                    xe.printStackTrace();
                }
            }
            return date;
        }
        // Any other class gets a new instance from its public constructor that takes the value
        // text, e.g. "java.lang.Integer(5)" gives 5, or else, and when the value is empty, from
        // its no-argument constructor. If the class cannot be loaded or built, the result is null.
        Object result = null;
        try
        {
            Class objClass = Class.forName(className);
            if (stringValue.length() > 0)
            {
                try
                {
                    return objClass.getConstructor(new Class[]
                        { String.class }).newInstance(new Object[]
                        { stringValue });
                }
                catch (NoSuchMethodException nsme)
                {
                    // no constructor takes the text
                }
            }
            Constructor objConstructor = objClass.getConstructor(new Class[]
                {});
            result = objConstructor.newInstance(new Object[]
                {});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * create a Obrinix process from the JBPM process
     * 
     * @param jBPMProcessInstance process to convert
     * @param jBPMParentProcessInstance Parent process created in JBPM
     * @param aSession Hibernate Session
     * 
     * @return created process.
     */
    public static ProcessInstance createObrinixProcess(
            org.jbpm.graph.exe.ProcessInstance jBPMProcessInstance,
            org.jbpm.graph.exe.ProcessInstance jBPMParentProcessInstance,
            Session aSession)
    {
        try
        {
            // Get correlation ID and process
            String correlationID = createObrinixCorrelationId(jBPMProcessInstance);
            ProcessDefinition processDefinition = null;
            if (jBPMProcessInstance != null)
            {
                processDefinition = jBPMProcessInstance.getProcessDefinition();
            }
            String processName = null;
            if (processDefinition != null)
            {
                processName = processDefinition.getName();
            }
            org.obrinix.metadb.model.Process process =
                    getLastDefinitionForProcess(aSession, processName);

            ProcessInstance parentProcessInstance = null;
            if (jBPMParentProcessInstance != null)
            {
                // The parent is found through its correlation id, so it must already have a saved
                // Obrinix instance.
                parentProcessInstance =
                        getObrinixProcessInstanceFromJBPMProcessInstance(jBPMParentProcessInstance,
                                aSession);
            }

            ProcessInstance processInstance =
                    createProcessInstance(process, correlationID, parentProcessInstance, aSession);

            org.obrinix.metadb.model.Process obrinixProcess = null;
            if (processInstance != null)
            {
                obrinixProcess = processInstance.getProcess();
            }
            Set<PropertyProcess> properties = null;
            if (obrinixProcess != null)
            {
                properties = obrinixProcess.getPropertyProcesses();
            }
            if (properties != null)
            {
                // Only reads each property code through aSession before returning. The return
                // value is the same with or without properties.
                for (PropertyProcess property : properties)
                {
                    Property prop = property.getProperty();
                    prop.getCode();
                }
                return processInstance;
            }
            else
            {
                return processInstance;
            }
        }
        catch (Exception e)
        {
        	log.error("createObrinixProcess ", e);
            return null;
        }

    }


    /**
     * Initialize the variables of the JBPM process from the properties of the obrinix process.
     * 
     * @param obrinixProcessInstance process holding the variable definitions
     * @param jbpmProcessInstance process whose variables are set.
     */
    public void createObrinixVariables(
        ProcessInstance obrinixProcessInstance,
        org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance)
    {
        // Process-level "Var[" properties are set first, then the task variables below.
        List<Property> obrinixVariablesProperties = getObrinixVariablesProperties(obrinixProcessInstance);
        for (Property property : obrinixVariablesProperties)
        {
            String propName = property.getCode();
            String varName = getVariableNameFromPropertyCode(propName);

            jbpmProcessInstance.getContextInstance().setVariable(varName,
                    getVariableValueFromPropertyValue(property.getValue()));
        }
        // The task variables ("_[Task]_")
        org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess();
        Set<Step> steps = obrinixProcess.getSteps();
        for (Step step : steps)
        {
            String taskname = step.getName();
            // Remove process and versioning information
            taskname = taskname.substring(taskname.indexOf('.') + 1);
            taskname = taskname.substring(0, taskname.indexOf(VERSION_LABEL));

            Set<PropertyStep> propertySteps = step.getPropertySteps();
            for (PropertyStep property : propertySteps)
            {
                Property propertyTask = property.getProperty();
                String propName = propertyTask.getCode();
                if (propName.startsWith("TaskVar["))
                {
                    // 8 is the length of "TaskVar[". "TaskVar[note]" on step "Approve" is stored
                    // as "_[Task]_Approve.note".
                    propName = propName.substring(8, propName.length() - 1);
                    jbpmProcessInstance.getContextInstance().setVariable(
                            new StringBuilder(TASK_PROPERTY_VARIABLE_PREFIX).append(taskname).append(
                                    ".").append(propName).toString(),
                            getVariableValueFromPropertyValue(propertyTask.getValue()));
                }
            }
        }
    }

    /**
     * Return the list of OBRINIX variables to be initialized
     * 
     * @param obrinixProcessInstance Take the definitions of variables related this obrinix process.
     * 
     * @return the list of OBRINIX variables to be initialized
     */
    public List<Property> getObrinixVariablesProperties(ProcessInstance obrinixProcessInstance)
    {
        org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess();
        List<Property> result = new ArrayList<Property>();
        Set<PropertyProcess> properties = obrinixProcess.getPropertyProcesses();
        for (PropertyProcess property : properties)
        {
            // Only codes starting with "Var[" count; all other process properties are ignored.
            if (property.getProperty().getCode().startsWith(PROPERTY_VARIABLE_PREFIX))
            {
                result.add(property.getProperty());
            }
        }

        return result;
    }

    /**
     * Find the task instance with the given name in the given JBPM instance process.
     * 
     * @param jbpmProcessInstance JBPM instance process.
     * @param taskName task name to seach
     * @return the task instance with the given name in the given JBPM instance process.
     */
    public TaskInstance findTaskInstanceWithName(org.jbpm.graph.exe.ProcessInstance jbpmProcessInstance,
            String taskName)
    {
        Collection<TaskInstance> taskInstances = jbpmProcessInstance.getTaskMgmtInstance()
                .getTaskInstances();
        for (Iterator iterator = taskInstances.iterator(); iterator.hasNext();)
        {
            TaskInstance ti = (TaskInstance) iterator.next();
            // Returns the first task with that name that has not ended. Ended ones are skipped,
            // and null means none is open.
            if (ti.getName().equals(taskName))
            {
                if (!ti.hasEnded())
                {
                    return ti;
                }
            }
        }
        return null;
    }

    /**
     * Return the name of obrinix process instance variable.
     * 
     * @param processInstanceId obrinix ID
     * @return the name of obrinix process instance variable.
     */
    public String getProcessInstanceStatusVariableName(long processInstanceId)
    {
        Session aSession = null;
        try
        {
            aSession = ProcessEngine.getSession();
            ProcessInstance processInstance = AuditDBUtils.getProcessInstanceById(aSession,
                    processInstanceId);
            // Fails with ObrinixWorkflowException when the process has no such property.
            Property processInstanceStatusVariableNameAsProperty = AuditDBUtils.getProcessProperty(
                    aSession, processInstance.getProcess(), "ProcessInstanceStatusVariableName");
            if (processInstanceStatusVariableNameAsProperty == null)
            {
                throw new ObrinixWorkflowException(
                        "Not Found The Process Instance Variable Name For Process ["
                                + processInstance.getProcess().getName() + "]");
            }
            return processInstanceStatusVariableNameAsProperty.getValue();
        }
        finally
        {
            if ((aSession != null) && aSession.isOpen())
            {
                aSession.close();
            }
        }
    }

    /**
     * Return the task instance status variable name.
     * 
     * @param processName
     * @param taskName
     * @return the task instance status variable name.
     */
    public String getTaskInstanceStatusVariableName(String processName, String taskName)
    {
        Session aSession = null;
        try
        {
            aSession = ProcessEngine.getSession();
            org.obrinix.metadb.model.Process obrinixProcess = AuditDBUtils.getLastDefinitionForProcess(
                    aSession, processName);
            // Looks up the step by its full MetaDB name in the latest process version, e.g.
            // "Order.Approve_v_2".
            String taskNameInMetaDB = getStepLocalNamePart(obrinixProcess.getName(),
                    obrinixProcess.getProcessVersion(), taskName);
            Step step = AuditDBUtils.getStepByName(aSession, taskNameInMetaDB);
            Property taskInstanceStatusVariableNameAsProperty = AuditDBUtils.getStepPropertyByName(
                    aSession, step, "TaskInstanceStatusVariableName");
            if (taskInstanceStatusVariableNameAsProperty == null)
            {
                throw new ObrinixWorkflowException(
                        "Not Found The Task Instance Variable Name For Task [" + taskName + "]");
            }
            return taskInstanceStatusVariableNameAsProperty.getValue();
        }
        finally
        {
            if ((aSession != null) && aSession.isOpen())
            {
                aSession.close();
            }
        }
    }

    /**
     * Return the task name by its ID.
     * 
     * @param taskId
     * @return the task name by its ID.
     */
    public String getTaskNameByTaskId(long taskId)
    {
        // The context is closed in the finally block even when the task is missing.
        JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            TaskInstance jbpmTaskInstance = jbpmContext.getTaskInstance(taskId);
            if (jbpmTaskInstance == null)
            {
                throw new ObrinixWorkflowException(" Task Instance Not Found ");
            }
            return jbpmTaskInstance.getTask().getName();
        }
        finally
        {
            jbpmContext.close();
        }
    }

    /**
     * Return the full name of the step passed as parameter (that name is used to retrieve steps in
     * MetaDB).
     * 
     * @param processName
     * @param processVersion
     * @param stepName
     * @return the full name of the step passed as parameter (that name is used to retrieve steps in
     * MetaDB).
     */
    public static String getStepLocalNamePart(String processName, String processVersion,
            String stepName)
    {
        // Example: ("Order", "2", "Approve") gives "Order.Approve_v_2". getShortTaskName reverses
        // this.
        return new StringBuilder(processName).append(".").append(stepName).append(
                VERSION_LABEL).append(processVersion).toString();
    }

    /**
     * Return the short name of the task (without the version and the name of the process).
     * 
     * @param completeName
     * @return the short name of the task (without the version and the name of the process).
     */
    public static String getShortTaskName(String completeName)
    {
        // Takes the text after the first '.' and before the last "_v". "Order.Approve_v_2" gives
        // "Approve". With no '.', begin is 0; with no "_v", substring throws.
        int begin = completeName.indexOf(".") + 1;
        int end = completeName.lastIndexOf("_v");

        return completeName.substring(begin, end);
    }

    /**
     * Convert the JBPM correlation id to the appropriate obrinix correlation id..
     * 
     * @param jBPMProcessInstance JBPM process instance
     * @return correlation ID of the obrinix process instance related to the jBPM instance
     * <code>jBPMProcessInstance</code>
     */
    public static String createObrinixCorrelationId(
            org.jbpm.graph.exe.ProcessInstance jBPMProcessInstance)
    {
        if (jBPMProcessInstance == null)
        {
            return null;
        }
        // "JBPM:" followed by the jBPM instance id, e.g. "JBPM:42".
        return new StringBuilder(JBPM_PREFIX)
                .append(jBPMProcessInstance.getId()).toString();
    }

    /**
     * Return the last version of the given process.
     * 
     * @param aSession
     * @param processName
     * @return last version of the given process.
     */
    public static org.obrinix.metadb.model.Process getLastDefinitionForProcess(Session aSession,
            String processName)
    {
        // The current version is resolved first, then used to load that exact process definition.
        String lastVersion = AuditDBUtils.getCurrentProcessVersion(processName, aSession);
        return AuditDBUtils.getProcessByNameAndVersion(
                aSession, processName, lastVersion);
    }


    /**
     * Return the obrinix process instance related the JBPM process instance passed as parameter.
     * 
     * @param jBPMProcessInstance
     * @param aSession
     * @return obrinix process instance corresponding to the JBPM process instance.
     */
    public static ProcessInstance getObrinixProcessInstanceFromJBPMProcessInstance(
            org.jbpm.graph.exe.ProcessInstance jBPMProcessInstance, Session aSession)
    {
        String correlationID = createObrinixCorrelationId(jBPMProcessInstance);
        return AuditDBUtils.getProcessInstanceByIdCorrelation(
                aSession, correlationID);
    }


    /**
     * create the corresponing obrinix process instance.
     * 
     * @param process
     * @param correlationID
     * @param parentProcessInstance
     * @param aSession
     * @return obrinix instance related the JBPM process.
     */
    public static ProcessInstance createProcessInstance(
            org.obrinix.metadb.model.Process process, String correlationID,
            ProcessInstance parentProcessInstance, Session aSession)
    {
        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setProcess(process);
        Date now = new Date();
        processInstance.setStartdate(now);
        // Start and end dates both begin as the creation time, with state 0.
        processInstance.setEnddate(now);
        processInstance.setIdCorrelation(correlationID);
        processInstance.setState(0);
        processInstance.setParentProcessInstance(parentProcessInstance);

        // Execution state 0 comes from the cached table. It is null if no row with id 0 was
        // loaded.
        processInstance.setProcessExecutionState(getProcessExecutionState(0));

        // Saves, then reloads by the generated id, so the returned object is the one held by
        // aSession.
        Long idProcessSaved = (Long) aSession.save(processInstance);
        processInstance = (ProcessInstance) aSession.get(ProcessInstance.class, idProcessSaved);

        return processInstance;
    }

    /**
     * Create a hibernate session and return it.
     * 
     * @return hibernate session
     */
    public static Session getSession()
    {
        return HibernateUtil.getSessionFactory().openSession();
    }

    /**
     * Return the Process execution related to the given id
     * 
     * @param processExecutionStateID
     * @return process execution
     */
    public static ProcessExecutionState getProcessExecutionState(long processExecutionStateID)
    {
        // Loads on first use, and again after a failed load. Later calls read the map, which is
        // published only once filled, without locking.
        if (processExecutionStates == null)
        {
            loadProcessExecutionStates();
        }
        Map<Long, ProcessExecutionState> states = processExecutionStates;
        return (states == null) ? null : states.get(processExecutionStateID);
    }


    private static synchronized void loadProcessExecutionStates()
    {
        Session aSession = null;
        try
        {
            // The map is assigned only after the query has filled it, so a failed load leaves the
            // cache unset and the next lookup, which returns null now, tries again.
            Map<Long, ProcessExecutionState> states = new HashMap<Long, ProcessExecutionState>();

            aSession = HibernateUtil.getSessionFactory().openSession();
            List<ProcessExecutionState> ProcessExecutionStateList = aSession
                    .createQuery(" from org.obrinix.metadb.model.ProcessExecutionState").list();
            for (ProcessExecutionState pes : ProcessExecutionStateList)
            {
                states.put(pes.getIdProcessExecutionState(), pes);
            }
            processExecutionStates = states;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (aSession != null)
            {
                aSession.close();
            }
        }
    }

    /**
     * This method is used to signal a JBPM token with tokenid.
     * 
     * @param tokenid token ID to signal
     * @param vars variables (if needed)
     */
    public static synchronized void signalToken(
            long tokenid,
            Variable[] vars)
    {
        JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Token token = jbpmContext.getToken(tokenid);

            org.jbpm.graph.exe.ProcessInstance pi = token.getProcessInstance();
            // context instance allows us to manipulate the variables
            for (int i = 0; (vars != null) && (i < vars.length); i++)
            {
                pi.getContextInstance().setVariable(vars[i].getName(), vars[i].getValue(),
                        token);
            }
            token.signal();
            jbpmContext.save(pi);
        }
        catch (Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error Signalling Token  [" + tokenid + "]", t);
            throw new ObrinixWorkflowException("Error Signalling Token  [" + tokenid + "]", t);
        }
        finally
        {
            jbpmContext.close();
        }
    }

    /**
     * Save Exception in the root token and end the process.
     * 
     * @param tokenid
     * @param exception
     */
    public static synchronized void endWithException(
            long tokenid,
            Exception exception)
    {
        JbpmContext jbpmContext = jbpmConfiguration.createJbpmContext();
        try
        {
            Token token = jbpmContext.getToken(tokenid);

            org.jbpm.graph.exe.ProcessInstance pi = token.getProcessInstance();

            // A null exception leaves the process untouched; it is neither logged nor ended.
            if (exception != null)
            {
                FaultLog faultLog = new FaultLog();
                faultLog.setToken(token);
                faultLog.setAction(null);
                faultLog.setException(exception);
                faultLog.setProcessId(pi.getId());
                faultLog.setProcessName(pi.getProcessDefinition().getName());
                faultLog.setNodeName(token.getNode().getName());

                // The fault is recorded on the root token, not on the token that failed, and then
                // the whole instance is ended.
                pi.getRootToken().addLog(faultLog);
                pi.end();
                jbpmContext.save(pi);
            }
        }
        catch (Throwable t)
        {
            jbpmContext.setRollbackOnly();
            log.error("Error Ending With Exception Token  [" + tokenid + "]", t);
            throw new ObrinixWorkflowException("Error Ending With Exception Token  [" + tokenid + "]", t);
        }
        finally
        {
            jbpmContext.close();
        }
    }

}
