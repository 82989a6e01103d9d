/*
 * Checks the engine's extended control operations against processes that are really deployed. Each
 * test deploys jPDL through the fixture and starts an instance with the plain control API. It then
 * asks whether two nodes share a token, or forces a token to another node and checks where the
 * root token sits and which task instances have ended. The engine and its API are static and
 * shared by every test, so each test deploys under its own process name.
 */
package org.obrinix.workflow.api.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.deploy;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.jbpm;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.sequence;
import static org.obrinix.workflow.api.jbpm.MetaDBFixture.task;

import org.junit.Test;
import org.obrinix.workflow.api.IControlExtendedAPI;
import org.obrinix.workflow.api.ObrinixWorkflowException;

public class ControlExtendedAPITest
{
    private static final ProcessEngine engine = new ProcessEngine(false);
    private static final IControlExtendedAPI api = engine.getControlExtendedAPI();

    /**
     * start, a, a fork into b and c, their join, d, end.
     */
    private static String parallel(String name)
    {
        // Nodes a and d lie on the root token's path. The fork sends b and c down child tokens,
        // which is the split the same-token and forcing tests rely on.
        return "<process-definition name='" + name + "'>"
                + "<start-state name='start'><transition to='a'/></start-state>"
                + "<task-node name='a'><task name='a'/><transition to='fork'/></task-node>"
                + "<fork name='fork'><transition name='tb' to='b'/><transition name='tc' to='c'/></fork>"
                + "<task-node name='b'><task name='b'/><transition to='join'/></task-node>"
                + "<task-node name='c'><task name='c'/><transition to='join'/></task-node>"
                + "<join name='join'><transition to='d'/></join>"
                + "<task-node name='d'><task name='d'/><transition to='end'/></task-node>"
                + "<end-state name='end'/></process-definition>";
    }

    private static String node(long id)
    {
        // Reads the node of the root token only; while the fork's branches run, the root token
        // waits at the fork, not at b or c.
        return jbpm(engine, id, pi -> pi.getRootToken().getNode().getName());
    }

    @Test
    public void nodesAreOnTheSameTokenAlongOnePathButNotIntoABranch()
    {
        deploy(engine, parallel("SameToken"));
        long id = engine.getControlAPI().startByProcessName("SameToken");
        // The instance is still at a, so the check follows the graph rather than where the token
        // has been.
        assertTrue(api.areNodesOnSameToken(id, "a", "d"));
        assertFalse(api.areNodesOnSameToken(id, "a", "b"));

        // The back transition from b to a makes a cycle but no fork, so a and c stay on one token.
        deploy(engine, "<process-definition name='LoopBack'>"
                + "<start-state name='start'><transition to='a'/></start-state>"
                + "<task-node name='a'><task name='a'/><transition to='b'/></task-node>"
                + "<task-node name='b'><task name='b'/><transition name='back' to='a'/>"
                + "<transition name='on' to='c'/></task-node>"
                + "<task-node name='c'><task name='c'/><transition to='end'/></task-node>"
                + "<end-state name='end'/></process-definition>");
        long loop = engine.getControlAPI().startByProcessName("LoopBack");
        assertTrue(api.areNodesOnSameToken(loop, "a", "c"));
    }

    @Test
    public void forceTokenMovesTheOnlyTokenOrTheNamedOne()
    {
        deploy(engine, sequence("Forcing", "t1", "t2", "t3"));
        long id = engine.getControlAPI().startByProcessName("Forcing");
        // With only a target, the single token jumps from t1 to t3. The open t1 task is ended and
        // a fresh t3 task is created open.
        api.forceToken(id, "t3");
        assertEquals("t3", node(id));
        assertNotNull(task(engine, id, "t1").getEnd());
        assertNull(task(engine, id, "t3").getEnd());

        // The source node names which token to move. Going back to t1 creates a second t1 task
        // instance, and task() returns that newest one, so its end is still null.
        api.forceToken(id, "t3", "t1");
        assertEquals("t1", node(id));
        assertNotNull(task(engine, id, "t3").getEnd());
        assertNull(task(engine, id, "t1").getEnd());
    }

    @Test
    public void forceTokenWithoutSourceIsRefusedWhileBranchesRun()
    {
        deploy(engine, parallel("ForcingBranches"));
        long id = engine.getControlAPI().startByProcessName("ForcingBranches");
        // Finishing a carries the token through the fork, leaving the children at b and c both
        // active, so a target alone cannot pick a token.
        engine.getControlAPI().executeTask(id, "a", null);
        try
        {
            api.forceToken(id, "d");
            fail("forced with two active tokens");
        }
        catch (ObrinixWorkflowException expected)
        {
            // Only the message prefix is checked, so the rest of the wording may change.
            assertTrue(expected.getMessage().startsWith("More than one active token"));
        }
    }
}
