/*
 * Deploys a three-node order process to jBPM, records the process and its steps in the meta
 * database, then starts one instance, completes its only task and prints what was audited. main
 * fixes the order of these calls. Deploy must come first, because starting by name looks up the
 * latest definition in both jBPM and the meta database. The Obrinix id returned by the start is
 * the only key passed on to executeTask and print.
 */
package org.obrinix.example;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyProcess;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;
import org.obrinix.workflow.api.Variable;
import org.obrinix.workflow.api.jbpm.ProcessEngine;

/**
 * Deploys a small process, runs it through the engine and prints what the audit database holds.
 */
public class Example
{
    /**
     * The process name must equal the "Order" used in deploy and at the start, and the task name
     * "approve" is the name executeTask looks up at runtime.
     */
    private static final String JPDL = "<process-definition name='Order'>"
            + "<start-state name='start'><transition to='approve'/></start-state>"
            + "<task-node name='approve'><task name='approve'/><transition to='end'/></task-node>"
            + "<end-state name='end'/></process-definition>";

    public static void main(String[] args)
    {
        ProcessEngine engine = new ProcessEngine();
        try
        {
            deploy(engine);
            // The customer variable is handed to the new jBPM instance before its root token is
            // signalled, so it already exists when the token reaches the approve task.
            long id = engine.getControlAPI().startByProcessName("Order",
                    new Variable[] { variable("customer", "ACME") });
            // The approved variable is written to the process instance before the task is ended,
            // so it is stored with the instance and shows up among the printed variables.
            engine.getControlAPI().executeTask(id, "approve",
                    new Variable[] { variable("approved", "yes") });
            print(id);
        }
        finally
        {
            // Runs on every exit path, including when deploy, start or execution throws.
            engine.stop();
        }
    }

    /**
     * The caller's part: the jPDL goes to jBPM, the process and its steps to MetaDB.
     */
    private static void deploy(ProcessEngine engine)
    {
        JbpmContext jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
        Session aSession = ProcessEngine.getSession();
        try
        {
            ProcessDefinition definition = ProcessDefinition.parseXmlString(JPDL);
            jbpmContext.deployProcessDefinition(definition);
            // Read after deployProcessDefinition, so it is the version jBPM assigned; the same
            // string feeds the namespace and every step name below.
            String version = String.valueOf(definition.getVersion());
            Transaction tx = aSession.beginTransaction();
            Process process = new Process();
            process.setName("Order");
            process.setProcessVersion(version);
            process.setNamespace(engine.getNameSpaceForProcess("Order", version));
            aSession.save(process);
            // The definition holds three nodes, so three Step rows are saved; only the node that
            // is the same object as the start state gets isStart true.
            for (Object node : definition.getNodes())
            {
                Step step = new Step();
                step.setProcess(process);
                step.setName(ProcessEngine.getStepLocalNamePart("Order", version,
                        ((Node) node).getName()));
                step.setIsStart(node == definition.getStartState());
                aSession.save(step);
            }
            Property dueDate = new Property();
            dueDate.setCode("Var[dueDate]");
            dueDate.setValue("java.util.Date(31/12/2026)");
            aSession.save(dueDate);
            PropertyProcess propertyProcess = new PropertyProcess();
            propertyProcess.setProcess(process);
            propertyProcess.setProperty(dueDate);
            aSession.save(propertyProcess);
            // Commits only the meta-db rows; the jBPM deployment is committed separately when the
            // context is closed in the finally block.
            tx.commit();
        }
        finally
        {
            aSession.close();
            jbpmContext.close();
        }
    }

    private static void print(long id)
    {
        Session aSession = ProcessEngine.getSession();
        try
        {
            ProcessInstance pi = (ProcessInstance) aSession.get(ProcessInstance.class, id);
            System.out.println("instance " + id + " " + pi.getIdCorrelation() + " state "
                    + pi.getState() + " ended " + pi.getEnddate());
            for (Object o : aSession.createQuery(
                    "from TransitionInstance where processInstance = :pi order by idTransitionInstance")
                    .setEntity("pi", pi).list())
            {
                TransitionInstance ti = (TransitionInstance) o;
                System.out.println("transition " + ti.getStepByIdStepSource().getName() + " -> "
                        + ti.getStepByIdStepTarget().getName() + " state "
                        + ti.getTransitionState().getIdState());
            }
            // Lists the process-level variables recorded for this instance, such as customer and
            // approved.
            for (Object o : aSession.createQuery("from VariableInstance where processInstance = :pi")
                    .setEntity("pi", pi).list())
            {
                VariableInstance vi = (VariableInstance) o;
                System.out.println("variable " + vi.getName() + " = " + vi.getValue());
            }
        }
        finally
        {
            aSession.close();
        }
    }

    /**
     * Wraps a name and value in the engine's Variable type; the value is kept as an Object so any
     * type can be passed.
     */
    private static Variable variable(String name, Object value)
    {
        Variable variable = new Variable();
        variable.setName(name);
        variable.setValue(value);
        return variable;
    }
}
