/*
 * Holds the debugging data returned for a tech-support request, plus the enums callers use to
 * describe transport, reporting mode, agent state, show commands, export status and usage-report
 * polling. The object is serialized to XML through JAXB and to JSON through Jackson, which skips
 * unknown properties when reading. Its one field, the test info, has a getter and setter pair. A
 * deprecated alias getter is hidden from JSON so the field is not written twice. Error text for a
 * status code comes from that code's English message.
 */
package com.cisco.nesla.agent;

import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.common.I18nHandler;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Locale;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class TechSupportInfo {
    
    /**
     * Types of Transport requested by PI/PD.
     */
    public enum TransportMode {
        TransportCallHome, TransportHTTP        
    };

    /**
     * Types of Utility Reporting Mode requested by PI/PD.
     */
    public enum UtilityReportingMode {
        Automatic, Voluntary        
    };
    
    /**
     * Types of Agent State requested by PI/PD.
     */
    public enum SmartAgentState {
		UNCONFIGURED,
		TRANSIENT,
		UNIDENTIFIED,
        REGISTERED,
        AUTHORIZED,
		OUT_OF_COMPLIANCE,
		AUTHORIZED_EXPIRED,
		NOT_AUTHORIZED;
		        
		private final int value;
		
		private SmartAgentState() {
            // Every constant uses this constructor, so each state's value equals its declaration
            // position: UNCONFIGURED is 0 and NOT_AUTHORIZED is 7.
            this.value = ordinal();            
        }
		
		private SmartAgentState(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}

		/**
		 * Searches all states one by one by value. An int outside 0 to 7 returns null, so callers
		 * must check the result before use.
		 */
		public static SmartAgentState valueOf(int i) {
			for(SmartAgentState type: SmartAgentState.values()) {
				if(type.getValue() == i) {
					return type;
				}
			}
			// No state has the given value
			return null;
		}
		
		public String toLocalizedString(Locale loc){
			String retValue = null;
			switch(this) {
				case UNCONFIGURED:
					retValue = I18nHandler.getInstance().getString( "smartagent_Unconfigured",loc);
					break;
				case UNIDENTIFIED:
					retValue = I18nHandler.getInstance().getString( "smartagent_unidentified",loc);
					break;
				case REGISTERED:
					retValue = I18nHandler.getInstance().getString( "smartagent_smartLicense_Registered",loc);
					break;
				case AUTHORIZED:
					retValue = I18nHandler.getInstance().getString( "smartagent_smartLicense_Authorized",loc);
					break;
				case OUT_OF_COMPLIANCE:
					retValue = I18nHandler.getInstance().getString( "smartagent_OutOfCompliance",loc);
					break;
				case AUTHORIZED_EXPIRED:
					retValue = I18nHandler.getInstance().getString( "smartagent_AuthorizedExpired",loc);
					break;
				// TRANSIENT and NOT_AUTHORIZED have no case, so they land here and return the
				// numeric value, for example "1" for TRANSIENT, instead of localized text.
				default:
					retValue = String.valueOf(this.getValue());
                    break;
			}
			return retValue;
		}
    };

	/**
     * Types of information requested by Customer.
     */
    public enum ShowCommandType {
    	ShowLicenseStatus,
    	ShowLicenseSummary,
    	ShowLicenseUDI,
    	ShowLicenseUsage,
    	ShowLicenseAll,
    	ShowLicenseTechSupport,
    	ShowRegistrationStatus,
    	ShowLicenseAuthorizationStatus,
    	ShowProductInstanceName,
    	ShowRumReportlist,
    	ShowRumReport,
    	ShowLicenseReservation,
    	ShowEventLog
	};
    
    /**
     * Types of Export Status requested by PI/PD.
     */
    public enum ExportStatus {
    	RESTRICTED_ALLOWED,
    	RESTRICTED_NOTALLOWED,
    	NOT_RESTRICTED,
	};
    
    public enum RumPollStatus {
    	OK,
    	RESEND,
    	IN_PROGRESS,
    	DROP
	};
		
	/**
	 * Copies the library-wide evaluation period so clients can read it from this public type.
	 */
	public static final long DEFAULT_EVAL_PERIOD = Constants.DEFAULT_EVALUATION_PERIOD;
	
	private TestInfo testInfo;
	
	public TestInfo getTestInfo() {
		return testInfo;
	}
	
	/**
	 * Method to get Test information used for debugging.
	 * 
	 * @return Instance of the <code>TestInfo</code> class
	 */
	@Deprecated
	@JsonIgnore
    public TestInfo getOtherInfo() {
        return testInfo;
    }

	public void setTestInfo(TestInfo testInfo) {
		this.testInfo = testInfo;
	}
	
	/**
	 * A null code gives null. Otherwise the message is always resolved in the English locale,
	 * whatever the caller's locale.
	 */
	public String getErrorMessage(SmartAgentStatusCode statusCode) {
		if(statusCode == null)
			return null;
		return statusCode.getMessage();
	}
	
	@Override
	public String toString() {
		return "TechSupportInfo [testInfo=" + testInfo + "]";
	}
}
