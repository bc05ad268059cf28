package com.cisco.nesla.agent;

import com.cisco.nesla.agent.impl.common.I18nHandler;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnum;

/**
 * JAXB writes and reads these constants by their names as strings, not by the numeric codes, so
 * renaming a constant changes its XML form.
 */
@XmlEnum(String.class)
public enum SmartAgentStatusCode {
	/**
	 * The numeric codes are not contiguous: no constant uses 3, 4, 5 or 7. So a code must not be
	 * taken as the ordinal, and the numbers must stay fixed because each one indexes the message
	 * key table below.
	 */
	Success(0),
	ErrorMalloc(1),
	ErrorNullPointer(2),
	ErrorBadInputParams(6),
	ErrorBadHandle(8),
	ErrorNotFound(9),
	ErrorNotSupported(10),
	ErrorAlreadyInit(11),
	ErrorNotInit(12),
	ErrorSMFailToCreate(13),
	ErrorSMFailToRun(14),
	ErrorSMFailToInit(15),
	ErrorSMFailToDestroy(16),
	ErrorMsgParse(17),
	ErrorMsgBuild(18),
	ErrorNotEnabled(19),
	ErrorInvalidRequest(20),
	ErrorInit(21),
	ErrorFailToSetState(22),
	ErrorUnsupportedResponse(23),
	ErrorInvalidResponse(24),
	ErrorStorageFailToStore(25),
	ErrorStorageFailToRetrieve(26),
	ErrorNullCcoIdToken(27),
	ErrorMatchIdentifier(28),
	ErrorMatchVendor(29),
	ErrorMatchNonce(30),
	ErrorCommDisabled(31),
	ErrorCommSend(32),
	ErrorCommResponse(33),
	ErrorCommUnknown(34),
	ErrorSMPostNotAllow(35),
	ReqMsgMissingMandatoryField(36),
	ResponseError(37),
	ErrorPINotInit(38),
	ErrorAlreadyEnabled(39),
	ErrorAlreadyRegistered(40),
	CertInvalid(41),
	CertExpired(42),
	ErrorNotRegistered(43),
	CSRGenerationError(44),
	VerifySignatureFailed(45),				// Failure to verify Authorization Response
	GenerateSignatureFailed(46),
	SignCertVerificationFailed(47),
	NodeCertVerificationFailed(48),
	ParseCertificateFailed(49),
	CryptoRootCAImportFailed(50),
	ErrorTagInvalid(51),
	ErrorStandby(52),
	RegistrationInProgress(53),
	ErrorCommRetry(54),
	AuthRenewInProgress(55),
	IdCertRenewInProgress(56),
	ErrorNoUdiChange(57),
	ErrorCallhomeServiceOff(58),
	MsgExecInProgress(59), 					// Authorization/Renewal loop is in progress
	MsgExecInProgLocked(60),				// Timer thread is in progress
	CertMatchesSubsetUdis(61),				// PI Supplied UDI is not subset of registered udis
	StorageGroupChangeIncomplete(62),		// Storage group change incomplete for 'X' tenants
	StorageMgmtNotInit(63),					// Storage Management is not initialized
	ErrorTSPathNotChanged(64),				// Truststore Path not changed
	ErrorCryptoInitNotCompleted(65),		// Crypto Plugin initialization is not completed
	ErrorNotInUnidentified(66),				// Tenant is not in UNIDENTIFIED state
	ErrorPlatformPathInvalid(67),			// Platform path is invalid
	ErrorPlatformUdiInvalid(68),			// Platform UDI is invalid
	PLRNotEnabled(69),						// Permanent License Reservation feature is not enabled
	PLRAlreadyInstalled(70),				// PLR auth code is already installed
	PLRInvalidAuthCode(71),					// PLR auth code is invalid
	PLRNoReservationProcess(72),			// PLR reservation process is not started
	PLRNoAuthCodeInstalled(73),				// PLR No auth code installed and init process in progress
	UtilityReportingEnabled(74),			// Utility Reporting feature already enabled
	ConversionNoCallBackRegistered(75),		// Conversion callbacks are not registered
	ConversionNotAllowed(76),				// Conversion is not allowed
	ConversionInProgress(77),				// Conversion is in progress, try cancel operation
	ConversionAlreadyStarted(78),			// Conversion initiated already
	ConversionNotEnabled(79),				// Conversion is not enabled
	ConversionAlreadyDone(80),				// Conversion already done/failed/initiated
	ConversionFailed(81),					// Conversion failed
	ConversionCantBeStopped(82),			// Conversion can't be cancelled, smart license is authorized
	ErrorSpecificPLRNotAuthorized(83),		// AuthCode is not authorized to be used for PLR
	ExportControlAllowed(84),				// Export controlled feature allowed
	ExportControlNotAllowed(85),			// Export controlled feature not allowed 
	ExportRestricted(86),					// Export restricted
	NotExportRestrictedEntTag(87),			// Not Export restricted ent tag
	ExportRestrictedGlobalAllowed(88),		// Export restricted Global Allowed is set to true
	ExportChangeAuthorizationOnCSSM(89),	// Export has to be enabled on CSSM to change auth status
	ExportNoAuthorizationKey(90),			// No authorization key exists in smart agent storage
	ForceRegisterNotAllowed(91),			// Unregistered product need to be registered as other product instance 
	UtilityReportingNotAllowed(92),			// Utility Reporting is not allowed
	UtilityReportingNotEnabled(93),			// Utility Reporting is not enabled
	NotExportRestrictedFeature(94),			// Not Export restricted feature.
	ErrorNullSubsriptionId(95),  			// nullSubsriptionId or sessionId cause error
	ErrorReportingTime(96),     
	ErrorNoOperation(97),     
	ErrorCancelExportRetryFailed(98),
	ErrorNotAuthorized(99),
	DBInsertFailed(100),                    // Failure to insert into Database
	DBUpdateFailed(101),                    // Failure to update into Database
	DBRetrieveFailed(102),                  // Failure to retrieve from Database
	/**
	 * A new constant needs a message key added at the index equal to its code. Otherwise
	 * getMessage and getParameterizedMessage throw ArrayIndexOutOfBoundsException.
	 */
	DBDeleteFailed(103);                    // Failure to delete from Database
	
