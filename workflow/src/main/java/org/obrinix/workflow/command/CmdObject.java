/*
 * Defines a command message: a command name plus a map of named arguments, and the fixed string
 * vocabulary for both. The parameter constants are the keys for parametersMap and the command
 * constants are the values for completeMethodName. A command is built either with the two-argument
 * constructor or with the empty one and then the setter or direct field writes. The class holds no
 * logic of its own, so whatever reads a CmdObject must agree with the sender on which keys each
 * command expects and what type of object sits under each key.
 */
package org.obrinix.workflow.command;

import java.util.Map;

/**
 * Both fields are public and mutable, so any holder of an instance can change the command or its
 * arguments after construction.
 */
public class CmdObject {
	
	/* In order to add a new parameter
	 * add here the key to the map as a String constant
	* 
	*/
	
	// common parameters
	public static final String FILTERS = "filters";	
	/**
	 * The map values are typed Object, so nothing here fixes what is stored under this or any
	 * other key; sender and reader must agree on it.
	 */
	public static final String TASK_INSTANCES_REQUEST = "taskInstanceRequest";
	/**
	 * A distinct key from TASK_STATUS further down ("taskInstanceStatus" versus "taskStatus"), so
	 * the two cannot be used in place of each other.
	 */
	public static final String TASK_INSTANCE_STATUS = "taskInstanceStatus";
	/**
	 * A key of process-level identifiers; the process-id commands such as GET_PROCESS_BY_ID pair
	 * with this key, while the by-name commands pair with PROCESS_NAME.
	 */
	public static final String PROCESS_ID = "processId";	
	public static final String PROCESS_INSTANCE_ID = "processInstanceId";
	/**
	 * Used alongside PROCESS_INSTANCE_ID when a command concerns a child instance and its parent.
	 */
	public static final String PARENT_PROCESS_INSTANCE_ID = "parentProcessInstanceId";
	/**
	 * Keys are matched as exact, case-sensitive strings, so "taskInstanceId" and TASK_ID's
	 * "taskId" are separate entries in the map.
	 */
	public static final String TASK_INSTANCE_ID = "taskInstanceId";
	public static final String ACTOR_ID = "actorId";
	/**
	 * The commands ending in AND_CONFIGURATION or WITH_CONFIGURATION are the ones that pair with
	 * this key.
	 */
	public static final String CONFIGURATION_ID = "configurationId";
	public static final String TASK_NAME = "taskName";
	
	public static final String PROCESS_NAME = "processName";
	/**
	 * Only a map key; it does not select the command, which comes from completeMethodName.
	 */
	public static final String ACTION = "action";
	/**
	 * Together with ATTRIBUTE_VALUE, names a single attribute and the value for it.
	 */
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String ATTRIBUTE_VALUE = "attributeValue";

	/**
	 * Unlike most keys here, the two flag keys are all lower case; a lookup with "onlyStandalone"
	 * would not find the entry.
	 */
	public static final String FLG_ONLY_STANDALONE = "onlystandalone";
	public static final String FLG_ALIVE_INSTANCES = "aliveinstances";
	/**
	 * The four range keys come in from/to pairs, one pair for creation time and one for due date,
	 * so a bounded query can use both ends or only one.
	 */
	public static final String CREATE_FROM = "createFrom";
	public static final String CREATE_TO = "createTo";
	public static final String DUEDATE_FROM = "dueDateFrom";
	public static final String DUEDATE_TO = "dueDateTo";
	public static final String STATE = "state";
	
	/**
	 * The PDF keys use mixed casing ("pdfURL", "pdfFields", "pdfxmldata"), so copy the constant
	 * rather than retyping the string.
	 */
	public static final String PDF_URL = "pdfURL";
	public static final String PDF_FIELDS = "pdfFields";
	public static final String PDF_XML_DATA = "pdfxmldata";
	/**
	 * "taskId" is a separate key from TASK_INSTANCE_ID's "taskInstanceId", so one map can carry
	 * both.
	 */
	public static final String TASK_ID = "taskId";
	public static final String TASK_STATUS = "taskStatus";	
	
