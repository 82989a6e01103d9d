/*
 * Exercises each IControlAPI operation against the shared engine: a test deploys a process under
 * its own name, optionally with property name/value pairs, starts it, calls the API, then checks
 * jBPM through jbpm(...) callbacks and MetaDB through instance and metaDB. Task-level calls are
 * tried both by task name and by task-instance id. Variables are read back from the jBPM context
 * to show how they are stored, and through the API to show how they are returned. Automatic is a
 * nested action handler whose static flag the restart test flips between runs.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.deploy;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.ended;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.instance;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.metaDB;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.sequence;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.task;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Comment;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.model.PoolInstance;
import org.obrinix.metadb.model.ProcessInstance;
import org.obrinix.workflow.api.IControlAPI;
import org.obrinix.workflow.api.ObrinixWorkflowException;
import org.obrinix.workflow.api.Variable;

public class ControlAPITest
{
    /**
     * Static and shared by every test, as is the MetaDB behind it.
     */
    private static final ProcessEngine engine = new ProcessEngine(false);
    private static final IControlAPI api = engine.getControlAPI();

    /**
     * Reads straight from the jBPM context instance, bypassing the API's own conversions; it
     * returns null for a name that was never set.
     */
    private static Object jbpmVariable(long id, String name)
    {
        return jbpm(engine, id, pi -> pi.getContextInstance().getVariable(name));
    }

    @Test
    public void startByProcessNameCreatesTheAuditInstanceAndThePropertyVariables()
    {
        // Property pairs follow the definition: Var[name] entries become typed global variables at
        // start, a node/TaskVar[name] entry becomes an empty-string variable under
        // _[Task]_node.name, and a name of neither form, like Other, creates no variable.
        deploy(engine, sequence("Starting", "work"), "Var[due]", "java.util.Date(31/12/2026)",
                "Var[count]", "java.lang.Integer(5)", "work/TaskVar[note]", "java.lang.String",
                "Other", "x");
        long id = api.startByProcessName("Starting");
        ProcessInstance pi = instance(id);
        long jbpmId = jbpm(engine, id, p -> p.getId());
        // A started instance's MetaDB row correlates to jBPM as JBPM: followed by the jBPM id, and
        // begins in state 0.
        assertEquals("JBPM:" + jbpmId, pi.getIdCorrelation());
        assertEquals(Integer.valueOf(0), pi.getState());
        assertTrue(jbpmVariable(id, "due") instanceof Date);
        assertEquals(5, jbpmVariable(id, "count"));
        assertEquals("", jbpmVariable(id, "_[Task]_work.note"));
        assertNull(jbpmVariable(id, "Other"));

        List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        // Variables passed at start are added alongside the ones the properties create, and a list
        // comes back equal through getGlobalVariable.
        long withVars = api.startByProcessName("Starting",
                new Variable[] { variable("customer", "ACME"), variable("list", list) });
        assertEquals("ACME", jbpmVariable(withVars, "customer"));
        assertEquals(list, api.getGlobalVariable(withVars, "list").getValue());
        assertTrue(jbpmVariable(withVars, "due") instanceof Date);
    }

    @Test(expected = ObrinixWorkflowException.class)
    public void aProcessThatIsNotStandaloneIsNotStarted()
    {
        // With IsStandalone set to false, startByProcessName throws ObrinixWorkflowException,
        // which the expected attribute requires.
        deploy(engine, sequence("NotStandalone", "work"), "IsStandalone", "false");
        api.startByProcessName("NotStandalone");
    }

    @Test
    public void executeTaskByNameAndById()
    {
        deploy(engine, sequence("Executing", "a", "b"));
        long id = api.startByProcessName("Executing");
        api.executeTask(id, "a", new Variable[] { variable("x", "1") });
        assertNotNull(task(engine, id, "a").getEnd());
        // The second call finds task b by its instance id; finishing b ends the process, and the
        // passed variables land as globals keeping their types ("1" as String, 2 as Integer).
        api.executeTask(id, task(engine, id, "b").getId(), new Variable[] { variable("y", 2) });
        assertTrue(ended(engine, id));
        assertEquals("1", jbpmVariable(id, "x"));
        assertEquals(2, jbpmVariable(id, "y"));
    }

    @Test
    public void executeTaskByActorByNameAndById()
    {
        deploy(engine, sequence("ExecutingByActor", "a", "b"));
        long id = api.startByProcessName("ExecutingByActor");
        api.executeTaskByActor("mary", id, "a", null);
        // Each by-actor call records the given actor on the task instance it completes.
        api.executeTaskByActor("john", id, task(engine, id, "b").getId(), null);
        assertTrue(ended(engine, id));
        assertEquals("mary", task(engine, id, "a").getActorId());
        assertEquals("john", task(engine, id, "b").getActorId());
    }

    @Test
    public void executeTaskWithStatusByNameAndById()
    {
        // node/TaskInstanceStatusVariableName names the global variable in which that task's
        // status is stored when it is executed with a status.
        deploy(engine, sequence("ExecutingWithStatus", "a", "b"),
                "a/TaskInstanceStatusVariableName", "aStatus",
                "b/TaskInstanceStatusVariableName", "bStatus");
        long id = api.startByProcessName("ExecutingWithStatus");
        api.executeTaskWithStatus(id, "a", "APPROVED", new Variable[] { variable("x", "1") });
        api.executeTaskWithStatus(id, task(engine, id, "b").getId(), "REJECTED", null);
        assertTrue(ended(engine, id));
        assertEquals("APPROVED", jbpmVariable(id, "aStatus"));
        assertEquals("1", jbpmVariable(id, "x"));
        assertEquals("REJECTED", jbpmVariable(id, "bStatus"));

        // Two tasks share the name work, so a by-name lookup can reach only one of them and the
        // by-id call is needed to reach the other.
        deploy(engine, "<process-definition name='SameNames'>"
                + "<start-state name='start'><transition to='work'/></start-state>"
                + "<task-node name='work'><task name='work'/><task name='work'/>"
                + "<transition to='end'/></task-node><end-state name='end'/></process-definition>",
                "work/TaskInstanceStatusVariableName", "status");
        long twins = api.startByProcessName("SameNames");
        // Finds one task by name, then scans all task instances keeping the last id that differs;
        // with ids 10 and 11 where 10 is found by name, other becomes 11.
        long[] firstAndOther = jbpm(engine, twins, pi -> {
            long first = engine.findTaskInstanceWithName(pi, "work").getId();
            long other = 0;
            for (Object ti : pi.getTaskMgmtInstance().getTaskInstances())
            {
                other = (((TaskInstance) ti).getId() == first) ? other : ((TaskInstance) ti).getId();
            }
            return new long[] { first, other };
        });
        // Completing the other twin by id leaves the name lookup still on the first, showing the
        // id picked out exactly one instance, while the status still goes to the work node's
        // status variable.
        api.executeTaskWithStatus(twins, firstAndOther[1], "DONE", null);
        assertEquals(firstAndOther[0], (long) jbpm(engine, twins,
                pi -> engine.findTaskInstanceWithName(pi, "work").getId()));
        assertEquals("DONE", jbpmVariable(twins, "status"));
    }

    @Test(expected = ObrinixWorkflowException.class)
    public void aTaskNameWithNoOpenTaskIsRefused()
    {
        deploy(engine, sequence("NoSuchTask", "work"));
        long id = api.startByProcessName("NoSuchTask");
        // No task named other is open, so executeTask throws ObrinixWorkflowException.
        api.executeTask(id, "other", null);
    }

    @Test
    public void tasksStillOpenAreCancelledWhenTheInstanceEnds()
    {
        // With signal='first' completing task a alone moves the token on to end, and b, still open
        // then, is expected to be cancelled.
        deploy(engine, "<process-definition name='Cancelling'>"
                + "<start-state name='start'><transition to='work'/></start-state>"
                + "<task-node name='work' signal='first'><task name='a'/><task name='b'/>"
                + "<transition to='end'/></task-node><end-state name='end'/></process-definition>");
        long id = api.startByProcessName("Cancelling");
        api.executeTask(id, "a", null);
        assertTrue(ended(engine, id));
        assertTrue(task(engine, id, "b").isCancelled());
    }

    @Test
    public void startTaskAndStartTaskByActorByNameAndById()
    {
        deploy(engine, "<process-definition name='StartingTasks'>"
                + "<start-state name='start'><transition to='work'/></start-state>"
                + "<task-node name='work'><task name='a'/><task name='b'/><task name='c'/>"
                + "<task name='d'/><transition to='end'/></task-node>"
                + "<end-state name='end'/></process-definition>");
        long id = api.startByProcessName("StartingTasks");
        // Each of the four tasks is started through a different call form; starting sets the start
        // time but not the end, and the passed variables become globals.
        api.startTask(id, "a", new Variable[] { variable("va", "1") });
        api.startTask(id, task(engine, id, "b").getId(), new Variable[] { variable("vb", "2") });
        api.startTaskByActor("mary", id, "c", new Variable[] { variable("vc", "3") });
        api.startTaskByActor("john", id, task(engine, id, "d").getId(),
                new Variable[] { variable("vd", "4") });
        for (String name : new String[] { "a", "b", "c", "d" })
        {
            assertNotNull(task(engine, id, name).getStart());
            assertNull(task(engine, id, name).getEnd());
        }
        assertEquals("mary", task(engine, id, "c").getActorId());
        assertEquals("john", task(engine, id, "d").getActorId());
        assertEquals("1", jbpmVariable(id, "va"));
        assertEquals("2", jbpmVariable(id, "vb"));
        assertEquals("3", jbpmVariable(id, "vc"));
        assertEquals("4", jbpmVariable(id, "vd"));
    }

    @Test
    public void rejectTaskClearsTheStartAndAdvanceTaskCompletionKeepsOneComment()
    {
        deploy(engine, sequence("Advancing", "work"));
        long id = api.startByProcessName("Advancing");
        long taskId = task(engine, id, "work").getId();
        api.startTask(id, "work", null);
        // Rejecting a started task clears its start time again.
        api.rejectTask(id, taskId);
        assertNull(task(engine, id, "work").getStart());

        // Progress is reported once by id (30) and once by name (60); only one comment remains
        // afterwards, holding the later value as COMPLETION_PERCENTAGE#60.
        api.advanceTaskCompletion(id, taskId, 30);
        api.advanceTaskCompletion(id, "work", 60);
        List<String> comments = jbpm(engine, id, pi -> {
            List<String> messages = new ArrayList<String>();
            TaskInstance ti = engine.findTaskInstanceWithName(pi, "work");
            for (Object comment : ti.getComments())
            {
                messages.add(((Comment) comment).getMessage());
            }
            return messages;
        });
        assertEquals(Arrays.asList("COMPLETION_PERCENTAGE#60"), comments);
    }

    @Test
    public void globalVariablesKeepPlainValuesAndSerializeOthers()
    {
        deploy(engine, sequence("GlobalVariables", "work"));
        long id = api.startByProcessName("GlobalVariables");
        Date date = new Date();
        List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        api.setGlobalVariable(id, "s", "text");
        api.setGlobalVariables(id, new Variable[] { variable("i", 5), variable("l", 6L),
                variable("d", 1.5), variable("date", date), variable("list", list) });

        // Integer, Long and Double values are stored in jBPM as they are, while the list is stored
        // as a string starting with "<".
        assertEquals(5, jbpmVariable(id, "i"));
        assertEquals(6L, jbpmVariable(id, "l"));
        assertEquals(1.5, jbpmVariable(id, "d"));
        assertTrue(((String) jbpmVariable(id, "list")).startsWith("<"));
        assertEquals("text", api.getGlobalVariable(id, "s").getValue());
        // The date is compared by its millisecond value rather than with equals, so only the
        // instant matters and not the Date class returned.
        assertEquals(date.getTime(), ((Date) api.getGlobalVariable(id, "date").getValue()).getTime());
        assertEquals(list, api.getGlobalVariable(id, "list").getValue());
        // A variable that was never set comes back as null, not as a Variable with a null value.
        assertNull(api.getGlobalVariable(id, "missing"));
        boolean listFound = false;
        // The list must come back deserialized through getGlobalVariables as well, and no returned
        // name may start with __FLAGSERIALIZED_.
        for (Variable v : api.getGlobalVariables(id))
        {
            if (v.getName().equals("list"))
            {
                listFound = list.equals(v.getValue());
            }
            assertFalse(v.getName().startsWith("__FLAGSERIALIZED_"));
        }
        assertTrue(listFound);
        // Writing a plain string over the serialized list makes the next read return the plain
        // string.
        api.setGlobalVariable(id, "list", "plain");
        assertEquals("plain", api.getGlobalVariable(id, "list").getValue());
    }

    @Test
    public void taskVariablesAreKeptUnderTheTaskName()
    {
        deploy(engine, sequence("TaskVariables", "work"));
        long id = api.startByProcessName("TaskVariables");
        List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        api.setTaskVariable(id, "work", "note", "hello");
        api.setTaskVariables(id, "work", new Variable[] { variable("list", list) });

        // In jBPM a task variable is a global named _[Task]_ plus the task name, a dot and the
        // variable name.
        assertEquals("hello", jbpmVariable(id, "_[Task]_work.note"));
        assertEquals("hello", api.getTaskVariable(id, "work", "note").getValue());
        assertEquals(list, api.getTaskVariable(id, "work", "list").getValue());
        Variable[] variables = api.getTaskVariables(id, "work");
        // Both the plain note and the deserialized list come back from getTaskVariables, and
        // neither shows up among the global variables.
        assertEquals(2, variables.length);
        for (Variable v : variables)
        {
            assertEquals(v.getName().equals("list") ? list : "hello", v.getValue());
        }
        for (Variable v : api.getGlobalVariables(id))
        {
            assertTrue(!v.getName().contains("_[Task]_"));
        }
    }

    @Test
    public void abortEndsTheInstance()
    {
        deploy(engine, sequence("Aborting", "work"));
        long id = api.startByProcessName("Aborting");
        api.abort(id);
        assertTrue(ended(engine, id));
    }

    /**
     * An automatic task: it leaves its node only once it is let through.
     */
    public static class Automatic implements ActionHandler
    {
        /**
         * Static, so the value set by the test is seen by whatever handler instance jBPM creates
         * to run the action.
         */
        private static final long serialVersionUID = 1L;
        static boolean pass = false;

        public void execute(ExecutionContext executionContext)
        {
            // While pass is false the token stays in the node because leaveNode is never called.
            if (pass)
            {
                executionContext.leaveNode();
            }
        }
    }

    @Test
    public void restartRunsTheAutomaticTaskAgain()
    {
        deploy(engine, "<process-definition name='Restarting'>"
                + "<start-state name='start'><transition to='auto'/></start-state>"
                + "<node name='auto'><action class='" + Automatic.class.getName() + "'/>"
                + "<transition to='end'/></node><end-state name='end'/></process-definition>");
        // Reset before starting because the flag is static and outlives any single test run.
        Automatic.pass = false;
        long id = api.startByProcessName("Restarting");
        // The action ran with pass false, so the root token is still waiting in auto.
        assertEquals("auto", jbpm(engine, id, pi -> pi.getRootToken().getNode().getName()));
        Automatic.pass = true;
        // Restart runs the node's action again; with pass now true the token leaves auto and the
        // instance ends.
        api.restart(id);
        assertTrue(ended(engine, id));
        // Two transition rows are expected for the instance once the restart is done.
        assertEquals(2, MetaDBFixture.transitions(id).size());
    }

    @Test
    public void stopOnAutomaticTaskSetsTheExecutionState()
    {
        deploy(engine, sequence("Stopping", "work"));
        long id = api.startByProcessName("Stopping");
        // A new instance has execution state 0; stopOnAutomaticTask(true) sets it to 1 and false
        // sets it back to 0.
        assertEquals(Long.valueOf(0), instance(id).getProcessExecutionState()
                .getIdProcessExecutionState());
        api.stopOnAutomaticTask(id, true);
        assertEquals(Long.valueOf(1), instance(id).getProcessExecutionState()
                .getIdProcessExecutionState());
        api.stopOnAutomaticTask(id, false);
        assertEquals(Long.valueOf(0), instance(id).getProcessExecutionState()
                .getIdProcessExecutionState());
    }

    @Test
    public void linkProcessesPoolsInstances()
    {
        deploy(engine, sequence("Linking", "work"));
        long a = api.startByProcessName("Linking");
        long b = api.startByProcessName("Linking");
        long c = api.startByProcessName("Linking");
        // Linking two unpooled instances makes an ANONYMOUS pool whose key lists their ids in
        // brackets; with ids 5 and 6 the key is [5][6].
        api.linkProcesses(a, b);
        PoolInstance pool = metaDB(s -> {
            PoolInstance p = AuditDBUtils.getProcessInstanceById(s, b).getPoolInstance();
            // Touching the pool type's name inside the session loads it there, so getName can be
            // called after metaDB returns.
            p.getPoolType().getName();
            return p;
        });
        assertEquals("[" + a + "][" + b + "]", pool.getUniquePoolInstanceKey());
        assertEquals("ANONYMOUS", pool.getPoolType().getName());

        // Linking c to a adds c to a's pool; with ids 5, 6 and 7 the key becomes [5][6][7], with a
        // first even though c was passed first.
        api.linkProcesses(c, a);
        assertEquals("[" + a + "][" + b + "][" + c + "]", metaDB(s -> AuditDBUtils
                .getProcessInstanceById(s, c).getPoolInstance().getUniquePoolInstanceKey()));
        try
        {
            // a and c are now both in a pool, and linking them again must throw
            // ObrinixWorkflowException; reaching fail means it did not.
            api.linkProcesses(a, c);
            fail("two pooled instances are linked");
        }
        catch (ObrinixWorkflowException expected)
        {
        }
    }
}