	/**
	 * The key table below must hold exactly one entry per code from 0 to the highest code (103),
	 * so it has 104 entries. Codes no constant uses hold "smartagent_notApplicable". For example,
	 * ErrorBadInputParams(6) reads "smartagent_illegalInputParams" at index 6, and index 7 is a
	 * filler entry. Entries may be shared or named differently from their constant:
	 * ConversionNotAllowed(76) maps to "smartagent_conversionNotEnabled".
	 */
	private final int value;
	// Message keys, indexed by status code value
	private final String[] messages = {
        "smartagent_successful",
		"smartagent_memory",
		"smartagent_nullPointerError",
		"smartagent_notApplicable",
		"smartagent_notApplicable",
		"smartagent_notApplicable",
		"smartagent_illegalInputParams",			// ILLEGAL_PARAMS
		"smartagent_notApplicable",
		"smartagent_illegalHandle",
		"smartagent_resourceNotFound",
		"smartagent_apiNotSupported",
		"smartagent_agentAlreadyInitialized",		// AGENT_ALREADY_INITIALIZED
		"smartagent_agentNotInitialized",			// AGENT_NOT_INITIALIZED
		"smartagent_stataMachineFailToCreate",		// STATE_MACHINE_FAIL_TO_CREATE
		"smartagent_stataMachineFailToRun",			// STATE_MACHINE_FAIL_TO_RUN
		"smartagent_failToInitialize",          // FailToInitialize (Initialize Failed)
		"smartagent_failToDestroy",					// FailToDestroy (Destroy failed)
		"smartagent_msgParsingError",               // SM_MSG_PARSING_ERROR (Failure to parse Smart Agent message)
		"smartagent_msgConstructionError",          // SM_MSG_CONSTRUCTION_ERROR (Failure to construct Smart Agent message)
		"smartagent_agentNotEnabled",               // AGENT_NOT_ENABLED
		"smartagent_invalidLicenseRequest",         // INVALID_LICENSE_REQUEST (Request to Registration, Authorization, or Renewal is not allowed in the current state)
		"smartagent_initializationError",     // INITIALIZATION_ERROR
		"smartagent_failedToSetAgentstate",  // FAILED_TO_SET_AGENT_STATE
		"smartagent_unsupportedResponse",           // UNSUPPORTED_RESPONSE (Response is not supported)
		"smartagent_invalidResponse",               // INVALID_RESPONSE (Response is not valid in the current state)
		"smartagent_failedToStoreData",      // FAILED_TO_STORE_DATA
		"smartagent_failedToRetrieveData",   // FAILED_TO_RETRIEVE_DATA
		"smartagent_emptyIdToken",                // EMPTY_ID_TOKEN
		"smartagent_productIdNotMatched",            // PRODUCT_ID_NOT_MATCHED
		"smartagent_vendorIdNotMatched",         // VENDOR_ID_NOT_MATCHED
		"smartagent_nounceStringNotMatched",               // Nonce String does not match in POST
		"smartagent_communicationDisabled",         // Communication failure - communication is disabled
		"smartagent_communicationSendError",        // Communication failure - send error
		"smartagent_communicationResponseError",    // Communication failure - response error
		"smartagent_unknownCommError",              // Unknown communication error.
		"smartagent_postReqNotAllowed", 			// POST loop ERROR
		"smartagent_missingMandatoryField", 		// Missing mandatory field in request message
		"smartagent_responseError",		// Error response to API Request
		"smartagent_pidpluginNotInitialized",					// Plugin not Initialized
		"smartagent_agentAlreadyEnabled",			// Agent already enabled
		"smartagent_agentAlreadyRegistered",		// Already registered
		"smartagent_invalidID",			// The ID certificate is invalid
		"smartagent_idCertificateExpired",	// Certificate has expired
		"smartagent_agentNotRegistered",	// Registration request cannot process before server register
		"smartagent_csrGenerationError",	// Error while generating the CSR		
		"smartagent_verifySignatureFailed",
		"smartagent_generateSignatureFailed", 
		"smartagent_signingCertificateFailed",	// signing certificate verification failed
		"smartagent_idCertificateFailed",	// ID certificate verification failed 
		"smartagent_parseCertificateFailed",
		"smartagent_caCerticiateFailed",		// Failed to import CA certificate
		"smartagent_invalidTag", 			// invalid dlc tag given
		"smartagent_requestNotAllowed",
		"smartagent_registrationInProgress",
		"smartagent_errInCommunication",					// error in communication
		"smartagent_authRenewInProgress",					// Authorization request is pending
		"smartagent_idCertRenewInProgress",					// ID Certificate renewal is in progress
		"smartagent_noUdiChanged", 							//No UID Change
		"smartagent_callhomeServiceTurnedOff", 				// Callhome service disabled on CSSM 
		"smartagent_exceutionisInProgress", 				// Authorization/Renewal loop is in progress
		"smartagent_exceutionLocked",						// Timer thread is in progress
		"smartagent_idcertMatches", 						// PI Supplied UDI is not subset of registered udis
		"smartagent_storageGroupIncomplete",      			// Storage group change incomplete for 'X' tenants 
		"smartagent_storageGroupNotInitialized",  			// Storage Management is not initialized
		"smartagent_truststoreNotChanged", 					// Truststore Path not changed
		"smartagent_cryptoNotCompleted", 					// Crypto Plugin initialization is not completed
		"smartagent_agentnotUnidentifiedState",				// Tenant is not in UNIDENTIFIED state
		"smartagent_paltformPathIsInvalid",				// Platform path is invalid
		"smartagent_paltformUdiIsInvalid",				// Platform UDI is invalid
		"smartagent_licenseIsNotEnabled",			// Permanent License Reservation feature is not enabled
		"smartagent_licenseAlreadyInstalled",	// PLR auth code is already installed
		"smartagent_authcodeIsInvalid",		// PLR auth code is invalid
		"smartagent_noResvProcessPending",	// PLR reservation process is not started
		"smartagent_noResvAuthCodeInstalled",	// PLR No auth code installed and init process in progress
		"smartagent_utilityIsEnabled",		// Utility Reporting feature already enabled
		"smartagent_noCallbacksRegistered",		// Conversion callbacks are not registered
		"smartagent_conversionNotEnabled",		// Conversion is not allowed
		"smartagent_conversionInProgress",		// Conversion is in progress, try cancel operation
		"smartagent_conversionAlreadyStarted",		// Conversion initiated already
		"smartagent_conversionAllowedNotSet",		// Conversion is not enabled
		"smartagent_conversionAlreadyDone",		// Conversion already done/failed/initiated
		"smartagent_conversionFailed",		// Conversion failed
		"smartagent_conversionCompletedOrPollingInProgress",	// SL to PLR Conversion can't be cancelled at this point
		"smartagent_errorNotAuthorized",
		"smartagent_export_featureAllowed",		// ExportControl feature allowed
		"smartagent_export_featureNotAllowed",	// ExportControl feature not allowed
		"smartagent_export_entRestricted",		// Export Restricted ent tag returned
		"smartagent_export_entNotRestricted",	// Not a Export Restricted ent tag
		"smartagent_export_globalAllowed",		// Export Restricted Global Allowed
		"smartagent_export_changeAuthorizationOnCSSM",	// Change export authorization on CSSM
		"smartagent_export_noAuthorizationKey",	// Authorization key not found
		"smartagent_forceRegister_notAllowed",	// Force registration not allowed
		"smartagent_utility_notAllowed",	// Utility reporting not allowed
		"smartagent_utility_notEnabled",	// Utility reporting not enabled
		"smartagent_export_featureNotRestricted",	// Export Control is None Restricted
		"smartagent_invalid_subscriptionId",	// SubsriptionId null or invalid
		"smartagent_invalid_reportingTime",	
        "smartagent_no_operation",	
		"smartagent_export_cancelRetryFailed",	
		"smartagent_not_authorized",	// not authorized
		"smartagent_db_insertFailed",	// DB Insert Failed
		"smartagent_db_updateFailed",	// DB Update Failed
		"smartagent_db_retrievalFailed",	// DB Retrieval Failed
		"smartagent_db_deleteFailed",	// DB Delete Failed
	};

