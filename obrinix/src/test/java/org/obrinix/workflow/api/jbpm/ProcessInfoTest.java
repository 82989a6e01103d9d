/*
 * Checks ProcessInfo's queries over MetaDB: the execution state of a step within an instance, the
 * StepInfo of a step by its full name, and the SubProcessInfo that a step's SubProcess property
 * points to. Each query runs in a fresh session from the fixture.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.deploy;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.metaDB;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.sequence;

import org.hibernate.Transaction;
import org.junit.Test;
import org.obrinix.graph.parser.StepInfo;
import org.obrinix.graph.parser.SubProcessInfo;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.Process;
import org.obrinix.workflow.api.IControlAPI;

public class ProcessInfoTest
{
    private static final ProcessEngine engine = new ProcessEngine(false);
    private static final IControlAPI api = engine.getControlAPI();

    private static int state(String step, long processInstanceId)
    {
        // Builds names such as Info.a_v_1, so it only fits the Info process at version 1.
        return metaDB(s -> new ProcessInfo(s).getExecutionStateInstanceService(
                "Info." + step + "_v_1", processInstanceId));
    }

    @Test
    public void executionStatesOfSteps()
    {
        Process process = deploy(engine, sequence("Info", "a", "b"));
        // Creates a MetaDB instance directly, with no jBPM run behind it, so its start step
        // reports -1.
        long notStarted = metaDB(s -> {
            Transaction tx = s.beginTransaction();
            long created = ProcessEngine.createProcessInstance(process, "JBPM:none", null, s)
                    .getIdProcessInstance();
            tx.commit();
            return created;
        });
        assertEquals(-1, state("start", notStarted));

        // After starting, start is -2 and a is -3; once a is executed, a becomes -2 and b -3.
        long id = api.startByProcessName("Info");
        assertEquals(-2, state("start", id));
        assertEquals(-3, state("a", id));
        api.executeTask(id, "a", null);
        assertEquals(-2, state("a", id));
        assertEquals(-3, state("b", id));
        // Ending the root token with an exception while it waits at b turns b's state to -5.
        ProcessEngine.endWithException(jbpm(engine, id, pi -> pi.getRootToken().getId()),
                new IllegalStateException("broken"));
        assertEquals(-5, state("b", id));
    }

    @Test
    public void stepInfoDescribesAStepByName()
    {
        deploy(engine, sequence("Described", "a"));
        StepInfo start = metaDB(s -> new ProcessInfo(s).getStepInfo("Described.start_v_1"));
        assertEquals("Described.start_v_1", start.getName());
        assertTrue(start.isStart());
        StepInfo a = metaDB(s -> new ProcessInfo(s).getStepInfo("Described.a_v_1"));
        assertFalse(a.isStart());
        // The StepInfo id is the MetaDB step id as a string.
        assertEquals(metaDB(s -> AuditDBUtils.getStepByName(s, "Described.a_v_1").getIdStep())
                .toString(), a.getId());
        // An unknown step name gives null rather than throwing.
        assertNull(metaDB(s -> new ProcessInfo(s).getStepInfo("Described.none_v_1")));
    }

    @Test
    public void subProcessInfoGivesTheLatestVersionOfTheNamedProcess()
    {
        deploy(engine, sequence("Called", "work"));
        // The second deployment of Called becomes version 2, and the lookup must return it rather
        // than version 1.
        Process latest = deploy(engine, sequence("Called", "work"));
        // The pair "call/SubProcess" and "Called" puts a SubProcess property naming Called on the
        // call step of Calling.
        deploy(engine, sequence("Calling", "call"), "call/SubProcess", "Called");
        SubProcessInfo info = metaDB(s -> new ProcessInfo(s).getSubProcessInfo("Calling.call_v_1"));
        assertEquals(latest.getIdProcess(), info.getIdProcess());
        assertEquals("Called", info.getProcessName());
    }
}
