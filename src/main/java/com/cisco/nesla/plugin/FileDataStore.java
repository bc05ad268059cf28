/*
 * Stores each tenant's context as a Java-serialized object in its own file under a base directory,
 * and each tenant's pending RUM report map in a separate file. Every read opens a file,
 * deserializes it with SerializationUtils and closes it. Every write opens the file, which
 * truncates it, then serializes and closes. Failures at any step are logged rather than thrown, so
 * loads show them only as a null result and saves show them not at all. The update, save-into and
 * partial-delete methods share one read-modify-write cycle: loadTenantContext reads the whole
 * stored context, one list in it is merged or replaced, and the whole context is written back to
 * the same file. These partial writers do nothing when no context file exists, so
 * saveTenantContext or saveTenant must write the context first.
 */
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.SmartAgentException;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.impl.common.Constants;
import com.cisco.nesla.agent.impl.datastore.TenantCertDTO;
import com.cisco.nesla.agent.impl.datastore.TenantCommStatusDTO;
import com.cisco.nesla.agent.impl.datastore.TenantContextDTO;
import com.cisco.nesla.agent.impl.datastore.TenantEntitlementDTO;
import com.cisco.nesla.agent.impl.datastore.TenantSchedulerDTO;
import com.cisco.nesla.agent.impl.utility.RumReportCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the datastore with files instead of a database. Its only state is the base directory
 * and the tenant manager reference. Each call goes to disk with no cache in between, so each load
 * reads whatever the last write left in the file.
 */
@XmlRootElement
public class FileDataStore implements IDataStore {

	private static final Logger log = LoggerFactory.getLogger(FileDataStore.class.getName());

	/**
	 * Suffix used only for tenant context files. The pending RUM files built in savePendingRum and
	 * loadPendingRum carry no suffix, so the two kinds of file are told apart by name.
	 */
	private static final String extension = ".dat";

	/**
	 * Base directory, joined to each file name with a literal slash. It is neither checked nor
	 * created here, so a missing directory shows up later as a logged FileNotFoundException on
	 * every open.
	 */
	private String filePath;
	
	/**
	 * Kept only so getTenantManager can hand it back; nothing in this class reads it.
	 */
	protected TenantManager tenantManager;
	

	/**
	 * For example, a path of data and a tenant context id of abc give data/abc.dat as that
	 * tenant's context file.
	 */
	public FileDataStore(String filePath) {
		this.filePath = filePath;
	}

	/**
	* Does nothing; the file datastore needs no connection
	* 
	* @param jdbcDriver
	* @param dbUrl
	* @param user
	* @param password
	*/
	@Override
	public void init(String jdbcDriver, String dbUrl, String user, String password) {
        return;
	}

	/**
	* Does nothing; the file datastore holds no connection
	* 
	*/
	@Override
	public void shutdown() {
		return;
	}