	/**
	 * The variable keys are short strings: VARIABLE is "var" and VARIABLES is "vars", which differ
	 * by one letter, so a typo in a literal would silently hit the other key.
	 */
	public static final String VARIABLE = "var";
	public static final String VARIABLE_NAME  = "variableName";
	public static final String VARIABLE_VALUE  = "variableValue";
	/**
	 * Plural of VARIABLE_VALUE with a different string, so a single value and a set of values can
	 * travel in the same map.
	 */
	public static final String VARIABLE_VALUES  = "variableValues";
	public static final String ROLE_NAME="roleName";
	public static final String VARIABLES="vars";
	/**
	 * With ORDERBY, the pair of keys the PAGED_AND_ORDERED commands further down name in their
	 * titles.
	 */
	public static final String PAGE="page";
	public static final String ORDERBY="orderby";
	/**
	 * Written in snake case unlike the camel-case keys around it.
	 */
	public static final String FLG_RET_INSTANCE_VARIABLE="flg_ret_instance_variable";
	
	/**
	 * A key for a set of changed messages, kept apart from the FORM_DATA and variable keys.
	 */
	public static final String MODIFIED_MESSAGES = "modifiedMessages";
	public static final String STOP_FLAG = "stopFlag";
	
	/**
	 * First and second instance ids are kept as two keys so a command can refer to a pair of
	 * process instances in one map, as LINK_PROCESSES does by name.
	 */
	public static final String FIRST_PROCESS_INSTANCE_ID = "firstProcessInstanceId";
	public static final String SECOND_PROCESS_INSTANCE_ID = "secondProcessInstanceId";
	public static final String COMPLETION_PERCENTAGE = "completionPercentage";
	
	public static final String ATTACHMENT_NAME = "attachmentName";
	/**
	 * The form-data key is the two-letter string "fd", not "formData".
	 */
	public static final String FORM_DATA="fd";
	
	//Commands
	public static final String START_BY_PROCESS_NAME = "START_BY_PROCESS_NAME";
	/**
	 * From here the constants are command names for completeMethodName; each value is spelled the
	 * same as its constant, with the exceptions noted below.
	 */
	public static final String START_BY_PROCESS_NAME_AND_VARIABLES = "START_BY_PROCESS_NAME_AND_VARIABLES";
	public static final String START_BY_PROCESS_NAME_AND_ACTOR = "START_BY_PROCESS_NAME_AND_ACTOR";
	public static final String START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR";
	/**
	 * The task-start commands come in four forms, by task id or task name, with or without an
	 * actor.
	 */
	public static final String START_TASK_BY_TASK_ID="START_TASK_BY_TASK_ID";
	public static final String START_TASK_BY_TASK_NAME="START_TASK_BY_TASK_NAME";
	public static final String START_TASK_BY_ACTOR_AND_TASK_ID="START_TASK_BY_ACTOR_AND_TASK_ID";
	public static final String START_TASK_BY_ACTOR_AND_TASK_NAME="START_TASK_BY_ACTOR_AND_TASK_NAME";
	/**
	 * The longest start variant combines variables, actor and form data in one command.
	 */
	public static final String START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR_AND_FORM_DATA = "START_BY_PROCESS_NAME_AND_VARIABLES_AND_ACTOR_AND_FORM_DATA";
	public static final String START_BY_PROCESS_NAME_AND_VARIABLES_FORM_DATA = "START_BY_PROCESS_NAME_AND_VARIABLES_FORM_DATA";
	
	/**
	 * ABORT and RESTART carry no qualifier in their names, so which instance they act on depends
	 * on the keys in the map.
	 */
	public static final String ABORT = "ABORT";
	public static final String RESTART = "RESTART";	
	
