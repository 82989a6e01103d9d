/*
 * Static helpers that set up and inspect processes for the engine tests. deploy parses jPDL,
 * deploys it to jBPM, then writes in one Hibernate transaction the MetaDB process, one step per
 * node, and any properties; sequence builds linear jPDL to feed it. jbpm and metaDB open their own
 * jBPM context or Hibernate session on each call and close it before returning. The other readers
 * (ended, instance, task, transitions) are built on those two.
 */
package org.obrinix.workflow.api.jbpm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyProcess;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.workflow.api.Variable;

/**
 * Deploys a test process as a caller of the engine does: its jPDL to jBPM, its rows to MetaDB.
 */
public class MetaDBFixture
{
    /**
     * start, then one task node per task, each with one task of its name, then end.
     */
    public static String sequence(String name, String... tasks)
    {
        // Needs at least one task, since tasks[0] is read before the loop; with none it throws.
        StringBuilder jpdl = new StringBuilder("<process-definition name='" + name + "'>"
                + "<start-state name='start'><transition to='" + tasks[0] + "'/></start-state>");
        for (int i = 0; i < tasks.length; i++)
        {
            // Each node links to the next task, and the last to end: sequence("S", "x", "y") gives
            // start to x, x to y, y to end.
            String next = (i + 1 < tasks.length) ? tasks[i + 1] : "end";
            jpdl.append("<task-node name='" + tasks[i] + "'><task name='" + tasks[i]
                    + "'/><transition to='" + next + "'/></task-node>");
        }
        return jpdl.append("<end-state name='end'/></process-definition>").toString();
    }

    /**
     * Runs the query on the jBPM instance of the MetaDB process instance.
     */
    public static <T> T jbpm(ProcessEngine engine, long processInstanceId,
            Function<org.jbpm.graph.exe.ProcessInstance, T> query)
    {
        JbpmContext jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
        try
        {
            // The engine maps the MetaDB instance id to the jBPM one, and the query runs while the
            // context is still open.
            return query.apply(jbpmContext.loadProcessInstance(engine
                    .getJbpmProcessInstanceId(processInstanceId)));
        }
        finally
        {
            jbpmContext.close();
        }
    }

    public static boolean ended(ProcessEngine engine, long processInstanceId)
    {
        return jbpm(engine, processInstanceId, pi -> pi.hasEnded());
    }

    public static <T> T metaDB(Function<Session, T> query)
    {
        // The session comes from the engine and is closed after the query, even if the query
        // throws.
        Session aSession = ProcessEngine.getSession();
        try
        {
            return query.apply(aSession);
        }
        finally
        {
            aSession.close();
        }
    }

    public static ProcessInstance instance(long processInstanceId)
    {
        return metaDB(s -> AuditDBUtils.getProcessInstanceById(s, processInstanceId));
    }

    /**
     * The last task instance of that name, open or not.
     */
    public static TaskInstance task(ProcessEngine engine, long processInstanceId, String name)
    {
        return jbpm(engine, processInstanceId, pi -> {
            // Keeps the matching instance with the highest id. For example, if t1 was created with
            // id 5 and a forced move back made id 9, id 9 is returned. With no match it returns
            // null.
            TaskInstance found = null;
            for (Object ti : pi.getTaskMgmtInstance().getTaskInstances())
            {
                if (((TaskInstance) ti).getName().equals(name)
                        && (found == null || ((TaskInstance) ti).getId() > found.getId()))
                {
                    found = (TaskInstance) ti;
                }
            }
            return found;
        });
    }

    /**
     * Deploys the process. Properties come in pairs of code and value; a code "node/code" is a
     * property of that node's step, any other a property of the process.
     */
    public static Process deploy(ProcessEngine engine, String jpdl, String... properties)
    {
        JbpmContext jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
        Session aSession = ProcessEngine.getSession();
        try
        {
            // The version is read only after deployment, so it is the one jBPM assigned; a new
            // name gets 1, which tests see in step names such as Info.a_v_1.
            ProcessDefinition definition = ProcessDefinition.parseXmlString(jpdl);
            jbpmContext.deployProcessDefinition(definition);
            // This transaction covers only the MetaDB rows; the jBPM deployment goes through the
            // separate context.
            Transaction tx = aSession.beginTransaction();
            String name = definition.getName();
            String version = String.valueOf(definition.getVersion());
            Process process = new Process();
            process.setName(name);
            process.setProcessVersion(version);
            process.setNamespace(engine.getNameSpaceForProcess(name, version));
            aSession.save(process);
            Map<String, Step> steps = new HashMap<String, Step>();
            for (Node node : (List<Node>) definition.getNodes())
            {
                Step step = new Step();
                step.setProcess(process);
                // The engine builds the step name from process name, version and node name, so it
                // matches what the engine looks up at run time.
                step.setName(ProcessEngine.getStepLocalNamePart(name, version, node.getName()));
                // Only the definition's start state is marked as the start step.
                step.setIsStart(node == definition.getStartState());
                aSession.save(step);
                steps.put(node.getName(), step);
            }
            // Reads properties in code/value pairs; an odd count makes properties[i + 1] go out of
            // bounds.
            for (int i = 0; i < properties.length; i += 2)
            {
                Property property = new Property();
                // Splits at the first slash only. "call/SubProcess" gives node call and code
                // SubProcess, while "Var[amount]" has no slash and becomes a process property.
                String[] code = properties[i].split("/", 2);
                property.setCode(code[code.length - 1]);
                property.setValue(properties[i + 1]);
                aSession.save(property);
                if (code.length == 2)
                {
                    PropertyStep propertyStep = new PropertyStep();
                    // A node name that is not in the definition gives a null step here.
                    propertyStep.setStep(steps.get(code[0]));
                    propertyStep.setProperty(property);
                    aSession.save(propertyStep);
                }
                else
                {
                    PropertyProcess propertyProcess = new PropertyProcess();
                    propertyProcess.setProcess(process);
                    propertyProcess.setProperty(property);
                    aSession.save(propertyProcess);
                }
            }
            // Commits only if every save succeeded; on an exception nothing is committed and both
            // resources are still closed below.
            tx.commit();
            return process;
        }
        finally
        {
            aSession.close();
            jbpmContext.close();
        }
    }

    /**
     * The transitions of a MetaDB process instance in the order they were opened, with their
     * steps and state.
     */
    @SuppressWarnings("unchecked")
    public static List<TransitionInstance> transitions(long processInstanceId)
    {
        // Join fetches load the source step, target step and state before the session closes, so
        // callers can read them afterwards. Ordering by id gives the order the transitions were
        // opened.
        return metaDB(s -> s.createQuery("from TransitionInstance t"
                + " join fetch t.stepByIdStepSource join fetch t.stepByIdStepTarget"
                + " join fetch t.transitionState where t.processInstance.idProcessInstance = :id"
                + " order by t.idTransitionInstance").setLong("id", processInstanceId).list());
    }

    public static Variable variable(String name, Object value)
    {
        Variable variable = new Variable();
        variable.setName(name);
        variable.setValue(value);
        return variable;
    }
}
