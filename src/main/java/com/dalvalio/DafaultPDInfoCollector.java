/*
 * Supplies a fixed call-home configuration and system details read from a shared, statically held
 * agent factory. getSystemDepenConfigInfo pairs a hard-coded profile with the seven event groups
 * that getEventGroupList builds fresh on each call. getSystemInfo, runEventAction and
 * getSystemDynamicProps read live data through agentFactory, so setAgentFactory must run first or
 * they return only empty strings. Because the field is static, every instance sees the same
 * factory, and a later setAgentFactory call replaces it for all of them. getModuleInfo,
 * checkConnectStatus and getRunningInfoList give constant answers that ignore their arguments.
 */
package com.dalvalio;

import com.dalvalio.entity.CallHomeMessageFormat;
import com.dalvalio.entity.EventActionInfo;
import com.dalvalio.entity.EventActionType;
import com.dalvalio.entity.EventGroupInfo;
import com.dalvalio.entity.ProfileInfo;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.entity.RunningInfoEntity;
import com.dalvalio.entity.SystemDependentConfigInfo;
import com.dalvalio.entity.SystemDynamicProps;
import com.dalvalio.entity.SystemInfoEntity;
import com.dalvalio.interfaces.PDInfoCollectorInterface;
import com.dalvalio.util.PDConstants;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.impl.SmartAgentImpl;
import com.cisco.nesla.agent.impl.common.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Default platform-dependent info collector that provides the built-in
 * event list and system information from the SmartAgentFactory.
 */
public class DafaultPDInfoCollector implements PDInfoCollectorInterface {
	/**
	 * Shared by all instances and null until setAgentFactory runs; both readers, getSystemInfo and
	 * getProperHostname, check it for null, so an unset factory yields empty values rather than an
	 * exception.
	 */
	private static SmartAgentFactory agentFactory;