    private SmartAgentStatusCode(int value) {
        this.value = value;
    }

    /**
     * Returns the numeric status code, not the ordinal. ErrorBadHandle returns 8 although it is
     * the fifth constant.
     */
    public int getValue() {
        return value;
    }
    
    public String getMessage(){
       // The message is always resolved in the English locale that I18nHandler supplies, whatever
       // the caller's default locale is.
       Locale loc = I18nHandler.getInstance().getEnglishLocale();
       String retString = getMessage(loc);
  
       return retString;

       }
    
    
    public String getMessage(Locale loc) {
        // The code value is used directly as an array index, so the lookup depends on the table
        // order above.
        String statusMsgKey = messages[value];
        String retString = getBundleValue(statusMsgKey, loc);
        
        return retString;
    }
    
    private  String getBundleValue(String key, Locale loc )
    {  	
    	String value =
    			I18nHandler.getInstance().
    			getString( key,
    			loc);
    	
    	return value;
    }
    
    public String getParameterizedMessage(Object... args) {
       // Like getMessage(), this always formats in the English locale. The arguments are passed on
       // unchanged to I18nHandler.formatString with the same key.
       Locale loc = I18nHandler.getInstance().getEnglishLocale();
       String statusMsgKey = messages[value];
       String retString = I18nHandler.getInstance().formatString(loc,statusMsgKey,args);
       return retString;
       
    }
}
