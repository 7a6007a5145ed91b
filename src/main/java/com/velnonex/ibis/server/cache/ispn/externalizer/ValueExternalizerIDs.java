package com.velnonex.ibis.server.cache.ispn.externalizer;

/**
 * Provides the IDs for all Cache Value Externalizer
 *
 */
public interface ValueExternalizerIDs
{
	// external IDs
	int Integer						=341;
	/**
	 * Each ID must be unique across all externalizers and must not change once data is cached,
	 * since the ID is written into the stream and checked on read; reusing or renumbering one
	 * makes stored values unreadable.
	 */
	int String						=342;
	int ByteArray					=343;
	int Long						=344;

	int IBISPropertyHandler			=345;

	// transaction data cache IDs
	int TransactionData				=346;
	int ClientSubscriptionInfo		=347;
	int WorkflowData				=348;
	int GlobalModuleData			=349;
	int IBISProperty				=350;
	int Task						=351;
	int IBISUserEntity				=352;
	int ProcessingData				=353;

	// user data cache IDs
	int UserTags					=354;

	// version info IDs
	int VersionHistory				=355;
	int VersionData					=356;

	// plugin data IDs
	int PluginData					=357;
	int EventData					=359;
	int EventDataList				=360;
	int Profile						=361;

	// timeout data cache IDs
	int TimeoutTask					=362;
	int MonitoringQuery				=363;


	// form generator preview cache IDs
	int FormGeneratorPreviewSocketData		= 364;
	
	/**
	 * New IDs continue the running sequence; pick a number not yet used anywhere in this
	 * interface.
	 */
	int JGroupsAddress						= 365;
	int Tasklist							= 366;
	int RetryTaskCache						= 367;
	int BLOB								= 368;
	int ETag								= 369;
	
	int WorkflowGroupData					= 370;
	
	int QueueLogRequestData					= 371;
	int ConnectionData						= 372;
	int JGroupsTopologyAwareAddress	= 373;
	
	// Key manager data cache IDs
	int KeyManagerUpdateTaskData			= 374;
	
	// Process blocker IDs
	int UserEntityProcessBlockerConfig = 375;
	int WorkflowVariableProcessBlockerConfig = 376;
	int ProcessIdProcessBlockerConfig = 377;

	// user & password data
	int StringStringMap = 378;
	int PasswordManagerDataMap = 379;
	int GlobalVariableDataMAp = 380;
	int IBISUserPasswordEntity = 381;
}
