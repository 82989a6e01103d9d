/*
 * Implements the extended control calls by packing each call's arguments into a named command with
 * a parameter map and passing it to the engine given to the constructor. The engine does the work;
 * only the same-token check reads a result back.
 */
package org.obrinix.workflow.command;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ebpm.workflow.api.IControlExtendedAPI;

public class CMDControlExtendedAPI implements IControlExtendedAPI {
  /**
   * Set only by the constructor; if it is null, every method throws NullPointerException.
   */
  private ICommandBasedProcessEngine engine = null;

  public CMDControlExtendedAPI(ICommandBasedProcessEngine engine) {
    this.engine = engine;
  }

  public boolean areNodesOnSameToken(long processInstanceId, String sourceTaskName, String destTaskName) {
    String method = "ARE_NODES_ON_SAME_TOKEN"; //$NON-NLS-1$

    Map<String, Object> paramMap = new HashMap<String, Object>();
    // The primitive id is autoboxed to a Long map value.
    paramMap.put("processInstanceId", processInstanceId); //$NON-NLS-1$
    paramMap.put("sourceTaskName", sourceTaskName); //$NON-NLS-1$
    paramMap.put("destTaskName", destTaskName); //$NON-NLS-1$
    CmdObject cmdObject = new CmdObject(method, paramMap);

    // Throws ClassCastException if the engine returns anything other than a ResultObject.
    ResultObject resultObject = (ResultObject) engine.executeCmdObject(cmdObject);

    // Unboxing throws NullPointerException when the result is null.
    return (Boolean) resultObject.getResult();
  }

  public void forceToken(long processInstanceId, String sourceTaskName, String destTaskName) {
    String method = "FORCE_TOKEN_WITH_MULTIPLE_TOKENS"; //$NON-NLS-1$

    Map<String, Object> paramMap = new HashMap<String, Object>();
    paramMap.put("processInstanceId", processInstanceId); //$NON-NLS-1$
    paramMap.put("sourceTaskName", sourceTaskName); //$NON-NLS-1$
    paramMap.put("destTaskName", destTaskName); //$NON-NLS-1$
    CmdObject cmdObject = new CmdObject(method, paramMap);

    engine.executeCmdObject(cmdObject);
  }

  /**
   * Unlike the three-argument overload, no source task name is sent.
   */
  public void forceToken(long processInstanceId, String destTaskName) {
    String method = "FORCE_TOKEN_WITH_SINGLE_TOKEN"; //$NON-NLS-1$

    Map<String, Object> paramMap = new HashMap<String, Object>();
    paramMap.put("processInstanceId", processInstanceId); //$NON-NLS-1$
    paramMap.put("destTaskName", destTaskName); //$NON-NLS-1$
    CmdObject cmdObject = new CmdObject(method, paramMap);

    engine.executeCmdObject(cmdObject);
  }
}