	/**
	 * Builds new lists and objects on every call, so a caller may change the result without
	 * affecting later calls. It holds seven groups in a fixed order: syslog, diagnostic, full
	 * inventory, delta inventory, test, crash and configuration, with 2, 3, 2, 1, 2, 2 and 2
	 * actions, 14 in all. Every action is built with an empty parameter and two false flags; only
	 * the diagnostic group includes a file action.
	 */
	private List<EventGroupInfo> getEventGroupList() {
		List<EventGroupInfo> eventGroupList = new ArrayList<EventGroupInfo>();
		// 1.1 for syslog
		List<EventActionInfo> syslogActionList = new ArrayList<EventActionInfo>();
		syslogActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		syslogActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		// The fifth constructor argument is false here and for the diagnostic and configuration
		// groups, but true for both inventory groups, the test group and the crash group.
		EventGroupInfo sysGroup = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_SYSLOG, "",
				PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, false, syslogActionList);
		eventGroupList.add(sysGroup);
		// 1.2 for diagnostic
		List<EventActionInfo> diagnosticActionList = new ArrayList<EventActionInfo>();
		diagnosticActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		diagnosticActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		diagnosticActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_FILE, false, false, ""));
		EventGroupInfo diagnosticGroup = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_DIAG, "",
				PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, false, diagnosticActionList);
		eventGroupList.add(diagnosticGroup);
		// 1.3 for inventory-full
		List<EventActionInfo> inventory_fullActionList = new ArrayList<EventActionInfo>();
		inventory_fullActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		inventory_fullActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		// Both inventory groups share one group type and differ only by subtype, full here and
		// delta below; the other groups pass an empty subtype, except crash.
		EventGroupInfo inven_full_group = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_INVENTORY,
				PDConstants.CH_PF_EVENT_INVENTORY_SUBTYPE_FULL, PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, true,
				inventory_fullActionList);
		eventGroupList.add(inven_full_group);
		// 1.4 for inventory-delta
		List<EventActionInfo> inventory_deltaActionList = new ArrayList<EventActionInfo>();
		inventory_deltaActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		EventGroupInfo inven_delta_group = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_INVENTORY,
				PDConstants.CH_PF_EVENT_INVENTORY_SUBTYPE_DELTA, PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, true,
				inventory_deltaActionList);
		eventGroupList.add(inven_delta_group);
		// 1.5 for test
		List<EventActionInfo> testActionList = new ArrayList<EventActionInfo>();
		testActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		testActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		EventGroupInfo testGroup = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_TEST, "",
				PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, true, testActionList);
		eventGroupList.add(testGroup);
		// 1.6 for CRASH
		List<EventActionInfo> crashActionList = new ArrayList<EventActionInfo>();
		crashActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		crashActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		EventGroupInfo crashGroup = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_CRASH,
				PDConstants.CH_PF_EVENT_CRASH_SUBTYPE_SYSTEM, PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, true,
				crashActionList);
		eventGroupList.add(crashGroup);
		// 1.7 for configuration
		List<EventActionInfo> configurationActionList = new ArrayList<EventActionInfo>();
		configurationActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		configurationActionList.add(new EventActionInfo(EventActionType.CH_EVENT_ACTION_TYPE_CMD, false, false, ""));
		EventGroupInfo configGroup = new EventGroupInfo(true, PDConstants.CH_PF_EVENT_GROUP_TYPE_CONFIG, "",
				PDConstants.CH_EVENT_SUBSCRIBE_NORMAL, false, configurationActionList);
		eventGroupList.add(configGroup);
		return eventGroupList;
	}

	@Override
	public boolean checkConnectStatus() {
		// Always reports connected; no check of any kind is made.
		return true;
	}

	/**
	 * Returns the system dependent part of CR settings.
	 * 
	 * @return the system dependent part of CR settings
	 */
	@Override
	public SystemDependentConfigInfo getSystemDepenConfigInfo() {

		SystemDependentConfigInfo sysConfInfo;

		// The profile is rebuilt on each call with a fixed name, HTTP transport switched on, a
		// one-entry address list and XML message format.
		ProfileInfo tacProfile = new ProfileInfo();

		tacProfile.setProfileName("CiscoTAC-1");
		tacProfile.setHttpTransportFlg(true);

		List<String> httpURLList = new ArrayList<String>();
		httpURLList.add("https://tools.cisco.com/its/service/oddce/services/DDCEService");
		tacProfile.setHttpURLlist(httpURLList);

		tacProfile.setMsgFormat(CallHomeMessageFormat.CH_MSG_FORMAT_XML);

		// get event group list
		List<EventGroupInfo> eventGroupList = this.getEventGroupList();
		sysConfInfo = new SystemDependentConfigInfo();
		sysConfInfo.setTacProfileInfo(tacProfile);
		sysConfInfo.setSupportedEventDetaillist(eventGroupList);
		return sysConfInfo;
	}

	/**
	 * Returns an instance of SystemInfo for the specified module. All fields
	 * are empty.
	 * 
	 * @param moduleName
	 *            The name of the module.
	 * @return SystemInfo instance
	 */
	@Override
	public SystemInfoEntity getModuleInfo(String moduleName, String... options) {
		// All eight fields are set to empty strings whatever moduleName or options hold, so none
		// of them is null in the result.
		SystemInfoEntity sysInfo = new SystemInfoEntity();
		sysInfo.setProductName("");
		sysInfo.setProductSerialNumber("");
		sysInfo.setSwVersion("");
		sysInfo.setPartNumber("");
		sysInfo.setSysDesc("");
		sysInfo.setProductSeries("");
		sysInfo.setHwVersion("");
		sysInfo.setSysObjId("");
		return sysInfo;
	}

	/**
	 * Returns chassis information. This would translate to systemDetails in
	 * XML.
	 * 
	 * @return the instance of SystemInfo
	 */
	@Override
	public SystemInfoEntity getSystemInfo(String... options) {

		// Starts from the same all-empty entity as getModuleInfo, so when any link of the chain
		// below is missing the caller still gets empty strings, not nulls.
		SystemInfoEntity sysInfo = new SystemInfoEntity();
		sysInfo.setProductName("");
		sysInfo.setProductSerialNumber("");
		sysInfo.setSwVersion("");
		sysInfo.setPartNumber("");
		sysInfo.setSysDesc("");
		sysInfo.setProductSeries("");
		sysInfo.setHwVersion("");
		sysInfo.setSysObjId("");
		// The three checks run left to right and stop at the first null, so getUDI is only called
		// on a present implementation. Only product name, serial number and series are then
		// filled; the other five fields stay empty.
		if ((agentFactory != null) && (agentFactory.getPdImpl() != null)
				&& (agentFactory.getPdImpl().getUDI() != null)) {
			sysInfo.setProductName(agentFactory.getPdImpl().getUDI().getPID());
			sysInfo.setProductSerialNumber(agentFactory.getPdImpl().getUDI().getSN());
			// The series is the PID with a suffix appended: a PID of ABC-100 gives ABC-100-Series.
			// A null PID would give null-Series, since Java string concatenation prints null.
			sysInfo.setProductSeries(agentFactory.getPdImpl().getUDI().getPID() + "-Series");
		}
		return sysInfo;
	}

	/**
	 * Gets the output of the specified event action. Only the
	 * "show host name" command is answered, with the host name; any other
	 * action yields an empty string.
	 * 
	 * @param eventActionInfo
	 *            the command of event action
	 * @return the command output text
	 */
	@Override
	public String runEventAction(EventActionInfo eventActionInfo, int index, final String... options) {

		// Comparing from the constant side means a null action type or parameter just fails the
		// match, while a null eventActionInfo itself throws. The parameter test ignores case, so
		// SHOW HOST NAME is answered too; index and options are never read.
		if (EventActionType.CH_EVENT_ACTION_TYPE_CMD.equals(eventActionInfo.getAction_type())) {
			if ("show host name".equalsIgnoreCase(eventActionInfo.getAction_param())) {
				return getProperHostname();
			}
		}
		return ""; // no output for other cases
	}

	/**
	 * Set SmartAgentFactory instance.
	 */
	public static void setAgentFactory(SmartAgentFactory saf) {
		// Replaces the factory for every instance at once; passing null sends all later calls back
		// to empty results.
		agentFactory = saf;
	}

	@Override
	public List<RunningInfoEntity> getRunningInfoList(PublishEventInfo eventInfo, int seqN) {
		// Callers get null rather than an empty list, whatever the event or sequence number.
		return null; // no running information
	}

	/**
	 * Returns SystemDynamicProps object.
	 */
	@Override
	public SystemDynamicProps getSystemDynamicProps(String... parameters) {
		// Only the host name is set, and it is an empty string whenever getProperHostname finds no
		// usable agent.
		SystemDynamicProps rlt = new SystemDynamicProps();
		String hostName = getProperHostname();
		rlt.setHostName(hostName);
		return rlt;
	}

	private String getProperHostname() {
		// The guards run in order, no factory, agent disabled, then no agent, and each returns an
		// empty string before the cast below can be reached.
		if (agentFactory == null) {
			return "";
		}
		if (!agentFactory.isAgentEnabled()) {
			return "";
		}
		if (agentFactory.getSmartAgent() == null) {
			return "";
		}
		// The agent is cast to SmartAgentImpl, which throws ClassCastException if the factory
		// hands back another implementation; its request handler and that handler's PI
		// implementation both go to Utility.getProperHostnameForCallhome, whose result is returned
		// unchanged.
		return Utility.getProperHostnameForCallhome(
				((SmartAgentImpl) agentFactory.getSmartAgent()).getSmartAgentRequestHandler(),
				((SmartAgentImpl) agentFactory.getSmartAgent()).getSmartAgentRequestHandler().getPiImpl());
	}

}
