/*
 * Drives processes through the shared engine's control API and then reads MetaDB back through
 * MetaDBFixture helpers, checking the audit rows the monitoring plug-in writes. It covers
 * transitions opening and closing, variable rows and their journal, the end and fault states of an
 * instance, and sub-process parenting. One static ProcessEngine and its IControlAPI serve every
 * test. Each test that deploys uses its own process name, so the rows it reads are its own.
 */
package org.obrinix.monitoring.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.deploy;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.ended;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.instance;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.metaDB;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.sequence;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.transitions;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.variable;

import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.junit.Test;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;
import org.obrinix.workflow.api.IControlAPI;
import org.obrinix.workflow.api.Variable;
import org.obrinix.workflow.api.jbpm.ProcessEngine;

/**
 * The audit rows that jBPM's process logs leave in MetaDB, through the plug-in.
 */
public class MonitorServiceJBPMTest
{
    /**
     * The false argument is passed straight to ProcessEngine's constructor; the engine and api are
     * static, so every test shares them and the MetaDB they write to.
     */
    private static final ProcessEngine engine = new ProcessEngine(false);
    private static final IControlAPI api = engine.getControlAPI();

    /**
     * Callers pass qualified step names without the suffix; the helper adds _v_1 to both ends
     * before comparing, and checks the transition's state id as given (21 for an open transition
     * in these tests, 22 for a closed one, 23 for one closed by a fault).
     */
    private static void assertTransition(TransitionInstance t, String source, String target,
            int state)
    {
        assertEquals(source + "_v_1", t.getStepByIdStepSource().getName());
        assertEquals(target + "_v_1", t.getStepByIdStepTarget().getName());
        assertEquals(state, t.getTransitionState().getIdState());
    }

    @Test
    public void aMoveOpensATransitionAtItsTargetAndClosesThoseIntoItsSource()
    {
        deploy(engine, sequence("Moving", "a", "b"));
        long id = api.startByProcessName("Moving");
        List<TransitionInstance> opened = transitions(id);
        assertEquals(1, opened.size());
        TransitionInstance first = opened.get(0);
        // Starting the instance moves the token from start to a at once, so exactly one transition
        // exists and it is still open with no end time.
        assertTransition(first, "Moving.start", "Moving.a", 21);
        assertNull(first.getTransitionEnd());
        // Builds the expected message id from jBPM's own ids: with root token 7, start node 3 and
        // node a 4, this gives JBPM:TOK:7:START_NODE:3:DEST_NODE:4:, and the transition's start
        // time in milliseconds is appended after it.
        String messageId = jbpm(engine, id, pi -> {
            ProcessDefinition pd = pi.getProcessDefinition();
            return "JBPM:TOK:" + pi.getRootToken().getId() + ":START_NODE:"
                    + pd.getNode("start").getId() + ":DEST_NODE:" + pd.getNode("a").getId() + ":";
        });
        assertEquals(messageId + first.getTransitionStart().getTime(), first.getIdMessage());

        // Finishing task a closes the transition into a and opens a new one from a to b, so the
        // list grows to two with the first now closed.
        api.executeTask(id, "a", null);
        List<TransitionInstance> moved = transitions(id);
        assertEquals(2, moved.size());
        TransitionInstance closed = moved.get(0);
        assertTransition(closed, "Moving.start", "Moving.a", 22);
        assertNotNull(closed.getTransitionEnd());
        // The stored execution time must equal end minus start in milliseconds; with a start of
        // 1000 and an end of 1250 it is 250.
        assertEquals(closed.getTransitionEnd().getTime() - closed.getTransitionStart().getTime(),
                closed.getTransitionExecutionTime().longValue());
        assertTransition(moved.get(1), "Moving.a", "Moving.b", 21);
    }

    @Test
    public void aLoopClosesEachTransitionOnceWhenTheTokenLeavesItsTarget() throws Exception
    {
        deploy(engine, "<process-definition name='Looping'>"
                + "<start-state name='start'><transition to='a'/></start-state>"
                + "<task-node name='a'><task name='a'/><transition to='a'/></task-node>"
                + "</process-definition>");
        long id = api.startByProcessName("Looping");
        api.executeTask(id, "a", null);
        assertTransition(transitions(id).get(1), "Looping.a", "Looping.a", 21);
        // The pauses put each transition in a later millisecond, so the equality check below can
        // only pass if each closed transition's end is the very start of the next one.
        Thread.sleep(10);
        api.executeTask(id, "a", null);
        Thread.sleep(10);
        // Aborting while the token sits in a closes the last a-to-a transition, which is why index
        // 2 is expected in state 22.
        api.abort(id);
        List<TransitionInstance> loop = transitions(id);
        // With three rows (start to a, a to a, a to a), each of the first two must end exactly
        // when the following one starts.
        for (int i = 0; i < 2; i++)
        {
            assertEquals(loop.get(i + 1).getTransitionStart().getTime(),
                    loop.get(i).getTransitionEnd().getTime());
        }
        assertTransition(loop.get(2), "Looping.a", "Looping.a", 22);
    }

