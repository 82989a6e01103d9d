package org.obrinix.workflow.api.jbpm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.obrinix.metadb.model.Process;
import org.obrinix.metadb.model.Property;
import org.obrinix.metadb.model.PropertyProcess;
import org.obrinix.metadb.model.PropertyStep;
import org.obrinix.metadb.model.Step;
import org.obrinix.workflow.api.Variable;

/**
 * Deploys a test process as a caller of the engine does: its jPDL to jBPM, its rows to MetaDB.
 */
public class MetaDBFixture
{
    /**
     * start, a task node "work" with one task "work", end.
     */
    public static String simple(String name)
    {
        return "<process-definition name='" + name + "'>"
                + "<start-state name='start'><transition to='work'/></start-state>"
                + "<task-node name='work'><task name='work'/><transition to='end'/></task-node>"
                + "<end-state name='end'/></process-definition>";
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
            ProcessDefinition definition = ProcessDefinition.parseXmlString(jpdl);
            jbpmContext.deployProcessDefinition(definition);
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
                step.setName(ProcessEngine.getStepLocalNamePart(name, version, node.getName()));
                step.setIsStart(node == definition.getStartState());
                aSession.save(step);
                steps.put(node.getName(), step);
            }
            for (int i = 0; i < properties.length; i += 2)
            {
                Property property = new Property();
                String[] code = properties[i].split("/", 2);
                property.setCode(code[code.length - 1]);
                property.setValue(properties[i + 1]);
                aSession.save(property);
                if (code.length == 2)
                {
                    PropertyStep propertyStep = new PropertyStep();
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
            tx.commit();
            return process;
        }
        finally
        {
            aSession.close();
            jbpmContext.close();
        }
    }

    public static Variable variable(String name, Object value)
    {
        Variable variable = new Variable();
        variable.setName(name);
        variable.setValue(value);
        return variable;
    }
}
