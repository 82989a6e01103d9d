/*
 * Tests ProcessEngine itself: running an audited process to its end, signalling a waiting token
 * with variables, and stopping the job executor. Each test builds its own engine. The third test
 * shows that the no-argument constructor starts jBPM's job executor, which is why the first test
 * stops its engine in finally.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.deploy;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.ended;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.instance;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.sequence;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.transitions;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.variable;

import java.util.List;

import org.jbpm.JbpmConfiguration;
import org.junit.Test;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Variable;

public class ProcessEngineTest
{
    @Test
    public void runsAProcessToItsEndAndAuditsIt()
    {
        ProcessEngine engine = new ProcessEngine();
        try
        {
            // One task node, plus the process property Var[amount] with value java.lang.String.
            deploy(engine, sequence("EndToEnd", "work"), "Var[amount]", "java.lang.String");
            long id = engine.getControlAPI().startByProcessName("EndToEnd",
                    new Variable[] { variable("customer", "ACME") });
            // Finishing the only task carries the token on to end.
            engine.getControlAPI().executeTask(id, "work", null);

            assertTrue(ended(engine, id));
            ProcessInstance pi = instance(id);
            // The audited instance must show state 1 and an end date once jBPM reports it ended.
            assertEquals(Integer.valueOf(1), pi.getState());
            assertNotNull(pi.getEnddate());
            List<TransitionInstance> transitions = transitions(id);
            // The two transitions are start to work and work to end, and both must be in state 22.
            assertEquals(2, transitions.size());
            for (TransitionInstance transition : transitions)
            {
                assertEquals(22, transition.getTransitionState().getIdState());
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
        deploy(engine, "<process-definition name='Signalling'>"
                + "<start-state name='start'><transition to='wait'/></start-state>"
                + "<state name='wait'><transition to='end'/></state>"
                + "<end-state name='end'/></process-definition>");
        long id = engine.getControlAPI().startByProcessName("Signalling");
        // signalToken takes a jBPM token id, not a MetaDB instance id, so the root token's id is
        // read first.
        long tokenId = jbpm(engine, id, pi -> pi.getRootToken().getId());
        // Moves the token from wait to end and stores answer, which the control API can then read
        // as a global variable.
        ProcessEngine.signalToken(tokenId,
                new Variable[] { variable("answer", "yes") });
        assertTrue(ended(engine, id));
        assertEquals("yes", engine.getControlAPI().getGlobalVariable(id, "answer").getValue());
        try
        {
            // The token has ended, so a second signal must throw.
            ProcessEngine.signalToken(tokenId, null);
            fail("an ended token was signalled");
        }
        catch (ObrinixWorkflowException expected)
        {
        }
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