    /**
     * The test has no assertion: it fails only if traceMessage lets the exception from getSession
     * escape.
     */
    @Test
    public void anUnreachableAuditDatabaseIsLoggedAndNotThrown()
    {
        ProcessInstanceEndLog endLog = new ProcessInstanceEndLog();
        endLog.setToken(new Token());
        // The anonymous subclass replaces getSession so every attempt to reach MetaDB throws a
        // HibernateException.
        new MonitorServiceJBPM()
        {
            protected Session getSession()
            {
                throw new HibernateException("unreachable");
            }
        }.traceMessage(new JBPMMessage(endLog));
    }

    @Test
    public void variablesAreTracedOncePerNameWithAJournalEntryForEachNewValue()
    {
        deploy(engine, sequence("Tracing", "a", "b"));
        // x goes 1 at start, 2 at task a, then 2 again at task b; one VariableInstance row holds
        // the latest value, while the journal keeps "1" and "2" only, so re-setting an equal value
        // adds no entry.
        long id = api.startByProcessName("Tracing", new Variable[] { variable("x", "1") });
        api.executeTask(id, "a", new Variable[] { variable("x", "2") });
        api.executeTask(id, "b", new Variable[] { variable("x", "2") });

        List<?> rows = metaDB(s -> s.createQuery("from VariableInstance v"
                + " where v.processInstance.idProcessInstance = :id and v.name = 'x'")
                .setLong("id", id).list());
        assertEquals(1, rows.size());
        assertEquals("2", ((VariableInstance) rows.get(0)).getValue());
        List<?> journal = metaDB(s -> s.createQuery("select j.log from LogJournal j"
                + " where j.transitionInstance.processInstance.idProcessInstance = :id"
                + " and j.name = 'x' order by j.idLogJournal").setLong("id", id).list());
        assertEquals(List.of("1", "2"), journal);
    }

    @Test
    public void theEndClosesTheInstanceAndTheTransitionsIntoTheEndStep()
    {
        deploy(engine, sequence("Ending", "a"));
        long id = api.startByProcessName("Ending");
        api.executeTask(id, "a", null);
        ProcessInstance pi = instance(id);
        // After the last task the instance reaches its end step, and MetaDB marks it with state 1
        // and an execution time of end minus start.
        assertEquals(Integer.valueOf(1), pi.getState());
        assertEquals(pi.getEnddate().getTime() - pi.getStartdate().getTime(),
                pi.getExecutionTime().longValue());
        // Index 1 is the transition from a into the end step; it is already closed because nothing
        // runs after the end.
        TransitionInstance last = transitions(id).get(1);
        assertTransition(last, "Ending.a", "Ending.end", 22);
        assertNotNull(last.getTransitionEnd());
    }

    @Test
    public void aFaultClosesTheOpenTransitionsIntoItsNodeAndEndsTheInstanceAsFaulted()
    {
        deploy(engine, sequence("Faulting", "a"));
        long id = api.startByProcessName("Faulting");
        long tokenId = jbpm(engine, id, pi -> pi.getRootToken().getId());
        // Ending the root token with an exception ends the jBPM instance, puts the MetaDB instance
        // in state 2 and closes the transition still open into a with state 23.
        ProcessEngine.endWithException(tokenId, new IllegalStateException("broken"));

        assertTrue(ended(engine, id));
        assertEquals(Integer.valueOf(2), instance(id).getState());
        TransitionInstance faulted = transitions(id).get(0);
        assertTransition(faulted, "Faulting.start", "Faulting.a", 23);
        assertNotNull(faulted.getTransitionEnd());
    }

    @Test
    public void aSubProcessIsAuditedAsAChildOfTheCallingTransition()
    {
        deploy(engine, sequence("Child", "work"));
        deploy(engine, "<process-definition name='Parent'>"
                + "<start-state name='start'><transition to='call'/></start-state>"
                + "<process-state name='call'><sub-process name='Child'/>"
                + "<transition to='end'/></process-state>"
                + "<end-state name='end'/></process-definition>");
        long id = api.startByProcessName("Parent");

        // The child is found through its parent link; join fetch loads its process inside the
        // session so getName works after metaDB returns.
        ProcessInstance child = metaDB(s -> (ProcessInstance) s.createQuery(
                "from ProcessInstance pi join fetch pi.process"
                        + " where pi.parentProcessInstance.idProcessInstance = :id")
                .setLong("id", id).uniqueResult());
        assertEquals("Child", child.getProcess().getName());
        TransitionInstance call = transitions(id).get(0);
        // The parent's transition into call stays open while the child runs, and it records the
        // child's MetaDB id as a string in idExtProcessInstance.
        assertTransition(call, "Parent.start", "Parent.call", 21);
        assertEquals(child.getIdProcessInstance().toString(), call.getIdExtProcessInstance());
        assertTransition(transitions(child.getIdProcessInstance()).get(0), "Child.start",
                "Child.work", 21);
    }
}
