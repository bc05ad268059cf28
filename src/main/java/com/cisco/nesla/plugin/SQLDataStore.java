/*
 * Stores and restores a smart-agent tenant's data in relational tables through plain JDBC. Each
 * public operation opens a fresh connection into the shared conn field, calls private helpers that
 * all work through that same field, and closes it in its finally block. The tenant row in
 * T_SA_TENANTS is looked up by context id, and every child table points at that row's sa_te_id_pk
 * value. Saves insert the tenant row first, read its key back, and then insert child rows keyed by
 * it. Loads, updates and deletes match child rows through a subquery on the context id. SQL
 * failures are logged and rethrown as SmartAgentException with an insert, retrieve, update or
 * delete status code.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.SmartAgentStatusCode;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.impl.datastore.TenantCertDTO;
import com.cisco.nesla.agent.impl.datastore.TenantCommStatusDTO;
import com.cisco.nesla.agent.impl.datastore.TenantContextDTO;
import com.cisco.nesla.agent.impl.datastore.TenantEntitlementDTO;
import com.cisco.nesla.agent.impl.datastore.TenantSchedulerDTO;
import com.cisco.nesla.agent.impl.datastore.TenantTransportDTO;
import com.cisco.nesla.agent.impl.datastore.UDIDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQL implementation of IDataStore for saving and retrieving all data related
 * to a tenant.
 */
@XmlRootElement
public class SQLDataStore implements IDataStore {

	private static final Logger log = LoggerFactory.getLogger(SQLDataStore.class.getName());
	
	/**
	 * Connection settings kept by the constructor or init and passed to
	 * DriverManager.getConnection on every public call; nothing here opens a connection ahead of
	 * time.
	 */
	private String dbUrl;
	private String user;
	private String password;
	/**
	 * Reassigned by each public operation to a newly opened connection and closed in that
	 * operation's finally block. The private helpers read this field rather than taking a
	 * connection argument, so they only work while a public method has it open.
	 */
	private Connection conn;

	/**
	 * Class.forName loads and registers the JDBC driver so DriverManager can find it later. If
	 * loading throws, the three assignments after it are skipped: the error is only logged, and
	 * the settings stay null for later calls.
	 */
	public SQLDataStore(String jdbcDriver, String dbUrl, String user, String password) {
		try {
			Class.forName(jdbcDriver);
			this.dbUrl = dbUrl;
			this.user = user;
			this.password = password;
		} catch (Exception e) {
			log.error("Error occured: {}", e);
		}
	}

	/**
	 * Repeats the constructor's work so the store can be pointed at another database. Every later
	 * operation opens its own connection, so it uses the new settings without any reconnect step
	 * here.
	 */
	@Override
	public void init(String jdbcDriver, String dbUrl, String user, String password) {
		try {
			Class.forName(jdbcDriver);
			this.dbUrl = dbUrl;
			this.user = user;
			this.password = password;
		} catch (Exception e) {
			log.error("Error occurred while "
					+ "initing: {}", e);
		}
	}

	/**
	 * Closes whatever connection the last operation left in conn. Every operation already closes
	 * it in its finally block, and JDBC defines close on an already closed connection as having no
	 * effect.
	 */
	@Override
	public void shutdown() {
		try {
			if (conn != null) conn.close();
		} catch (Exception e) {
			log.error("Error occurred while shutting down: {}", e);
		}
	}