	/**
	 * A command on its own, not a parameter; STOP_FLAG above is the related map key.
	 */
	public static final String STOP_ON_AUTOMATIC_TASK = "STOP_ON_AUTOMATIC_TASK";	
	/**
	 * The execute commands cross three choices: by name or by id, with or without status, with or
	 * without actor, plus two form-data-and-attachment variants.
	 */
	public static final String EXECUTE_TASK_BY_TASK_NAME = "EXECUTE_TASK_BY_TASK_NAME";	
	public static final String EXECUTE_TASK_BY_TASK_ID = "EXECUTE_TASK_BY_TASK_ID";	
	public static final String EXECUTE_TASK_WITH_STATUS_BY_TASK_NAME = "EXECUTE_TASK_WITH_STATUS_BY_TASK_NAME";
	public static final String EXECUTE_TASK_WITH_STATUS_BY_TASK_ID = "EXECUTE_TASK_WITH_STATUS_BY_TASK_ID";
	public static final String EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME = "EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME";	
	public static final String EXECUTE_TASK_BY_ACTOR_AND_TASK_ID = "EXECUTE_TASK_BY_ACTOR_AND_TASK_ID";	
	public static final String EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME_WITH_FORM_DATA_AND_ATTACHMENT = "EXECUTE_TASK_BY_ACTOR_AND_TASK_NAME_WITH_FORM_DATA_AND_ATTACHMENT";	
	public static final String EXECUTE_TASK_BY_ACTOR_AND_TASK_ID_WITH_FORM_DATA_AND_ATTACHMENT = "EXECUTE_TASK_BY_ACTOR_AND_TASK_ID_WITH_FORM_DATA_AND_ATTACHMENT";
	public static final String EXECUTE_TASK_WITH_STATUS_BY_ACTOR_AND_TASK_NAME = "EXECUTE_TASK_WITH_STATUS_BY_ACTOR_AND_TASK_NAME";	
	/**
	 * This value lacks the "BY_" seen in its siblings, and the string must be matched exactly as
	 * written.
	 */
	public static final String EXECUTE_TASK_WITH_STATUS_ACTOR_AND_TASK_ID = "EXECUTE_TASK_WITH_STATUS_ACTOR_AND_TASK_ID";	
	
	/**
	 * Pairs by name with the PDF_FIELDS and PDF_XML_DATA keys above.
	 */
	public static final String PDF_HANDLE_SUBMIT_DATA = "PDF_HANDLE_SUBMIT_DATA";
	
	/**
	 * Global and task variable commands each have get and set forms in singular and plural,
	 * matching the VARIABLE and VARIABLES keys.
	 */
	public static final String GET_GLOBAL_VARIABLE="GET_GLOBAL_VARIABLE";
	public static final String GET_GLOBAL_VARIABLES="GET_GLOBAL_VARIABLES";
	public static final String SET_GLOBAL_VARIABLE="SET_GLOBAL_VARIABLE";
	public static final String SET_GLOBAL_VARIABLES="SET_GLOBAL_VARIABLES";
	
	public static final String GET_TASK_VARIABLE="GET_TASK_VARIABLE";
	public static final String GET_TASK_VARIABLES="GET_TASK_VARIABLES";
	public static final String SET_TASK_VARIABLE="SET_TASK_VARIABLE";
	public static final String SET_TASK_VARIABLES="SET_TASK_VARIABLES";
	
	/**
	 * Its name pairs with the FIRST_ and SECOND_PROCESS_INSTANCE_ID keys.
	 */
	public static final String LINK_PROCESSES = "LINK_PROCESSES";
	
	/**
	 * "GET_FORM_DATAS" and "GET_FORM_DATA" differ only by the final S, so the plural and singular
	 * commands are easy to confuse in a literal.
	 */
	public static final String GET_FORM_DATAS="GET_FORM_DATAS";
	public static final String GET_FORM_DATA="GET_FORM_DATA";
	public static final String SET_FORM_DATA="SET_FORM_DATA";
	
	/**
	 * Its name pairs with the COMPLETION_PERCENTAGE key.
	 */
	public static final String ADVANCE_TASK_COMPLETION_BY_TASK_ID="ADVANCE_TASK_COMPLETION_BY_TASK_ID";
	public static final String ADVANCE_TASK_COMPLETION_BY_TASK_NAME="ADVANCE_TASK_COMPLETION_BY_TASK_NAME";
	/**
	 * The reject commands come only in task-id forms, by itself or with an actor.
	 */
	public static final String REJECT_TASK_BY_TASK_ID="REJECT_TASK_BY_TASK_ID";
	public static final String REJECT_TASK_BY_ACTOR_AND_TASK_ID="REJECT_TASK_BY_ACTOR_AND_TASK_ID";
	public static final String ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_ID="ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_ID";
	public static final String ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_NAME="ADVANCE_TASK_COMPLETION_BY_ACTOR_AND_TASK_NAME";
	