	/**
	* Saves tenant context to the file datastore
	* 
	* @param tenantContext
	*/
	@Override
	public void saveTenantContext(TenantContextDTO tenantContext)
	{
		// A null context is ignored without logging, because the file name comes from the
		// context's id.
		if (tenantContext == null)
		{
			return;
		}
		String storeFilename = filePath + "/" + tenantContext.getTenantContextId() + extension;
		
        File outFile = new File(storeFilename);
        
        FileOutputStream fos = null;
        
		try
		{
			// Opening a FileOutputStream creates the file, or truncates an existing one, before
			// any bytes are written. If serialization fails below, the previous contents are
			// therefore already gone.
			fos = new FileOutputStream(outFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		// The catch above only logs and does not return. This check is what ends the method when
		// the file could not be opened, and it logs the same message a second time.
		if (fos == null)
		{
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
		
		try
		{
			// Any failure, such as a non-serializable member in the object graph, is caught and
			// logged. The stream is still closed below.
			SerializationUtils.serialize(tenantContext, fos);
		} catch (Exception e) 
		{
			log.error("unable to serialize tenant context: " + e);
		}
		
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileOutputStream" + storeFilename);
		}
		
	}

	/**
	* Loads tenant context with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @return TenantContextDTO
	*/
	@Override
	public TenantContextDTO loadTenantContext(String tenantContextId)
	{
		TenantContextDTO tenantContext = null;
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File inFile = new File(storeFilename);
        
        FileInputStream fis = null;
        
		try
		{
			// A missing file is the normal outcome for an unknown tenant id and ends in a null
			// return. The update and delete methods below treat that null as nothing to change.
			fis = new FileInputStream(inFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fis == null)
		{
			log.error("unable to open file: " + storeFilename);
			return null;
		}
		
		try
		{
			// The generic result is cast to TenantContextDTO at this assignment, inside the try. A
			// file holding another type, or corrupt bytes, is therefore logged and leaves
			// tenantContext null.
			tenantContext = SerializationUtils.deserialize(fis);
		} catch (Exception e) 
		{
			log.error("unable to deserialize tenant context: " + e);
		}
		
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileInputStream" + storeFilename);
		}
		// Null means the file was missing, unreadable or not deserializable; the caller cannot
		// tell these cases apart.
		return tenantContext;
	}

	/**
	* Deletes tenant context with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	*/
	@Override
	public void deleteTenantContext(String tenantContextId) throws SmartAgentException {
		// Uses the same file name as loadTenantContext, so trust store, scheduler and entitlement
		// data are removed together with the context. The pending RUM file is separate and stays.
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File file = new File(storeFilename);
        
        // File.delete returns false both for a missing file and for a failed delete. Both are only
        // logged, and no SmartAgentException is thrown.
        if (file.delete() == false) {
        	log.error("Failed to delete file: " + storeFilename);
        }
	}

	/**
	* Saves tenant context to the file datastore
	* 
	* @param tenantContext
	*/
	@Override
	public void saveTenant(TenantContextDTO tenantContext) throws SmartAgentException {
		// Writes exactly as saveTenantContext does: the whole context replaces the file, with no
		// merge against what is stored.
		if (tenantContext == null)
		{
			return;
		}
		String storeFilename = filePath + "/" + tenantContext.getTenantContextId() + extension;

        File outFile = new File(storeFilename);
        
        FileOutputStream fos = null;
        
		try
		{
			fos = new FileOutputStream(outFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fos == null)
		{
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
		
		try
		{
			SerializationUtils.serialize(tenantContext, fos);
		} catch (Exception e)
		{
			log.error("unable to serialize tenant context: " + e);
		}
		
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileOutputStream" + storeFilename);
		}
	}

	/**
	* Loads plugin info of the tenant with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @return TenantContextDTO
	*/
	@Override
	public TenantContextDTO loadTenantPluginInfo(String tenantContextId) throws SmartAgentException {
		// Returns the whole stored context, not only plugin fields. loadTestInfo and
		// loadTrustStore read the same file in the same way and leave the caller to pick out the
		// fields it needs.
		TenantContextDTO tenantContext = null;
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File inFile = new File(storeFilename);
        
        FileInputStream fis = null;
        
		try
		{
			fis = new FileInputStream(inFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fis == null)
		{
			log.error("unable to open file: " + storeFilename);
			return null;
		}
		
		try
		{
			tenantContext = SerializationUtils.deserialize(fis);
		} catch (Exception e) 
		{
			log.error("unable to deserialize tenant context: " + e);
		}
		
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileInputStream" + storeFilename);
		}
		return tenantContext;
	}

	/**
	* Updates test info for the tenant context in the file datastore
	* 
	* @param tenantContext
	*/
	@Override
	public void updateTestInfo(TenantContextDTO tenantContext) throws SmartAgentException {
		if (tenantContext == null)
		{
			return;
		}
		
		// The stored context supplies every field below except the comm status list. The caller's
		// object is the one written, after those fields are overwritten with stored values.
		TenantContextDTO existingTC = loadTenantContext(tenantContext.getTenantContextId());
		
		// If no context is stored for this id, nothing is written and the caller's object is left
		// unchanged.
		if (existingTC != null)
		{
			// When the stored context has no comm status list, the caller's list is written as
			// passed.
			if (existingTC.getCommStatus() != null)
			{
				// Keys are communication types. If the stored list holds the same type twice, the
				// later entry wins and the earlier one is dropped from the rewritten list.
				Map<Integer, TenantCommStatusDTO> map = new HashMap<Integer, TenantCommStatusDTO>();
				for (TenantCommStatusDTO existingComm : existingTC.getCommStatus()) {
					map.put(existingComm.getCommunicationType(), existingComm);
				}
				// Only types already stored are replaced, and new types are discarded. For
				// example, stored types 1 and 2 with incoming types 2 and 3 give stored 1 plus
				// incoming 2, and type 3 is lost. The incoming list must be non-null here.
				for (TenantCommStatusDTO comm : tenantContext.getCommStatus()) {
					if (map.containsKey(comm.getCommunicationType())) {
						map.put(comm.getCommunicationType(), comm);
					}
				}
				// The list is rebuilt from HashMap values, so its order need not match the stored
				// order.
				tenantContext.setCommStatus(new ArrayList<TenantCommStatusDTO>(map.values()));		
			}
			
			// These six fields are taken from the stored context, so changes the caller made to
			// them are overwritten before the write.
			tenantContext.setSaRootCert(existingTC.getSaRootCert());
			tenantContext.setUdi(existingTC.getUdi());
			tenantContext.setCertInfo(existingTC.getCertInfo());
			tenantContext.setTransportInfo(existingTC.getTransportInfo());
			tenantContext.setSchedulerInfo(existingTC.getSchedulerInfo());
			tenantContext.setEntitlementInfo(existingTC.getEntitlementInfo());
		
			String storeFilename = filePath + "/" + tenantContext.getTenantContextId() + extension;
	        
	        File outFile = new File(storeFilename);
	        
	        FileOutputStream fos = null;
	        
			try
			{
				fos = new FileOutputStream(outFile);
			} 
			catch (FileNotFoundException e1)
			{
				log.error("unable to open/create file: " + storeFilename);
				log.debug(e1.getMessage());
			}
			
			if (fos == null)
			{
				log.error("unable to open/create file: " + storeFilename);
				return;
			}
			
			try
			{
				SerializationUtils.serialize(tenantContext, fos);
			} catch (Exception e)
			{
				log.error("unable to serialize tenant context: " + e);
			}	
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("unable to close FileOutputStream" + storeFilename);
			}
		}
	}

	/**
	* Loads test info for the tenant with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @return TenantContextDTO
	*/
	@Override
	public TenantContextDTO loadTestInfo(String tenantContextId) throws SmartAgentException {
		TenantContextDTO tenantContext = null;
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File inFile = new File(storeFilename);
        
        FileInputStream fis = null;
        
		try
		{
			fis = new FileInputStream(inFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fis == null)
		{
			log.error("unable to open file: " + storeFilename);
			return null;
		}
		
		try
		{
			// Deserialize and close failures here are logged at debug level only. A corrupt file
			// therefore returns null with only the open step ever logging an error.
			tenantContext = SerializationUtils.deserialize(fis);
		} catch (Exception e) 
		{
			log.debug("unable to deserialize RumReportCache: " + e);
		}
		
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			log.debug("unable to close FileInputStream" + storeFilename);
		}
		return tenantContext;
	}
	
	/**
	* Updates trust store for the given tenant context in the file datastore
	* 
	* @param tenantContext
	*/
	@Override
	public void updateTrustStore(TenantContextDTO tenantContext) throws SmartAgentException{
		if (tenantContext == null) {
			return;
		}
		
		TenantContextDTO existingTC = loadTenantContext(tenantContext.getTenantContextId());
		
		// Nothing is written unless a stored context with a non-null certificate list exists. In
		// that case the stored object, not the caller's, is modified and written, so the caller's
		// other fields are ignored.
		if (existingTC != null && existingTC.getCertInfo() != null) {
			// Certificates are matched by cert type. Incoming types not already stored are
			// dropped, incoming must hold a non-null list, and duplicate stored types collapse to
			// the last one.
			Map<Integer, TenantCertDTO> map = new HashMap<Integer, TenantCertDTO>();
			for (TenantCertDTO existingCert : existingTC.getCertInfo()) {
				map.put(existingCert.getCertType(), existingCert);
			}
			for (TenantCertDTO cert : tenantContext.getCertInfo()) {
				if (map.containsKey(cert.getCertType())) {
					map.put(cert.getCertType(), cert);
				}
			}
			existingTC.setCertInfo(new ArrayList<TenantCertDTO>(map.values()));
			// The root certificate is taken from the caller in every case, so a caller whose root
			// certificate is null clears the stored one.
			existingTC.setSaRootCert(tenantContext.getSaRootCert());
			String storeFilename = filePath + "/" + tenantContext.getTenantContextId() + extension;
	        
	        File outFile = new File(storeFilename);
	        
	        FileOutputStream fos = null;
	        
			try
			{
				fos = new FileOutputStream(outFile);
			} 
			catch (FileNotFoundException e1)
			{
				log.error("unable to open/create file: " + storeFilename);
				log.debug(e1.getMessage());
			}
			
			if (fos == null)
			{
				log.error("unable to open/create file: " + storeFilename);
				return;
			}
			
			try
			{
				SerializationUtils.serialize(existingTC, fos);
			} catch (Exception e)
			{
				log.error("unable to serialize tenant context: " + e);
			}
			
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("unable to close FileOutputStream" + storeFilename);
			}
		}
	}
	
	/**
	* Loads trust store for the tenant with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @return TenantContextDTO
	*/
	@Override
	public TenantContextDTO loadTrustStore(String tenantContextId) throws SmartAgentException {
		TenantContextDTO tenantContext = null;
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File inFile = new File(storeFilename);
        
        FileInputStream fis = null;
        
		try
		{
			fis = new FileInputStream(inFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fis == null)
		{
			log.error("unable to open file: " + storeFilename);
			return null;
		}
		
		try
		{
			tenantContext = SerializationUtils.deserialize(fis);
		} catch (Exception e) 
		{
			log.debug("unable to deserialize RumReportCache: " + e);
		}
		
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			log.debug("unable to close FileInputStream" + storeFilename);
		}
		return tenantContext;
	}

	/**
	* Deletes trust store for the tenant with the given tenant context id in the file datastore
	* 
	* @param tenantContextId
	*/
	@Override
	public void deleteTrustStore(String tenantContextId) throws SmartAgentException {
		// Only the certificate list is cleared. The root certificate and the rest of the loaded
		// context are written back unchanged.
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);
		if (existingTC == null)	{
			return;
		}
		existingTC.setCertInfo(null);
		String storeFilename = filePath + "/" + tenantContextId + extension;
        
        File outFile = new File(storeFilename);
        
        FileOutputStream fos = null;
        
		try
		{
			fos = new FileOutputStream(outFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fos == null)
		{
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
		
		try
		{
			SerializationUtils.serialize(existingTC, fos);
		} catch (Exception e)
		{
			log.error("unable to serialize tenant context: " + e);
		}
		
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileOutputStream" + storeFilename);
		}
	}

	/**
	* Saves scheduler info for the given tenant context id in the file datastore
	* 
	* @param schedulerInfo
	* @param tenantContextId
	*/
	@Override
	public void saveSchedulerInfo(TenantSchedulerDTO schedulerInfo, String tenantContextId) throws SmartAgentException {
		// Appends without looking for an entry with the same job, so two calls for one job store
		// two entries. updateSchedulerInfo and deleteSchedulerInfo later collapse such duplicates
		// to one because they key by job. Nothing happens when no context is stored.
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);
		
		if (existingTC != null) {
			// A new list is created when none is stored, so the first job for a tenant needs no
			// prior list.
			if (existingTC.getSchedulerInfo() == null) {
				List<TenantSchedulerDTO> scheduler = new ArrayList<TenantSchedulerDTO>();
				scheduler.add(schedulerInfo);
				existingTC.setSchedulerInfo(scheduler);
			} else {
				existingTC.getSchedulerInfo().add(schedulerInfo);	
			}
			
		String storeFilename = filePath + "/" + tenantContextId + extension;
        
        File outFile = new File(storeFilename);
        
        FileOutputStream fos = null;
        
		try
		{
			fos = new FileOutputStream(outFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fos == null)
		{
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
		
		try
		{
			SerializationUtils.serialize(existingTC, fos);
		} catch (Exception e)
		{
			log.error("unable to serialize tenant context: " + e);
		}
		
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileOutputStream" + storeFilename);
		}
		}
	}

	/**
	* Updates scheduler info for the given tenant context id in the file datastore
	* 
	* @param schedulerInfo
	* @param tenantContextId
	*/
	@Override
	public void updateSchedulerInfo(TenantSchedulerDTO schedulerInfo, String tenantContextId) throws SmartAgentException {
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);
		// Requires a stored scheduler list. With none, the call has no effect, unlike
		// saveSchedulerInfo, which would create the list.
		if (existingTC != null && existingTC.getSchedulerInfo() != null) {
			Map<Integer, TenantSchedulerDTO> map = new HashMap<Integer, TenantSchedulerDTO>();
			for (TenantSchedulerDTO existingScheduler : existingTC.getSchedulerInfo()) {
				map.put(existingScheduler.getJob(), existingScheduler);
			}
			
			// Only an existing job is replaced. An unknown job number leaves the entries as they
			// were, but the file is still rewritten, in HashMap order.
			if (map.containsKey(schedulerInfo.getJob())) {
				map.put(schedulerInfo.getJob(), schedulerInfo);
			}
			
			existingTC.setSchedulerInfo(new ArrayList<TenantSchedulerDTO>(map.values()));
		
			String storeFilename = filePath + "/" + tenantContextId + extension;
	        
	        File outFile = new File(storeFilename);
	        
	        FileOutputStream fos = null;
	        
			try
			{
				fos = new FileOutputStream(outFile);
			} 
			catch (FileNotFoundException e1)
			{
				log.error("unable to open/create file: " + storeFilename);
				log.debug(e1.getMessage());
			}
			
			if (fos == null)
			{
				log.error("unable to open/create file: " + storeFilename);
				return;
			}
			
			try
			{
				SerializationUtils.serialize(existingTC, fos);
			} catch (Exception e)
			{
				log.error("unable to serialize tenant context: " + e);
			}
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("unable to close FileOutputStream" + storeFilename);
			}
		}
	}

	/**
	* Loads scheduler info for the tenant with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @return List<TenantSchedulerDTO>
	*/
	@Override
	public List<TenantSchedulerDTO> loadSchedulerInfo(String tenantContextId) throws SmartAgentException {
		TenantContextDTO tenantContext = null;
		String storeFilename = filePath + "/" + tenantContextId + extension;
		
        File inFile = new File(storeFilename);
        
        FileInputStream fis = null;
        
		try
		{
			fis = new FileInputStream(inFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fis == null)
		{
			log.error("unable to open file: " + storeFilename);
			return null;
		}
		
		try
		{
			tenantContext = SerializationUtils.deserialize(fis);
		} catch (Exception e) 
		{
			log.error("unable to deserialize tenant context: " + e);
		}
		
		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileInputStream" + storeFilename);
		}
		// Returns null both when the file cannot be read and when the stored context has no
		// scheduler list, so callers must null-check in either case.
		return tenantContext == null ? null : tenantContext.getSchedulerInfo();
	}

	/**
	* Deletes a specific job for the tenant with the given tenant context id from the file datastore
	* 
	* @param tenantContextId
	* @param job
	*/
	@Override
	public void deleteSchedulerInfo(String tenantContextId, int job) throws SmartAgentException {
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);
		
		if (existingTC != null && existingTC.getSchedulerInfo() != null)
		{
			Map<Integer, TenantSchedulerDTO> map = new HashMap<Integer, TenantSchedulerDTO>();
			for (TenantSchedulerDTO existingScheduler : existingTC.getSchedulerInfo()) {
				map.put(existingScheduler.getJob(), existingScheduler);
			}
			// Removing an absent job leaves the map unchanged, but the file is still rewritten.
			// For example, stored jobs 1, 2 and 2 with job 2 removed leave only job 1, since the
			// two job 2 entries had already collapsed into one key.
			map.remove(job);
			existingTC.setSchedulerInfo(new ArrayList<TenantSchedulerDTO>(map.values()));
			
			String storeFilename = filePath + "/" + tenantContextId + extension;
			
	        File outFile = new File(storeFilename);
	        
	        FileOutputStream fos = null;
	        
			try
			{
				fos = new FileOutputStream(outFile);
			} 
			catch (FileNotFoundException e1)
			{
				log.error("unable to open/create file: " + storeFilename);
				log.debug(e1.getMessage());
			}
			
			if (fos == null)
			{
				log.error("unable to open/create file: " + storeFilename);
				return;
			}
			
			try
			{
				SerializationUtils.serialize(existingTC, fos);
			} catch (Exception e)
			{
				log.error("unable to serialize tenant context: " + e);
			}
			
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("unable to close FileOutputStream" + storeFilename);
			}
		}
	}

	/**
	* Saves entitlement info for the given tenant context id in the file datastore
	* 
	* @param entitlementInfo
	* @param tenantContextId
	*/
	@Override
	public void saveEntitlementInfo(List<TenantEntitlementDTO> entitlementInfo, String tenantContextId)
			throws SmartAgentException {
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);

		if (existingTC != null) {
			// With no stored list, the caller's list object itself is set on the context.
			// Otherwise its entries are appended without checking tags, so repeated saves can
			// store the same tag more than once. The argument must be non-null in the append case.
			if (existingTC.getEntitlementInfo() == null) {
				existingTC.setEntitlementInfo(entitlementInfo);
			} else {
				existingTC.getEntitlementInfo().addAll(entitlementInfo);
			}
        
		String storeFilename = filePath + "/" + tenantContextId + extension;
        
        File outFile = new File(storeFilename);
        
        FileOutputStream fos = null;
        
		try
		{
			fos = new FileOutputStream(outFile);
		} 
		catch (FileNotFoundException e1)
		{
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
		
		if (fos == null)
		{
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
		
		try
		{
			SerializationUtils.serialize(existingTC, fos);
		} catch (Exception e)
		{
			log.error("unable to serialize tenant context: " + e);
		}
		
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			log.error("unable to close FileOutputStream" + storeFilename);
		}
		}
	}

	/**
	* Updates entitlement info for the given tenant context id in the file datastore
	* 
	* @param entitlementInfo
	* @param tenantContextId
	*/
	@Override
	public void updateEntitlementInfo(List<TenantEntitlementDTO> entitlementInfo, String tenantContextId)
			throws SmartAgentException {
		TenantContextDTO existingTC = loadTenantContext(tenantContextId);
		if (existingTC != null && existingTC.getEntitlementInfo() != null) {
			// Entitlements are keyed by tag string, so two stored entries with the same tag
			// collapse into one when written back.
			Map<String, TenantEntitlementDTO> map = new HashMap<String, TenantEntitlementDTO>();
			for (TenantEntitlementDTO existingEntitlement : existingTC.getEntitlementInfo()) {
				map.put(existingEntitlement.getTag(), existingEntitlement);
			}
			// Only tags already stored are replaced, and a new tag in the input is dropped. New
			// entitlements therefore go through saveEntitlementInfo first.
			for (TenantEntitlementDTO entitlement : entitlementInfo) {
				if (map.containsKey(entitlement.getTag())) {
					map.put(entitlement.getTag(), entitlement);
				}
			}
			existingTC.setEntitlementInfo(new ArrayList<TenantEntitlementDTO>(map.values()));
		
			String storeFilename = filePath + "/" + tenantContextId + extension;
	        
	        File outFile = new File(storeFilename);
	        
	        FileOutputStream fos = null;
	        
			try
			{
				fos = new FileOutputStream(outFile);
			} 
			catch (FileNotFoundException e1)
			{
				log.error("unable to open/create file: " + storeFilename);
				log.debug(e1.getMessage());
			}
			
			if (fos == null)
			{
				log.error("unable to open/create file: " + storeFilename);
				return;
			}
			
			try
			{
				SerializationUtils.serialize(existingTC, fos);
			} catch (Exception e)
			{
				log.error("unable to serialize tenant context: " + e);
			}
			
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				log.error("unable to close FileOutputStream" + storeFilename);
			}
		}
	}

	@Override
	@XmlTransient
	public TenantManager getTenantManager() {
		return tenantManager;
	}

	@Override
	public void setTenantManager(TenantManager manager) {
		tenantManager = manager;
	}

	public void savePendingRum(HashMap<Long, RumReportCache.RumReport> rumReports, String tenantContextId) throws SmartAgentException {
		// Pending RUM reports use their own file, named from Constants.RUM_REPORT_FILE, an
		// underscore and the tenant id, with no extension. The tenant context methods, including
		// deleteTenantContext, never touch it.
		String storeFilename = filePath + "/" + Constants.RUM_REPORT_FILE + "_" + tenantContextId;
		
		File outFile = new File(storeFilename);
		
		FileOutputStream fos = null;
		
		try {
			// The file is truncated on open, so each save replaces rather than adds to the reports
			// stored earlier.
			fos = new FileOutputStream(outFile);
		} catch (FileNotFoundException e1) {
			log.error("unable to open/create file: " + storeFilename);
			log.debug(e1.getMessage());
		}
	
		if (fos == null) {
			log.error("unable to open/create file: " + storeFilename);
			return;
		}
	
		try {
			// The whole Long-keyed map is serialized as one object, so the caller must pass every
			// report that is still pending.
			SerializationUtils.serialize(rumReports, fos);
		} catch (Exception e) {
			log.error("unable to serialize tenant context: " + e);
		}
	
		try {
			fos.close();
		} catch (IOException e) {
			log.error("unable to close FileOutputStream" + storeFilename);
		}
	}

	public HashMap<Long, RumReportCache.RumReport> loadPendingRum(String tenantContextId) throws SmartAgentException {
		String storeFilename = filePath + "/" + Constants.RUM_REPORT_FILE + "_" + tenantContextId;
	
		File inFile = new File(storeFilename);

		FileInputStream fis = null;

		try {
			// A missing file, as before the first savePendingRum for this tenant, is logged as an
			// error and returns null.
			fis = new FileInputStream(inFile);
		} catch (FileNotFoundException e1) {
			log.error("unable to open file: " + storeFilename);
			log.debug(e1.getMessage());
		}

		if (fis == null) {
			log.error("unable to open file: " + storeFilename);
			return null;
		}

		HashMap<Long, RumReportCache.RumReport> rumMap = null;

		try {
			// Deserialization failures are logged only at debug level and leave null, the same
			// result as a missing file.
			rumMap = SerializationUtils.deserialize(fis);
		} catch (Exception e) {
			log.debug("unable to deserialize rum reports: " + e);
		}

		try {
			fis.close();
		} catch (IOException e) {
			log.debug("unable to close FileInputStream" + storeFilename);
		}

		return rumMap;
	}
}