	/**
	 * Writes a complete tenant: the tenant row first, then states, communication status,
	 * certificates, transport, scheduler jobs, license info and license usage. Every list in the
	 * DTO and the evaluation update time must be non-null, because the helpers iterate or
	 * dereference them. The connection stays in JDBC's default auto-commit mode, so each statement
	 * commits on its own, and rows written before a failing step stay in the tables.
	 */
	@Override
	public synchronized void saveTenantContext(TenantContextDTO tenantContext)
			throws SmartAgentException {
		try {
			log.debug("Inserting tenant context for tenant {}.", tenantContext.getTenantContextId());
			conn = DriverManager.getConnection(dbUrl, user, password);
			PreparedStatement ps = conn.prepareStatement(insertTenants ());
			ps.setString(1, tenantContext.getTenantContextId());
			// A null UDI is allowed: each of its six columns is then bound to SQL NULL.
			ps.setString(2, tenantContext.getUdi() != null ? tenantContext.getUdi().getPID() : null);
			ps.setString(3, tenantContext.getUdi() != null ? tenantContext.getUdi().getSN() : null);
			ps.setString(4, tenantContext.getUdi() != null ? tenantContext.getUdi().getVID() : null);
			ps.setString(5, tenantContext.getUdi() != null ? tenantContext.getUdi().getSUVI() : null);
			ps.setString(6, tenantContext.getUdi() != null ? tenantContext.getUdi().getUUID() : null);
			ps.setString(7, tenantContext.getUdi() != null ? tenantContext.getUdi().getHostIdentifier() : null);
			// sa_te_id_pk is not supplied here. The next step reads back the value the database
			// stored for it.
			ps.executeUpdate();
			ps.close();
			
			// Child rows carry the tenant's numeric key rather than the context id, so the key
			// must be fetched after the insert and before any child save.
			int tenantId = findPersistedTenantByTenantContextId(tenantContext.getTenantContextId());
			saveStates(tenantContext, tenantId);
			saveCommStatus(tenantContext.getCommStatus(), tenantId);
			saveCertData(tenantContext.getCertInfo(), tenantId);
			saveTransportInfo(tenantContext.getTransportInfo(), tenantId);
			saveScheduledJobInfo(tenantContext.getSchedulerInfo(), tenantId);
			// License info goes in before license usage. On load, usage rows are matched to info
			// entries by tag, so both tables have to be written from the same list.
			saveLicenseInfo(tenantContext.getEntitlementInfo(), tenantId);
			saveLicenseUsage(tenantContext.getEntitlementInfo(), tenantId);
			log.debug("Tenant Context has been successfully inserted for tenant {}.", tenantContext.getTenantContextId());
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert tenant context info for " +
					"tenant: " + tenantContext.getTenantContextId());
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed,
					e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("Error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Rebuilds a full TenantContextDTO from every table. When no tenant matches, the result still
	 * carries the requested id, with no UDI, default state values and empty lists, because each
	 * helper tolerates zero rows.
	 */
	@Override
	public synchronized TenantContextDTO loadTenantContext(String tenantContextId)
			throws SmartAgentException {
		TenantContextDTO tenant = new TenantContextDTO();
		tenant.setTenantContextId(tenantContextId);
		try {
			log.debug("Retrieving tenant context for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			PreparedStatement ps = conn.prepareStatement(getTenants());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			// Only the first matching tenant row is used. With no row, the UDI is left unset
			// instead of raising an error.
			if (rs.next()) {
				UDIDTO udi = new UDIDTO();
				udi.setPID(rs.getString("sa_te_udi_pid"));
				udi.setSN(rs.getString("sa_te_udi_sn"));
				udi.setVID(rs.getString("sa_te_udi_vid"));
				udi.setSUVI(rs.getString("sa_te_udi_suvi"));
				udi.setUUID(rs.getString("sa_te_udi_uuid"));
				udi.setHostIdentifier(rs.getString("sa_te_udi_host_id"));
				tenant.setUdi(udi);
			}
			rs.close();
			ps.close();
			// Each helper queries its own table through a subquery on the context id, so none of
			// them needs the numeric key.
			loadStates(tenant, tenantContextId);
			loadCommStatus (tenant, tenantContextId);
			loadCertData(tenant, tenantContextId);
			loadTransportInfo(tenant, tenantContextId);
			loadScheduledJobInfo(tenant, tenantContextId);
			// Keyed by license tag, so the usage columns read second can be merged into the
			// entitlement objects created from the info rows.
			Map<String, TenantEntitlementDTO> entitlementMap = new HashMap<String, TenantEntitlementDTO>();
			loadLicenseInfo(entitlementMap, tenantContextId);
			loadLicenseUsage(entitlementMap, tenantContextId);
			// The list follows HashMap iteration order, not table order. Callers cannot expect
			// entitlements back in the order they were saved.
			List<TenantEntitlementDTO> entitlements = new ArrayList<TenantEntitlementDTO>(entitlementMap.values());
			tenant.setEntitlementInfo(entitlements);
			log.debug("Tenant Context has been successfully retrieved for tenant {}.", tenantContextId);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get tenant " +
					"context info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Resolves the tenant key, then deletes the rows of each child table that point at it and
	 * removes the tenant row last. Usage rows go before the license-info rows they share tags
	 * with, and the tenant row outlives every row keyed by its id until the final statement.
	 */
	@Override
	public synchronized void deleteTenantContext(String tenantContextId)
			throws SmartAgentException {
		try {
			log.debug("Deleting tenant context for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			PreparedStatement ps = conn.prepareStatement(getTenants());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			// The result of next() is not tested, so the code expects a tenant with this context
			// id to exist.
			rs.next();

			int tenantId = rs.getInt("sa_te_id_pk");
			// A single Statement is reused for the eight deletes below; each executeUpdate runs
			// one DELETE on its own.
			Statement stmt = conn.createStatement();

			String query1 = "DELETE FROM T_SA_LICENSE_USAGES"
					+ " WHERE sa_lu_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query1);

			String query2 = "DELETE FROM T_SA_LICENSE_INFO"
					+ " WHERE sa_li_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query2);

			String query3 = "DELETE FROM T_SA_SCHEDULER"
					+ " WHERE sa_sc_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query3);

			String query4 = "DELETE FROM T_SA_TRANSPORT"
					+ " WHERE sa_tr_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query4);

			String query5 = "DELETE FROM T_SA_DATA"
					+ " WHERE sa_da_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query5);

			String query6 = "DELETE FROM T_SA_COMM_STATUS"
					+ " WHERE sa_cs_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query6);

			String query7 = "DELETE FROM T_SA_STATES"
					+ " WHERE sa_st_id_fk = '" + tenantId + "'";
			stmt.executeUpdate(query7);

			// Removing the parent row only after all child tables have been cleared keeps no child
			// row pointing at a missing tenant between statements.
			String query8 = "DELETE FROM T_SA_TENANTS"
					+ " WHERE sa_te_id_pk = '" + tenantId + "'";
			stmt.executeUpdate(query8);
			
			log.debug("Tenant Context has been successfully deleted for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to delete tenant " +
					"context info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}

	}

	/**
	 * Inserts the tenant row plus its certificates, transport entries, states and communication
	 * status. Scheduler jobs and entitlements are not written here; saveSchedulerInfo and
	 * saveEntitlementInfo add them later by looking up the same tenant key. The same null rules as
	 * saveTenantContext apply to the lists and the evaluation update time.
	 */
	@Override
	public synchronized void saveTenant(TenantContextDTO tenantContext)
			throws SmartAgentException {
		try {
			log.debug("Inserting tenant {}.", tenantContext.getTenantContextId());
			conn = DriverManager.getConnection(dbUrl, user, password);
			PreparedStatement ps = conn.prepareStatement(insertTenants ());
			ps.setString(1, tenantContext.getTenantContextId());
			ps.setString(2, tenantContext.getUdi() != null ? tenantContext.getUdi().getPID() : null);
			ps.setString(3, tenantContext.getUdi() != null ? tenantContext.getUdi().getSN() : null);
			ps.setString(4, tenantContext.getUdi() != null ? tenantContext.getUdi().getVID() : null);
			ps.setString(5, tenantContext.getUdi() != null ? tenantContext.getUdi().getSUVI() : null);
			ps.setString(6, tenantContext.getUdi() != null ? tenantContext.getUdi().getUUID() : null);
			ps.setString(7, tenantContext.getUdi() != null ? tenantContext.getUdi().getHostIdentifier() : null);
			ps.executeUpdate();
			ps.close();
			
			// The key must exist before any helper runs, because every child insert binds it as
			// parameter 1.
			int tenantId = findPersistedTenantByTenantContextId(tenantContext.getTenantContextId());
			saveCertData(tenantContext.getCertInfo(), tenantId);
			saveTransportInfo(tenantContext.getTransportInfo(), tenantId);
			saveStates(tenantContext, tenantId);
			saveCommStatus(tenantContext.getCommStatus(), tenantId);
			log.debug("Tenant {} has been successfully inserted.", tenantContext.getTenantContextId());
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert tenant: ", tenantContext.getTenantContextId());
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed,
					e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Loads only what transport and certificate handling needs: the UDI, the certificate rows, the
	 * transport entries and the root certificate type from the states table.
	 */
	@Override
	public synchronized TenantContextDTO loadTenantPluginInfo(
			String tenantContextId) throws SmartAgentException {
		TenantContextDTO tenant = new TenantContextDTO();
		tenant.setTenantContextId(tenantContextId);
		try {
			log.debug("Retrieving tenant plugin info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			PreparedStatement ps = conn.prepareStatement(getTenants());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			// The result of next() is not tested before reading the UDI columns, so the code
			// expects the tenant row to exist.
			rs.next();
			UDIDTO udi = new UDIDTO();
			udi.setPID(rs.getString("sa_te_udi_pid"));
			udi.setSN(rs.getString("sa_te_udi_sn"));
			udi.setVID(rs.getString("sa_te_udi_vid"));
			udi.setSUVI(rs.getString("sa_te_udi_suvi"));
			udi.setUUID(rs.getString("sa_te_udi_uuid"));
			udi.setHostIdentifier(rs.getString("sa_te_udi_host_id"));
			tenant.setUdi(udi);
			rs.close();
			ps.close();
			loadCertData(tenant, tenantContextId);
			loadTransportInfo(tenant, tenantContextId);
			// The root certificate type lives in the states row, not in T_SA_DATA, so it needs its
			// own query after the certificate rows are loaded.
			int rootCert = loadRootCert(tenantContextId);
			tenant.setSaRootCert(rootCert);
			log.debug("Tenant plugin info has been successfully retrieved for tenant {}.", tenantContextId);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get tenant " +
					"plugin info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Overwrites the states row and the communication status rows of an existing tenant.
	 * updateStates does not set the root certificate type, which is changed only through
	 * updateTrustStore. The evaluation update time must be non-null because it is dereferenced
	 * unconditionally.
	 */
	@Override
	public synchronized void updateTestInfo(TenantContextDTO tenantContext)
			throws SmartAgentException {
		String tenantContextId = tenantContext.getTenantContextId();
		try {
			log.debug("Updating test info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			// Parameter positions follow the SET order in updateStates, which drops the root
			// certificate column present in insertStates. From position 12 onward the indexes are
			// therefore one lower than in saveStates.
			PreparedStatement ps1 = conn.prepareStatement(updateStates());
			ps1.setBoolean(1, tenantContext.isPlrEnabled());
			ps1.setBoolean(2, tenantContext.isUtilityEnabled());
			ps1.setInt(3, tenantContext.getCurrentState());
			ps1.setInt(4, tenantContext.getMode());
			ps1.setBoolean(5, tenantContext.isInEvaluation());
			ps1.setString(6, tenantContext.getEvaluationPeriodRemaining());
			ps1.setTimestamp(7, new Timestamp(tenantContext
					.getEvaluationUpdateTime().getTime()));
			ps1.setString(8, tenantContext.getProductInstanceID());
			ps1.setString(9, tenantContext.getSmartAccountName());
			ps1.setString(10, tenantContext.getVirtualAccountName());
			ps1.setBoolean(11, tenantContext.isAllowRestricted());
			ps1.setTimestamp(12, tenantContext.getAuthorizationInit() != null ?
					new Timestamp(tenantContext.getAuthorizationInit().getTime()) : null);
			ps1.setTimestamp(13, tenantContext.getOocStartAt() != null ?
					new Timestamp(tenantContext.getOocStartAt().getTime()) : null);
			ps1.setTimestamp(14, tenantContext.getAuthorizationExpiredAt() != null ?
					new Timestamp(tenantContext.getAuthorizationExpiredAt().getTime()) : null);
			ps1.setTimestamp(15,tenantContext.getEvaluationExpiredAt() != null ?
					new Timestamp(tenantContext.getEvaluationExpiredAt().getTime()) : null);
			// Position 16 feeds the subquery that maps the context id to the tenant key.
			ps1.setString(16, tenantContextId);
			ps1.executeUpdate();
			ps1.close();

			PreparedStatement ps2 = conn.prepareStatement(updateCommStatus());
			// One UPDATE per DTO, matched by communication type. A type with no stored row updates
			// nothing, and no insert takes its place.
			for (TenantCommStatusDTO commStatus : tenantContext.getCommStatus()) {
				ps2.setInt(1, commStatus.getCommunicationState());
				ps2.setTimestamp(2, commStatus.getLastAttempt()!= null ?
						new Timestamp(commStatus.getLastAttempt().getTime()) : null);
				ps2.setString(3, commStatus.getLastReason());
				ps2.setTimestamp(4, commStatus.getNextAttempt() != null ?
						new Timestamp(commStatus.getNextAttempt().getTime()) : null);
				ps2.setInt(5, commStatus.getCommunicationType());
				ps2.setString(6, tenantContextId);
				ps2.executeUpdate();
			}
			ps2.close();
			log.debug("Test info has been successfully updated for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to update test " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Reads back only the fields that updateTestInfo writes, the state columns and the
	 * communication status list. The other DTO fields keep their defaults.
	 */
	@Override
	public synchronized TenantContextDTO loadTestInfo(String tenantContextId)
			throws SmartAgentException {
		TenantContextDTO tenant = new TenantContextDTO();
		tenant.setTenantContextId(tenantContextId);
		try {
			log.debug("Retrieving test info for tenant {}.", tenantContextId);
			// The helpers below read the conn field, so the connection has to be opened here even
			// though this method runs no statement itself.
			conn = DriverManager.getConnection(dbUrl, user, password);

			loadStates(tenant, tenantContextId);
			loadCommStatus(tenant, tenantContextId);
			log.debug("Test info has been successfully retrieved for tenant {}.", tenantContextId);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to " +
					"get test info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Replaces stored certificate text per certificate type, then the tenant's root certificate
	 * type in the states row. A certificate whose type has no stored row updates nothing, so new
	 * types need saveTenant or saveTenantContext to have inserted them.
	 */
	@Override
	public synchronized void updateTrustStore(TenantContextDTO tenantContext)
			throws SmartAgentException {
		String tenantContextId = tenantContext.getTenantContextId();
		try {
			log.debug("Updating certificate info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			PreparedStatement ps1 = conn.prepareStatement(updateCertData());
			// The certificate type binds to sa_da_idx, the same column saveCertData writes it to
			// and loadCertData reads it from.
			for (TenantCertDTO cert : tenantContext.getCertInfo()) {
				ps1.setString(1, cert.getCertData());
				ps1.setInt(2, cert.getCertType());
				ps1.setString(3, tenantContextId);
				ps1.executeUpdate();
			}
			ps1.close();

			// Uses its own statement because the root certificate type lives in T_SA_STATES rather
			// than in the certificate table.
			PreparedStatement ps2 = conn.prepareStatement(updateRootCert());
			ps2.setInt(1, tenantContext.getSaRootCert());
			ps2.setString(2, tenantContextId);
			ps2.executeUpdate();
			ps2.close();
			log.debug("Certificate info has been successfully updated for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to update certificate info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Returns a DTO carrying only the certificate list and root certificate type. The UDI, states
	 * and the other lists are left at their defaults.
	 */
	@Override
	public synchronized TenantContextDTO loadTrustStore(
			String tenantContextId) throws SmartAgentException {
		TenantContextDTO tenant = new TenantContextDTO();
		tenant.setTenantContextId(tenantContextId);
		try {
			log.debug("Retrieving certificate info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			loadCertData(tenant, tenantContextId);
			int rootCert = loadRootCert(tenantContextId);
			tenant.setSaRootCert(rootCert);
			log.debug("Certificate info has been successfully retrieved for tenant {}.", tenantContextId);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get certificate " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Removes every certificate row of the tenant in one statement. The root certificate type in
	 * the states row is left as it is.
	 */
	@Override
	public synchronized void deleteTrustStore(String tenantContextId)
			throws SmartAgentException {
		try {
			log.debug("Deleting certificate info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			PreparedStatement ps = conn.prepareStatement(deleteCertData());
			ps.setString(1, tenantContextId);
			ps.executeUpdate();
			ps.close();
			log.debug("Certificate info has been successfully deleted for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to delete certificate " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Adds one scheduler row for an existing tenant by wrapping the DTO in a one-element list for
	 * the batch insert helper. It always inserts, so a job already stored gets a second row;
	 * updateSchedulerInfo changes an existing one.
	 */
	@Override
	public synchronized void saveSchedulerInfo(
			TenantSchedulerDTO schedulerInfo, String tenantContextId)
					throws SmartAgentException {
		try {
			log.debug("Inserting scheduler info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			// Fails with DBRetrieveFailed, wrapped again as DBInsertFailed, when no tenant has
			// this context id, since the key cannot be read.
			int tenantId = findPersistedTenantByTenantContextId(tenantContextId);
			List<TenantSchedulerDTO> schedulerInfoList = new ArrayList<TenantSchedulerDTO>();
			schedulerInfoList.add(schedulerInfo);
			saveScheduledJobInfo(schedulerInfoList, tenantId);
			log.debug("Scheduler info has been successfully inserted for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert scheduler info for " +
					"tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, 
					e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Updates the rows matching both the job number and the tenant's context id. A job that has no
	 * row for this tenant updates nothing.
	 */
	@Override
	public synchronized void updateSchedulerInfo(
			TenantSchedulerDTO schedulerInfo, String tenantContextId)
					throws SmartAgentException {
		try {
			log.debug("Updating scheduler info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			PreparedStatement ps = conn.prepareStatement(updateScheduledJobInfo());
			// Positions follow the SET order of updateScheduledJobInfo, which differs from the
			// insert order. Here the attempt count is 4 and the last-attempt time is 5, then job
			// 11 and context id 12.
			ps.setTimestamp(1, schedulerInfo.getJobTime() != null ?
					new Timestamp(schedulerInfo.getJobTime().getTime()) : null);
			ps.setBoolean(2, schedulerInfo.isExecuting());
			ps.setTimestamp(3, schedulerInfo.getExecutingTime() != null ?
					new Timestamp(schedulerInfo.getExecutingTime().getTime()) : null);
			ps.setInt(4, schedulerInfo.getNumAttempts());
			ps.setTimestamp(5, schedulerInfo.getLastAttemptTime() != null ?
					new Timestamp(schedulerInfo.getLastAttemptTime().getTime()) : null);
			ps.setBoolean(6, schedulerInfo.isCanceledFlag());
			ps.setBoolean(7, schedulerInfo.isRecurringFlag());
			ps.setTimestamp(8, schedulerInfo.getInitialRun() != null ?
					new Timestamp(schedulerInfo.getInitialRun().getTime()) : null);
			ps.setBoolean(9, schedulerInfo.isFailed());
			ps.setString(10, schedulerInfo.getErrMsg());
			ps.setInt(11, schedulerInfo.getJob());
			ps.setString(12, tenantContextId);
			ps.executeUpdate();
			ps.close();
			log.debug("Scheduler info has been successfully updated for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to update scheduler " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Returns the tenant's scheduler jobs, or an empty list when there are none. The throwaway DTO
	 * only serves as the carrier that loadScheduledJobInfo fills.
	 */
	@Override
	public synchronized List<TenantSchedulerDTO> loadSchedulerInfo(
			String tenantContextId) throws SmartAgentException {
		try {
			log.debug("Retrieving scheduler info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			TenantContextDTO tenant = new TenantContextDTO();
			loadScheduledJobInfo(tenant, tenantContextId);
			log.debug("Scheduler info has been successfully retrieved for tenant {}.", tenantContextId);
			return tenant.getSchedulerInfo();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get scheduler " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Deletes every row of the tenant with this job number. Position 1 is the job and position 2
	 * the context id, matching deleteScheduledJobInfo.
	 */
	@Override
	public synchronized void deleteSchedulerInfo(String tenantContextId,
			int job) throws SmartAgentException {
		try {
			log.debug("Deleting scheduler info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			PreparedStatement ps = conn.prepareStatement(deleteScheduledJobInfo());
			ps.setInt(1, job);
			ps.setString(2, tenantContextId);
			ps.executeUpdate();
			ps.close();
			log.debug("Scheduler info has been successfully deleted for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to delete scheduler " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBDeleteFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Inserts the info rows and then the usage rows for each entitlement of an existing tenant,
	 * under the key looked up on this connection. It never updates, so tags that are already
	 * stored get duplicate rows.
	 */
	@Override
	public synchronized void saveEntitlementInfo(
			List<TenantEntitlementDTO> entitlementInfo,
			String tenantContextId) throws SmartAgentException {
		try {
			log.debug("Inserting entitlement info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);
			int tenantId = this.findPersistedTenantByTenantContextId(tenantContextId);
			this.saveLicenseInfo(entitlementInfo, tenantId);
			this.saveLicenseUsage(entitlementInfo, tenantId);
			log.debug("Entitlement info has been successfully inserted for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert entitlement info for tenant: " + tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed,
					e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("Error occurred while closing the connection: {}", se);
			}
		}
	}

	/**
	 * Updates existing info and usage rows matched by tag and context id. The index column is not
	 * touched, and tags with no stored row update nothing. Every entitlement needs non-null
	 * requested and mode dates, since both are dereferenced.
	 */
	@Override
	public synchronized void updateEntitlementInfo(
			List<TenantEntitlementDTO> entitlementInfo,
			String tenantContextId) throws SmartAgentException {
		try {
			log.debug("Updating entitlement info for tenant {}.", tenantContextId);
			conn = DriverManager.getConnection(dbUrl, user, password);

			PreparedStatement ps1 = conn.prepareStatement(updateLicenseInfo());
			// The tag goes in position 3 for the info update but position 6 for the usage update,
			// following the SET lists in updateLicenseInfo and updateLicenseUsage.
			for (TenantEntitlementDTO entitlement : entitlementInfo) {
				ps1.setString(1, entitlement.getFeature());
				ps1.setString(2, entitlement.getDescription());
				ps1.setString(3, entitlement.getTag());
				ps1.setString(4, tenantContextId);
				ps1.executeUpdate();
			}
			ps1.close();

			PreparedStatement ps2 = conn.prepareStatement(updateLicenseUsage());
			for (TenantEntitlementDTO entitlement : entitlementInfo) {
				ps2.setString(1, entitlement.getVersion());
				ps2.setInt(2, entitlement.getRequestedCount());
				ps2.setTimestamp(3, new Timestamp(entitlement.getRequestedDate()
						.getTime()));
				ps2.setInt(4, entitlement.getMode());
				ps2.setTimestamp(5, new Timestamp(entitlement.getModeTime()
						.getTime()));
				ps2.setString(6, entitlement.getTag());
				ps2.setString(7, tenantContextId);
				ps2.executeUpdate();
			}
			ps2.close();
			log.debug("Entitlement info has been successfully updated for tenant {}.", tenantContextId);
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to update entitlement info " +
					"for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, se);
		} catch (Exception e) {
			throw new SmartAgentException(SmartAgentStatusCode.DBUpdateFailed, e);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException se) {
				log.error("An error occurred while closing the connection: {}", se);
			}
		}
	}

	@Override
	@XmlTransient
	public TenantManager getTenantManager() {
		return null;
	}

	@Override
	public void setTenantManager(TenantManager tenantManager) {
		
	}
	
	/**
	 * Maps a context id to the tenant's numeric key on the caller's open connection. If several
	 * tenant rows share the context id, whichever one the database returns first is used. SQL
	 * errors come back as DBRetrieveFailed.
	 */
	private synchronized int findPersistedTenantByTenantContextId(String tenantContextId)
			throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(getTenants());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			rs.next();
			int tenantId = rs.getInt("sa_te_id_pk");
			rs.close();
			ps.close();
			return tenantId;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed,
					se);
		}
	}
	
	/**
	 * Inserts the single states row of a tenant. Unlike updateStates, it also writes the root
	 * certificate type, at position 13. Optional timestamps become SQL NULL when absent, but the
	 * evaluation update time is dereferenced directly and must be present.
	 */
	private synchronized void saveStates (TenantContextDTO tenantContext, int tenantId)
			throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertStates());
			ps.setInt(1, tenantId);
			ps.setBoolean(2, tenantContext.isPlrEnabled());
			ps.setBoolean(3, tenantContext.isUtilityEnabled());
			ps.setInt(4, tenantContext.getCurrentState());
			ps.setInt(5, tenantContext.getMode());
			ps.setBoolean(6, tenantContext.isInEvaluation());
			ps.setString(7, tenantContext.getEvaluationPeriodRemaining());
			ps.setTimestamp(8, new Timestamp(tenantContext
					.getEvaluationUpdateTime().getTime()));
			ps.setString(9, tenantContext.getProductInstanceID());
			ps.setString(10, tenantContext.getSmartAccountName());
			ps.setString(11, tenantContext.getVirtualAccountName());
			ps.setBoolean(12, tenantContext.isAllowRestricted());
			ps.setInt(13, tenantContext.getSaRootCert());
			ps.setTimestamp(14, tenantContext.getAuthorizationInit() != null ?
					new Timestamp(tenantContext.getAuthorizationInit().getTime()) : null);
			ps.setTimestamp(15, tenantContext.getOocStartAt() != null ?
					new Timestamp(tenantContext.getOocStartAt().getTime()) : null);
			ps.setTimestamp(16, tenantContext.getAuthorizationExpiredAt() != null ?
					new Timestamp(tenantContext.getAuthorizationExpiredAt().getTime()) : null);
			ps.setTimestamp(17,tenantContext.getEvaluationExpiredAt() != null ?
					new Timestamp(tenantContext.getEvaluationExpiredAt().getTime()) : null);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert state info for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * Queues one insert per communication status and sends them together with executeBatch. An
	 * empty list adds no rows.
	 */
	private synchronized void saveCommStatus (List<TenantCommStatusDTO> commStatuses,
			int tenantId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertCommStatus());
			for (TenantCommStatusDTO commStatus : commStatuses) {
				ps.setInt(1, tenantId);
				ps.setInt(2, commStatus.getCommunicationType());
				ps.setInt(3, commStatus.getCommunicationState());
				ps.setTimestamp(4, commStatus.getLastAttempt()!= null ?
						new Timestamp(commStatus.getLastAttempt().getTime()) : null);
				ps.setString(5, commStatus.getLastReason());
				ps.setTimestamp(6, commStatus.getNextAttempt() != null ?
						new Timestamp(commStatus.getNextAttempt().getTime()) : null);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert " +
					"communication status for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * The certificate type is stored as sa_da_idx. It is the key that updateCertData matches on
	 * and that loadCertData maps back to certType.
	 */
	private synchronized void saveCertData (List<TenantCertDTO> certs, int tenantId)
			throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertCertData());
			for (TenantCertDTO cert : certs) {
				ps.setInt(1, tenantId);
				ps.setInt(2, cert.getCertType());
				ps.setString(3, cert.getCertData());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert certificate info for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * One batched row per transport entry. Mode and type are stored as integers next to the URL.
	 */
	private synchronized void saveTransportInfo (List<TenantTransportDTO> transportInfo, int tenantId)
			throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertTransportInfo());
			for (TenantTransportDTO transport : transportInfo) {
				ps.setInt(1, tenantId);
				ps.setInt(2, transport.getTransportMode());
				ps.setInt(3, transport.getTransportType());
				ps.setString(4, transport.getUrl());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert transport info for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * One batched row per job. The positions follow insertScheduledJobInfo, where the last-attempt
	 * time (4) comes before the executing flag (5) and the attempt count is 7.
	 */
	private synchronized void saveScheduledJobInfo (List<TenantSchedulerDTO> scheduledJobs,
			int tenantId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertScheduledJobInfo());
			for (TenantSchedulerDTO scheduledJob : scheduledJobs) {
				ps.setInt(1, tenantId);
				ps.setInt(2, scheduledJob.getJob());
				ps.setTimestamp(3, scheduledJob.getJobTime() != null ?
						new Timestamp(scheduledJob.getJobTime().getTime()) : null);
				ps.setTimestamp(4, scheduledJob.getLastAttemptTime() != null ?
						new Timestamp(scheduledJob.getLastAttemptTime().getTime()) : null);
				ps.setBoolean(5, scheduledJob.isExecuting());
				ps.setTimestamp(6, scheduledJob.getExecutingTime() != null ?
						new Timestamp(scheduledJob.getExecutingTime().getTime()) : null);
				ps.setInt(7, scheduledJob.getNumAttempts());
				ps.setBoolean(8, scheduledJob.isCanceledFlag());
				ps.setBoolean(9, scheduledJob.isRecurringFlag());
				ps.setTimestamp(10, scheduledJob.getInitialRun() != null ?
						new Timestamp(scheduledJob.getInitialRun().getTime()) : null);
				ps.setBoolean(11, scheduledJob.isFailed());
				ps.setString(12, scheduledJob.getErrMsg());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert scheduled job info for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * Writes tag, feature and description per entitlement. The tag is what loadLicenseInfo keys
	 * its map by and what usage rows refer to.
	 */
	private synchronized void saveLicenseInfo (List<TenantEntitlementDTO> entitlements,
			int tenantId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertLicenseInfo());
			for (TenantEntitlementDTO entitlement : entitlements) {
				ps.setInt(1, tenantId);
				ps.setString(2, entitlement.getTag());
				ps.setString(3, entitlement.getFeature());
				ps.setString(4, entitlement.getDescription());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert license info for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * Writes the usage half of each entitlement. sa_lu_tag_fk carries the same tag as the matching
	 * info row so the two halves can be joined on load. The requested and mode dates must be
	 * non-null.
	 */
	private synchronized void saveLicenseUsage (List<TenantEntitlementDTO> entitlements,
			int tenantId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(insertLicenseUsage());
			for (TenantEntitlementDTO entitlement : entitlements) {
				ps.setInt(1, tenantId);
				ps.setInt(2, entitlement.getIndex());
				ps.setString(3, entitlement.getTag());
				ps.setString(4, entitlement.getVersion());
				ps.setInt(5, entitlement.getRequestedCount());
				ps.setTimestamp(6, new Timestamp(entitlement.getRequestedDate().getTime()));
				ps.setInt(7, entitlement.getMode());
				ps.setTimestamp(8, new Timestamp(entitlement.getModeTime().getTime()));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.close();
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to insert license " +
					"usage for tenant: ", tenantId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBInsertFailed, se);
		}
	}
	
	/**
	 * Copies the first matching states row into the given DTO and returns that same object. With
	 * no row, the DTO is returned unchanged; with several, the rest are ignored.
	 */
	private synchronized TenantContextDTO loadStates (TenantContextDTO tenant,
			String tenantContextId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(getStates());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				tenant.setPlrEnabled(rs.getBoolean("sa_st_reserve_enable"));
				tenant.setUtilityEnabled(rs.getBoolean("sa_st_utility_enable"));
				tenant.setCurrentState(rs.getInt("sa_st_state"));
				tenant.setMode(rs.getInt("sa_st_mode"));
				tenant.setInEvaluation(rs.getBoolean("sa_st_use_eval"));
				tenant.setEvaluationPeriodRemaining(rs.getString("sa_st_eval_period"));
				tenant.setEvaluationUpdateTime(rs.getTimestamp("sa_st_eval_update_time"));
				tenant.setProductInstanceID(rs.getString("sa_st_piid"));
				tenant.setSmartAccountName(rs.getString("sa_st_smart_account"));
				tenant.setVirtualAccountName(rs.getString("sa_st_virtual_account"));
				tenant.setAllowRestricted(rs.getBoolean("sa_st_export_allowed"));
				tenant.setSaRootCert(rs.getInt("sa_st_root_cert_type"));
				tenant.setAuthorizationInit(rs.getTimestamp("sa_st_authorized_time"));
				tenant.setOocStartAt(rs.getTimestamp("sa_st_ooc_time"));
				tenant.setAuthorizationExpiredAt(rs.getTimestamp("sa_st_auth_expire_time"));
				tenant.setEvaluationExpiredAt(rs.getTimestamp("sa_st_eval_expire_time"));
			}
			rs.close();
			ps.close();
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get state info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Builds a new list from all matching rows and replaces the DTO's communication status list
	 * with it, even when the list is empty.
	 */
	private synchronized TenantContextDTO loadCommStatus (TenantContextDTO tenant,
			String tenantContextId) throws SmartAgentException {
		List<TenantCommStatusDTO> commStatuses = new ArrayList<TenantCommStatusDTO>();
		try {
			PreparedStatement ps = conn.prepareStatement(getCommStatus());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TenantCommStatusDTO commStatus = new TenantCommStatusDTO();
				commStatus.setCommunicationType(rs.getInt("sa_cs_type"));
				commStatus.setCommunicationState(rs.getInt("sa_cs_state"));
				commStatus.setLastAttempt(rs.getTimestamp("sa_cs_last_attempt"));
				commStatus.setLastReason(rs.getString("sa_cs_last_reason"));
				commStatus.setNextAttempt(rs.getTimestamp("sa_cs_next_attempt"));
				commStatuses.add(commStatus);
			}
			rs.close();
			ps.close();
			tenant.setCommStatus(commStatuses);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get communication " +
					"status for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Each row becomes one certificate entry. sa_da_idx is read back as the certificate type,
	 * mirroring saveCertData.
	 */
	private synchronized TenantContextDTO loadCertData (TenantContextDTO tenant,
			String tenantContextId) throws SmartAgentException {
		List<TenantCertDTO> certs = new ArrayList<TenantCertDTO>();
		try {
			PreparedStatement ps = conn.prepareStatement(getCertData());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TenantCertDTO cert = new TenantCertDTO();
				cert.setCertType(rs.getInt("sa_da_idx"));
				cert.setCertData(rs.getString("sa_da_data"));
				certs.add(cert);
			}
			rs.close();
			ps.close();
			tenant.setCertInfo(certs);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get certificate " +
					"info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Replaces the DTO's transport list with one entry per stored row, in the order the database
	 * returns them.
	 */
	private synchronized TenantContextDTO loadTransportInfo (TenantContextDTO tenant,
			String tenantContextId) throws SmartAgentException {
		List<TenantTransportDTO> transportInfo = new ArrayList<TenantTransportDTO>();
		try {
			PreparedStatement ps = conn.prepareStatement(getTransportInfo());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TenantTransportDTO transport = new TenantTransportDTO();
				transport.setTransportMode(rs.getInt("sa_tr_transport"));
				transport.setTransportType(rs.getInt("sa_tr_type"));
				transport.setUrl(rs.getString("sa_tr_url"));
				transportInfo.add(transport);
			}
			rs.close();
			ps.close();
			tenant.setTransportInfo(transportInfo);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get transport info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Reads every scheduler row of the tenant, whatever its job number, into a new list that
	 * replaces the DTO's scheduler info.
	 */
	private synchronized TenantContextDTO loadScheduledJobInfo (TenantContextDTO tenant,
			String tenantContextId) throws SmartAgentException {
		List<TenantSchedulerDTO> scheduledJobs = new ArrayList<TenantSchedulerDTO>();
		try {
			PreparedStatement ps = conn.prepareStatement(getScheduledJobInfo());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TenantSchedulerDTO scheduledJob = new TenantSchedulerDTO();
				scheduledJob.setJob(rs.getInt("sa_sc_job"));
				scheduledJob.setJobTime(rs.getTimestamp("sa_sc_time"));
				scheduledJob.setLastAttemptTime(rs.getTimestamp("sa_sc_last_attempt_time"));
				scheduledJob.setExecuting(rs.getBoolean("sa_sc_executing"));
				scheduledJob.setExecutingTime(rs.getTimestamp("sa_sc_executing_time"));
				scheduledJob.setNumAttempts(rs.getInt("sa_sc_attempts"));
				scheduledJob.setCanceledFlag(rs.getBoolean("sa_sc_cancelled"));
				scheduledJob.setRecurringFlag(rs.getBoolean("sa_sc_recurring"));
				scheduledJob.setInitialRun(rs.getTimestamp("sa_sc_initial_time"));
				scheduledJob.setFailed(rs.getBoolean("sa_sc_failed"));
				scheduledJob.setErrMsg(rs.getString("sa_sc_failed_reason"));
				scheduledJobs.add(scheduledJob);
			}
			rs.close();
			ps.close();
			tenant.setSchedulerInfo(scheduledJobs);
			return tenant;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get scheduled job info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Creates one entitlement per info row and keys it by tag. If two rows share a tag, the later
	 * one replaces the earlier; for example, two rows with tag T leave one entry, holding the
	 * second row's feature and description.
	 */
	private synchronized Map<String, TenantEntitlementDTO> loadLicenseInfo (
			Map<String, TenantEntitlementDTO> entitlementMap,
			String tenantContextId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(getLicenseInfo());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				TenantEntitlementDTO entitlement = new TenantEntitlementDTO();
				entitlement.setTag(rs.getString("sa_li_tag"));
				entitlement.setFeature(rs.getString("sa_li_feature"));
				entitlement.setDescription(rs.getString("sa_li_description"));
				entitlementMap.put(entitlement.getTag(), entitlement);
			}
			rs.close();
			ps.close();
			return entitlementMap;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get license info for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Fills usage columns into the entitlements that loadLicenseInfo already put in the map, so
	 * that method must run first on the same map. For example, with info tags A and B and one
	 * usage row for A, A gets version, count and dates while B keeps its defaults.
	 */
	private synchronized Map<String, TenantEntitlementDTO> loadLicenseUsage (
			Map<String, TenantEntitlementDTO> entitlementMap,
			String tenantContextId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(getLicenseUsage());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String tag = rs.getString("sa_lu_tag_fk");
				// Looks up the object created from the info row with this tag; the usage fields
				// below are written straight into it.
				TenantEntitlementDTO entitlement = entitlementMap.get(tag);
				entitlement.setIndex(rs.getInt("sa_lu_index"));
				entitlement.setVersion(rs.getString("sa_lu_version"));
				entitlement.setRequestedCount(rs.getInt("sa_lu_count"));
				entitlement.setRequestedDate(rs.getTimestamp("sa_lu_time"));
				entitlement.setMode(rs.getInt("sa_lu_mode"));
				entitlement.setModeTime(rs.getTimestamp("sa_lu_mode_time"));
				// Puts back the same object under the same key, so the map's size does not change.
				entitlementMap.put(tag, entitlement);
			}
			rs.close();
			ps.close();
			return entitlementMap;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get license usage for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * Returns the root certificate type from the tenant's states row. The result of next() is not
	 * tested, so the code expects that row to exist.
	 */
	private synchronized int loadRootCert (String tenantContextId) throws SmartAgentException {
		try {
			PreparedStatement ps = conn.prepareStatement(getRootCert());
			ps.setString(1, tenantContextId);
			ResultSet rs = ps.executeQuery();
			rs.next();
			int rootCert = rs.getInt("sa_st_root_cert_type");
			rs.close();
			ps.close();
			return rootCert;
		} catch (SQLException se) {
			String exceptionMessage = String.format("Failed to get root cert for tenant: ", tenantContextId);
			log.error(exceptionMessage, se);
			throw new SmartAgentException(SmartAgentStatusCode.DBRetrieveFailed, se);
		}
	}
	
	/**
	 * The question marks below are bound by position. Any change to a column list must be mirrored
	 * in the setter indexes of every caller that uses it.
	 */
	private String insertTenants () {
		return "INSERT INTO T_SA_TENANTS (sa_te_tcid, sa_te_udi_pid, sa_te_udi_sn, sa_te_udi_vid, " +
				"sa_te_udi_suvi, sa_te_udi_uuid, sa_te_udi_host_id) " +
				"VALUES (?, ?, ?, ?, ?, ?, ?)";
	}
	
	/**
	 * Seventeen columns with matching placeholders. saveStates binds them in this order, with the
	 * tenant key first.
	 */
	private String insertStates () {
		return "INSERT INTO T_SA_STATES (sa_st_id_fk, sa_st_reserve_enable, sa_st_utility_enable, " +
				"sa_st_state, sa_st_mode, sa_st_use_eval, sa_st_eval_period, sa_st_eval_update_time, " +
				"sa_st_piid, sa_st_smart_account, sa_st_virtual_account, sa_st_export_allowed, " +
				"sa_st_root_cert_type, sa_st_authorized_time, sa_st_ooc_time, sa_st_auth_expire_time, " +
				"sa_st_eval_expire_time)" +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}
	
	private String insertCommStatus () {
		return "INSERT INTO T_SA_COMM_STATUS (sa_cs_id_fk, sa_cs_type, sa_cs_state, " +
				"sa_cs_last_attempt, sa_cs_last_reason, sa_cs_next_attempt)" +
				"VALUES (?, ?, ?, ?, ?, ?)";
	}
	
	private String insertCertData () {
		return "INSERT INTO T_SA_DATA (sa_da_id_fk, sa_da_idx, sa_da_data)" +
				"VALUES (?, ?, ?)";
	}
	
	private String insertTransportInfo() {
		return "INSERT INTO T_SA_TRANSPORT (sa_tr_id_fk, sa_tr_transport, sa_tr_type, sa_tr_url)" +
				"VALUES (?, ?, ?, ?)";
	}
	
	private String insertScheduledJobInfo () {
		return "INSERT INTO T_SA_SCHEDULER (sa_sc_id_fk, sa_sc_job, sa_sc_time, " +
				"sa_sc_last_attempt_time, sa_sc_executing, sa_sc_executing_time, sa_sc_attempts, " +
				"sa_sc_cancelled, sa_sc_recurring, sa_sc_initial_time, sa_sc_failed, sa_sc_failed_reason)" +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}
	
	private String insertLicenseInfo () {
		return "INSERT INTO T_SA_LICENSE_INFO (sa_li_id_fk, sa_li_tag, sa_li_feature, sa_li_description)" +
				"VALUES (?, ?, ?, ?)";
	}
	
	/**
	 * sa_lu_tag_fk holds the entitlement tag, the value that ties each usage row to its
	 * license-info row.
	 */
	private String insertLicenseUsage () {
		return "INSERT INTO T_SA_LICENSE_USAGES (sa_lu_id_fk, sa_lu_index, sa_lu_tag_fk, " +
				"sa_lu_version, sa_lu_count, sa_lu_time, sa_lu_mode, sa_lu_mode_time)" +
				"VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
	}
	
	/**
	 * Selects every column so callers can read both the key sa_te_id_pk and the UDI columns from
	 * the same row.
	 */
	private String getTenants () {
		return "SELECT * FROM T_SA_TENANTS " +
				"WHERE sa_te_tcid = ?";
	}
	
	/**
	 * This and the following queries take only the context id and resolve the tenant key inside
	 * the database with an IN subquery. Callers therefore need no prior key lookup.
	 */
	private String getStates () {
		return "SELECT * FROM T_SA_STATES " +
				"WHERE sa_st_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getCommStatus () {
		return "SELECT * FROM T_SA_COMM_STATUS " +
				"WHERE sa_cs_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getCertData () {
		return "SELECT * FROM T_SA_DATA " +
				"WHERE sa_da_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getTransportInfo() {
		return "SELECT * FROM T_SA_TRANSPORT " +
				"WHERE sa_tr_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getScheduledJobInfo () {
		return "SELECT * FROM T_SA_SCHEDULER " +
				"WHERE sa_sc_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getLicenseInfo () {
		return "SELECT * FROM T_SA_LICENSE_INFO " +
				"WHERE sa_li_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getLicenseUsage () {
		return "SELECT * FROM T_SA_LICENSE_USAGES " +
				"WHERE sa_lu_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	private String getRootCert () {
		return "SELECT sa_st_root_cert_type FROM T_SA_STATES " +
				"WHERE sa_st_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Changes only the root certificate type, leaving every other state column as it is.
	 */
	private String updateRootCert () {
		return "UPDATE T_SA_STATES " +
				"SET sa_st_root_cert_type = ? " +
				"WHERE sa_st_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Sets every state column except the root certificate type. The final placeholder, the
	 * sixteenth, is the context id for the subquery.
	 */
	private String updateStates () {
		return "UPDATE T_SA_STATES " +
				"SET sa_st_reserve_enable = ?, sa_st_utility_enable = ?, " +
				"sa_st_state = ?, sa_st_mode = ?, sa_st_use_eval = ?, sa_st_eval_period = ?, " +
				"sa_st_eval_update_time = ?, sa_st_piid = ?, " +
				"sa_st_smart_account = ?, sa_st_virtual_account = ?, sa_st_export_allowed = ?, " +
				"sa_st_authorized_time = ?, sa_st_ooc_time = ?, " +
				"sa_st_auth_expire_time = ?, sa_st_eval_expire_time = ? " +
				"WHERE sa_st_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Matches on communication type as well as tenant, so each DTO updates only the row of its own
	 * type.
	 */
	private String updateCommStatus () {
		return "UPDATE T_SA_COMM_STATUS " +
				"SET sa_cs_state = ?, sa_cs_last_attempt = ?, " +
				"sa_cs_last_reason = ?, sa_cs_next_attempt = ? " +
				"WHERE sa_cs_type = ? AND sa_cs_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Matches on sa_da_idx, the certificate type, so each certificate replaces only the stored
	 * data of its own type.
	 */
	private String updateCertData () {
		return "UPDATE T_SA_DATA " +
				"SET sa_da_data = ? " +
				"WHERE sa_da_idx = ? AND sa_da_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Eleven SET placeholders, then the job number and the context id. updateSchedulerInfo binds
	 * twelve positions in this order.
	 */
	private String updateScheduledJobInfo () {
		return "UPDATE T_SA_SCHEDULER " +
				"SET sa_sc_time = ?, sa_sc_executing = ?, sa_sc_executing_time = ?, sa_sc_attempts = ?, " +
				"sa_sc_last_attempt_time = ?, sa_sc_cancelled = ?, " +
				"sa_sc_recurring = ?, sa_sc_initial_time = ?, sa_sc_failed = ?, sa_sc_failed_reason = ? " +
				"WHERE sa_sc_job = ? AND sa_sc_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Matches on the tag, so the tag itself cannot be changed by an update; only feature and
	 * description change.
	 */
	private String updateLicenseInfo () {
		return "UPDATE T_SA_LICENSE_INFO " +
				"SET sa_li_feature = ?, sa_li_description = ? " +
				"WHERE sa_li_tag = ? AND sa_li_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * The index column is absent from the SET list, so an update keeps the index stored at insert
	 * time.
	 */
	private String updateLicenseUsage () {
		return "UPDATE T_SA_LICENSE_USAGES " +
				"SET sa_lu_version = ?, sa_lu_count = ?, sa_lu_time = ?, " +
				"sa_lu_mode = ?, sa_lu_mode_time = ? " +
				"WHERE sa_lu_tag_fk = ? AND sa_lu_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}

	/**
	 * Removes every certificate row of the tenant, whatever its type.
	 */
	private String deleteCertData () {
		return "DELETE FROM T_SA_DATA " +
				"WHERE sa_da_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
	/**
	 * Matches both the job number and the tenant, so other jobs of the same tenant are kept.
	 */
	private String deleteScheduledJobInfo () {
		return "DELETE FROM T_SA_SCHEDULER " +
				"WHERE sa_sc_job = ? AND sa_sc_id_fk IN (" +
						"SELECT sa_te_id_pk FROM T_SA_TENANTS " +
						"WHERE sa_te_tcid = ?)";
	}
	
}
