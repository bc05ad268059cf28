/*
 * Validation rules that run before agent operations: each method reads the current state from the
 * request handler's tech-support test info and either throws a SmartAgentException carrying a
 * status code or returns normally. The registration, authorization, renewal and deregistration
 * checks share one order: reservation (PLR) status first, then the platform's HA standby role,
 * then a switch on the agent state. The convert and export checks look only at the state. Of the
 * collaborators passed to the constructor, only the request handler and the platform-dependent
 * plugin are read here; the others are only traced.
 */
package com.cisco.nesla.agent.impl;

import com.cisco.nesla.agent.ISmartAgentPLR;
import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TestInfo;
import com.cisco.nesla.plugin.ICommunication;
import com.cisco.nesla.plugin.ICrypto;
import com.cisco.nesla.plugin.IPlatformDependent;
import com.cisco.nesla.plugin.IPlatformIndependent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the Rules class defines the enforcement logic for various SmartAgentImpl methods.
 */
public class Rules {
	protected static final Logger log = LoggerFactory.getLogger(Rules.class
			.getName());

	private SmartAgentRequestHandler smartAgentRequestHandler;

	private ICommunication commImpl;
	private IPlatformIndependent piImpl;
	private IPlatformDependent pdImpl;
	private ICrypto cryptoImpl;

	/**
	 * Only smartAgentRequestHandler and pdImpl are used by the checks below, so a caller that
	 * changes the communication, crypto or platform-independent plugin changes nothing in
	 * validation.
	 */
	public Rules(SmartAgentRequestHandler smartAgentRequestHandler,
			ICommunication commImpl, IPlatformIndependent piImpl,
			IPlatformDependent pdImpl, ICrypto cryptoImpl) {

		this.smartAgentRequestHandler = smartAgentRequestHandler;
		this.commImpl = commImpl;
		this.piImpl = piImpl;
		this.pdImpl = pdImpl;
		this.cryptoImpl = cryptoImpl;

		log.trace("Rules: commImpl" + this.commImpl);
		log.trace("Rules: piImpl" + this.piImpl);
		log.trace("Rules: pdImpl" + this.pdImpl);
		log.trace("Rules: cryptoImpl" + this.cryptoImpl);
	}

	/**
	 * Returns true or throws; the token check comes first, so an empty token is reported even on a
	 * standby unit or an unconfigured agent. For example, state REGISTERED with force false gives
	 * ErrorAlreadyRegistered, while with force true it returns true so registration can be redone.
	 */
	public boolean validateRegRequest(String token, boolean force)
			throws SmartAgentException {
		if (token == null || token.length() == 0)
			throw new SmartAgentException(
					SmartAgentStatusCode.ErrorNullCcoIdToken);

		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();
		// A null PLR status is treated like NONE, so an agent with no reservation data can still
		// register.
		if (ti.getPlrStatus() != null
				&& ti.getPlrStatus() != ISmartAgentPLR.PLRStatus.NONE) {
			throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);
		}
		if (pdImpl.getHARole() == IPlatformDependent.HARole.StandBy)
		{
			throw new SmartAgentException(
						SmartAgentStatusCode.ErrorStandby);
		}

		switch (ti.getCurrentState()) {

			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case REGISTERED:
			case AUTHORIZED:
			case AUTHORIZED_EXPIRED:
			case OUT_OF_COMPLIANCE:
			case TRANSIENT:
				if (!force)
					throw new SmartAgentException(
							SmartAgentStatusCode.ErrorAlreadyRegistered);
				break;

			case UNIDENTIFIED:
			// Any state not listed, UNIDENTIFIED included, falls through and is accepted.
			default:
				break;
		}
		return true;
	}

	/**
	 * Accepts every state except UNCONFIGURED and UNIDENTIFIED, after the PLR and standby checks;
	 * validateRumReport delegates here, so tightening this also tightens report validation.
	 */
	public boolean validateAuthRequest() throws SmartAgentException {

		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();

		if (ti.getPlrStatus() != null
				&& ti.getPlrStatus() != ISmartAgentPLR.PLRStatus.NONE) {
			throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);
		}
		if (pdImpl.getHARole() == IPlatformDependent.HARole.StandBy)
		{
			throw new SmartAgentException(
						SmartAgentStatusCode.ErrorStandby);
		}
		switch (ti.getCurrentState()) {

			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case UNIDENTIFIED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotRegistered);

			default:
				break;
		}
		return true;
	}

	/**
	 * Same gate as authorization: reservation installed, standby role, unconfigured or
	 * unregistered state each reject the renewal.
	 */
	public boolean validateRegRenewRequest() throws SmartAgentException {

		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();
		if (ti.getPlrStatus() != null && ti.getPlrStatus() != ISmartAgentPLR.PLRStatus.NONE)
			throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);

		if (pdImpl.getHARole() == IPlatformDependent.HARole.StandBy)
		{
			throw new SmartAgentException(
						SmartAgentStatusCode.ErrorStandby);
		}

		switch (ti.getCurrentState()) {

			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case UNIDENTIFIED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotRegistered);

			default:
				break;
		}
		return true;
	}

	/**
	 * Deregistration needs a registered, unreserved, non-standby agent, by the same three checks
	 * used for renewal.
	 */
	public boolean validateDeregRequest() throws SmartAgentException {

		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();
		if (ti.getPlrStatus() != null && ti.getPlrStatus() != ISmartAgentPLR.PLRStatus.NONE)
			throw new SmartAgentException(SmartAgentStatusCode.PLRAlreadyInstalled);

		if (pdImpl.getHARole() == IPlatformDependent.HARole.StandBy)
		{
			throw new SmartAgentException(
						SmartAgentStatusCode.ErrorStandby);
		}

		switch (ti.getCurrentState()) {

			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case UNIDENTIFIED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotRegistered);

			default:
				break;
		}
		return true;
	}

	/**
	 * Checks the state only, with no PLR or HA role test, and returns nothing, so callers rely on
	 * the exception alone.
	 */
	public void validateConvertRequest() throws SmartAgentException {
		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();
		switch (ti.getCurrentState()) {
			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case UNIDENTIFIED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotRegistered);

			default:
				break;
		}
	}

	/**
	 * A report is built from the registration's certificates, so it needs the same registered,
	 * unreserved agent as an authorization.
	 */
	public void validateRumReport() throws SmartAgentException {
		validateAuthRequest();
	}

	/**
	 * The inputs are checked before the state is read, so bad parameters are reported first. The
	 * device must equal "local" or "all" ignoring case: "LOCAL" passes, "remote" gives
	 * ErrorBadInputParams.
	 */
	public void validateExportAuthRequest(String featureName,
			String device) throws SmartAgentException {

		if (featureName == null || featureName.length() == 0)
			throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);

		if (!device.equalsIgnoreCase("local")
				&& !device.equalsIgnoreCase("all"))
			throw new SmartAgentException(SmartAgentStatusCode.ErrorBadInputParams);

		TestInfo ti = smartAgentRequestHandler.getTechSupportInfo()
				.getTestInfo();

		switch (ti.getCurrentState()) {

			case UNCONFIGURED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotEnabled);

			case UNIDENTIFIED:
				throw new SmartAgentException(
						SmartAgentStatusCode.ErrorNotRegistered);

			default:
				break;
		}

	}

}