	/**
	 * Token commands are named for a single token or several tokens; ARE_NODES_ON_SAME_TOKEN asks
	 * a question rather than forcing one.
	 */
	public static final String FORCE_TOKEN_WITH_SINGLE_TOKEN="FORCE_TOKEN_WITH_SINGLE_TOKEN";
	public static final String FORCE_TOKEN_WITH_MULTIPLE_TOKENS="FORCE_TOKEN_WITH_MULTIPLE_TOKENS";
	public static final String ARE_NODES_ON_SAME_TOKEN="ARE_NODES_ON_SAME_TOKEN";
	
	/**
	 * Start-task lookups come by process id or by process name, and each has an _AND_CONFIGURATION
	 * form further down.
	 */
	public static final String GET_START_TASK_BY_PROCESS_ID = "GET_START_TASK_BY_PROCESS_ID";
	public static final String GET_START_TASK_BY_PROCESS_NAME = "GET_START_TASK_BY_PROCESS_NAME";
	
	public static final String GET_PROCESS_INSTANCES_BY_ACTOR ="GET_PROCESS_INSTANCES_BY_ACTOR";
	public static final String GET_PROCESS_INSTANCES_BY_VARIABLE_VALUE ="GET_PROCESS_INSTANCES_BY_VARIABLE_VALUE";
	
	public static final String GET_START_TASK_BY_PROCESS_ID_AND_CONFIGURATION ="GET_START_TASK_BY_PROCESS_ID_AND_CONFIGURATION";
	public static final String GET_START_TASK_BY_PROCESS_NAME_AND_CONFIGURATION ="GET_START_TASK_BY_PROCESS_NAME_AND_CONFIGURATION";
	
	/**
	 * The two start-document commands differ only in whether a configuration is involved, matching
	 * CONFIGURATION_ID.
	 */
	public static final String GET_START_PDF_DOCUMENT = "GET_START_PDF_DOCUMENT";
	public static final String GET_START_PDF_DOCUMENT_WITH_CONFIGURATION = "GET_START_PDF_DOCUMENT_WITH_CONFIGURATION";

	public static final String GET_PDF_DOCUMENT ="GET_PDF_DOCUMENT";
	public static final String GET_EMPTY_PDF ="GET_EMPTY_PDF";
	public static final String FILL_PDF_DOCUMENT ="FILL_PDF_DOCUMENT";
	public static final String GET_TASK_ATTRIBUTES ="GET_TASK_ATTRIBUTES";
	
	/**
	 * Plural upload, and the names-listing command, pair with the singular ATTACHMENT_NAME key
	 * used by DOWNLOAD_ATTACHMENT.
	 */
	public static final String UPLOAD_ATTACHMENTS ="UPLOAD_ATTACHMENTS";
	public static final String GET_ATTACHMENT_NAMES_FOR_PROCESS_INSTANCE ="GET_ATTACHMENT_NAMES_FOR_PROCESS_INSTANCE";
	public static final String DOWNLOAD_ATTACHMENT ="DOWNLOAD_ATTACHMENT";
	
	public static final String GET_PREFILLED_TASK_VALUES ="GET_PREFILLED_TASK_VALUES";
	public static final String GET_PROCESS_PROPERTIES_BY_ID = "GET_PROCESS_PROPERTIES_BY_ID";
	public static final String GET_PROCESS_PROPERTIES_BY_NAME = "GET_PROCESS_PROPERTIES_BY_NAME";
	
	public static final String GET_PROCESS_GRAPH = "GET_PROCESS_GRAPH";
	public static final String GET_PROCESS_BY_ID = "GET_PROCESS_BY_ID";
	public static final String GET_PROCESS_BY_NAME = "GET_PROCESS_BY_NAME";
	public static final String GET_ALL_PROCESSES = "GET_ALL_PROCESSES";
	public static final String GET_ALL_PROCESSES_FILTERED_BY = "GET_ALL_PROCESSES_FILTERED_BY";
	/**
	 * Here and on the next line the constant says TASKS but its value says TASK, so a receiver
	 * matching on strings must use the value, not the constant's name.
	 */
	public static final String GET_HUMAN_TASKS_BY_PROCESS_ID = "GET_HUMAN_TASK_BY_PROCESS_ID";
	public static final String GET_HUMAN_TASKS_BY_PROCESS_NAME = "GET_HUMAN_TASK_BY_PROCESS_NAME";
	public static final String GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME = "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME";
	public static final String GET_SUBPROCESS_BY_PROCESS_ID ="GET_SUBPROCESS_BY_PROCESS_ID";
	public static final String GET_SUBPROCESS_BY_PROCESS_NAME ="GET_SUBPROCESS_BY_PROCESS_NAME";
	
