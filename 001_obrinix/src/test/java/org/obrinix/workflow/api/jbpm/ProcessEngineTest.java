package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;

import java.util.List;

import org.hibernate.Session;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.junit.Test;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.workflow.api.Variable;

public class ProcessEngineTest
{
    @Test
    public void runsAProcessToItsEndAndAuditsIt()
    {
        ProcessEngine engine = new ProcessEngine();
        try
        {
            MetaDBFixture.deploy(engine, MetaDBFixture.sequence("EndToEnd", "work"), "Var[amount]",
                    "java.lang.String");
            long id = engine.getControlAPI().startByProcessName("EndToEnd",
                    new Variable[] { MetaDBFixture.variable("customer", "ACME") });
            engine.getControlAPI().executeTask(id, "work", null);

            JbpmContext jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
            try
            {
                assertTrue(jbpmContext.loadProcessInstance(engine.getJbpmProcessInstanceId(id))
                        .hasEnded());
            }
            finally
            {
                jbpmContext.close();
            }
            Session aSession = ProcessEngine.getSession();
            try
            {
                ProcessInstance pi = AuditDBUtils.getProcessInstanceById(aSession, id);
                assertEquals(Integer.valueOf(1), pi.getState());
                assertNotNull(pi.getEnddate());
                List<TransitionInstance> transitions = aSession.createQuery(
                        "from TransitionInstance where processInstance = :pi").setEntity("pi", pi)
                        .list();
                assertEquals(2, transitions.size());
                for (TransitionInstance transition : transitions)
                {
                    assertEquals(22, transition.getTransitionState().getIdState());
                }
            }
            finally
            {
                aSession.close();
            }
        }
        finally
        {
            engine.stop();
        }
    }

    @Test
    public void signalTokenMovesAWaitingTokenOnWithItsVariables()
    {
        ProcessEngine engine = new ProcessEngine(false);
        MetaDBFixture.deploy(engine, "<process-definition name='Signalling'>"
                + "<start-state name='start'><transition to='wait'/></start-state>"
                + "<state name='wait'><transition to='end'/></state>"
                + "<end-state name='end'/></process-definition>");
        long id = engine.getControlAPI().startByProcessName("Signalling");
        long tokenId = jbpm(engine, id, pi -> pi.getRootToken().getId());
        ProcessEngine.signalToken(tokenId,
                new Variable[] { MetaDBFixture.variable("answer", "yes") });
        assertTrue(jbpm(engine, id, pi -> pi.hasEnded()));
        assertEquals("yes", engine.getControlAPI().getGlobalVariable(id, "answer").getValue());
    }

    @Test
    public void stopStopsTheJobExecutorThatTheEngineStarted()
    {
        ProcessEngine engine = new ProcessEngine();
        assertTrue(JbpmConfiguration.getInstance().getJobExecutor().isStarted());
        engine.stop();
        assertFalse(JbpmConfiguration.getInstance().getJobExecutor().isStarted());
    }
}