	/**
	 * The instance listings widen or narrow by process id, process name or parent id.
	 */
	public static final String GET_ALL_PROCESSES_INSTANCES = "GET_ALL_PROCESSES_INSTANCES";
	public static final String GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_ID = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_ID";
	public static final String GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_NAME = "GET_ALL_PROCESSES_INSTANCES_FOR_PROCESS_BY_NAME";
	public static final String GET_SUBPROCESS_INSTANCES_BY_PARENT_PROCESS_ID = "GET_SUBPROCESS_INSTANCES_BY_PARENT_PROCESS_ID";
	public static final String GET_PROCESS_INSTANCE_BY_ID ="GET_PROCESS_INSTANCE_BY_ID";
	public static final String GET_PROCESS_INSTANCE_GRAPH = "GET_PROCESS_INSTANCE_GRAPH";
	public static final String GET_LINKED_PROCESS_INSTANCES_FOR_PROCESS_INSTANCE = "GET_LINKED_PROCESS_INSTANCES_FOR_PROCESS_INSTANCE";
	public static final String GET_PROCESS_INSTANCE_STATUS = "GET_PROCESS_INSTANCE_STATUS";
	
	/**
	 * The outgoing-values pair, by process name or by process id, each also naming a task.
	 */
	public static final String GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_NAME_AND_TASK_NAME="GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_NAME_AND_TASK_NAME";
	public static final String GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_ID_AND_TASK_NAME="GET_HUMAN_TASK_OUTGOING_VALUES_BY_PROCESS_ID_AND_TASK_NAME";
	
	public static final String GET_HISTORIC_LIST_OF_TASKS = "GET_HISTORIC_LIST_OF_TASKS";
	public static final String GET_LATEST_DEFINITION_PROCESSES="GET_LATEST_DEFINITION_PROCESSES";
	/**
	 * Mirrors the FLG_ONLY_STANDALONE key: one command bakes the flag into its name while others
	 * can pass it in the map.
	 */
	public static final String GET_LATEST_DEFINITION_PROCESSES_ONLY_STANDALONE="GET_LATEST_DEFINITION_PROCESSES_ONLY_STANDALONE";
	public static final String GET_LATEST_DEFINITION_PROCESSES_BY_FILTER="GET_LATEST_DEFINITION_PROCESSES_BY_FILTER";
	public static final String GET_ALL_PROCESSES_ONLY_STANDALONE="GET_ALL_PROCESSES_ONLY_STANDALONE";
	
	public static final String GET_SUBPROCESS_TASKS_BY_PROCESS_ID = "GET_SUBPROCESS_TASKS_BY_PROCESS_ID";
	public static final String GET_SUBPROCESS_TASKS_BY_PROCESS_NAME = "GET_SUBPROCESS_TASKS_BY_PROCESS_NAME";
	
	/**
	 * "NAMES" is plural on both words, and the value has to be matched exactly.
	 */
	public static final String GET_NEXT_TASKS_NAMES = "GET_NEXT_TASKS_NAMES";
	public static final String GET_TASK_DOCUMENTATION = "GET_TASK_DOCUMENTATION";
	
	public static final String GET_HUMAN_TASKS_BY_PROCESS_ID_AND_CONFIGURATION = "GET_HUMAN_TASKS_BY_PROCESS_ID_AND_CONFIGURATION";
	public static final String GET_HUMAN_TASKS_BY_PROCESS_NAME_AND_CONFIGURATION = "GET_HUMAN_TASKS_BY_PROCESS_NAME_AND_CONFIGURATION";
	public static final String GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME_AND_CONFIGURATION = "GET_HUMAN_TASK_BY_PROCESS_ID_AND_TASK_NAME_AND_CONFIGURATION";
	public static final String GET_PREFILLED_VALUES_FOR_START_TASK = "GET_PREFILLED_VALUES_FOR_START_TASK";
	/**
	 * The task-instance status command pairs with the TASK_INSTANCE_STATUS key.
	 */
	public static final String GET_HUMAN_TASK_INSTANCE_STATUS = "GET_HUMAN_TASK_INSTANCE_STATUS";
		
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE";
	
	/**
	 * The paged and ordered listings below vary by actor, role, process id or name, assigned or
	 * not, filtered or not; each FILTERED variant pairs with the FILTERS key.
	 */
	public static final String GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED";
	public static final String GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED_FILTERED = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR_PAGED_AND_ORDERED_FILTERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED ="GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED ="GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED ="GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_AND_ACTOR_PAGED_AND_ORDERED_FILTERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_AND_ACTOR_PAGED_AND_ORDERED_FILTERED";
	public static final String GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR = "GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR";
	public static final String GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR = "GET_HUMAN_TASK_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED_FILTERED ="GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR_PAGED_AND_ORDERED_FILTERED";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR ="GET_HUMAN_TASKS_INSTANCES_FOR_ACTOR";
	public static final String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_AND_ACTOR = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESS_INSTANCE_AND_ACTOR";
	public static final String GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_TO_ACTOR";
	public static final String GET_HUMAN_TASK_INSTANCES_ASSIGNED_FOR_ACTOR_WITH_VARS = "GET_HUMAN_TASK_INSTANCES_ASSIGNED_FOR_ACTOR_WITH_VARS";
	public static final String IS_TASKINSTANCE_ASSIGNABLE_TO_ACTOR = "IS_TASKINSTANCE_ASSIGNABLE_TO_ACTOR";
	/**
	 * This value has no GET_ prefix, unlike the other listings.
	 */
	public static final String TASK_INSTANCES_WITH_STATUS = "TASK_INSTANCES_WITH_STATUS";
	
	/**
	 * Holds the same string, "TASK_INSTANCES_WITH_STATUS", as the constant above, so any
	 * comparison by value treats both names as one command.
	 */
	public static final String GENERIC_TASK_INSTANCES_REQUEST = "TASK_INSTANCES_WITH_STATUS";
	
	/**
	 * From here some constants are declared "final static" rather than "static final", which is
	 * the same thing in Java.
	 */
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ACTOR_FILTERED";
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ACTOR_FILTERED";
	
	public final static String GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED = "GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED";
	public final static String GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED_FILTERED = "GET_HUMAN_TASKS_INSTANCES_ASSIGNED_TO_ROLE_PAGED_ORDERED_FILTERED";
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED ="GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED";
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED_FILTERED ="GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_PAGED_ORDERED_FILTERED";
	
	/**
	 * The only listing here that names both a role and an actor.
	 */
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_OWNED_BY_ACTOR_FILTERED ="GET_HUMAN_TASKS_INSTANCES_FOR_ROLE_OWNED_BY_ACTOR_FILTERED";
	
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ROLE_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFID_ASSIGNED_TO_ROLE_FILTERED";
	public final static String GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ROLE_FILTERED = "GET_HUMAN_TASKS_INSTANCES_FOR_PROCESSDEFNAME_ASSIGNED_TO_ROLE_FILTERED";

	/**
	 * The last command; new ones are added as further String constants, following the note at the
	 * top of the class.
	 */
	public final static String GET_CONFIGURATIONS_FOR_PROCESS = "GET_CONFIGURATIONS_FOR_PROCESS";

	/**
	 * Leaves both fields null; set completeMethodName and parametersMap before the object is
	 * passed on.
	 */
	public CmdObject() { }
	
	/**
	 * Stores both arguments as given, with no null check or validation against the constants
	 * above.
	 */
	public CmdObject(String completeMethodName, Map<String, Object> parametersMap) {
		this.completeMethodName = completeMethodName;
		// Keeps a reference to the caller's map rather than copying it, so later changes to that
		// map show up in this command.
		this.parametersMap = parametersMap;
	}
	
	/**
	 * Set by the constructor, the setter or a direct write; it stays null when the empty
	 * constructor is used.
	 */
	public String completeMethodName = null;
	
	/**
	 * Public with no accessor pair of its own, so it is read and written directly; it is null
	 * after the empty constructor.
	 */
	public Map<String, Object> parametersMap = null;

	/**
	 * Returns the stored name unchanged, null if it was never set.
	 */
	public String getCompleteMethodName() {
		return completeMethodName;
	}

	/**
	 * Replaces the command name without touching parametersMap, so keys already set for the
	 * previous command stay in place.
	 */
	public void setCompleteMethodName(String completeMethodName) {
		this.completeMethodName = completeMethodName;
	}

}
