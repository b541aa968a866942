import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

public class MCSPegService extends Thread
{
	private WBEMClient newClient = null;

	// for the storage configuration service
	private CIMObjectPath copStorageConfigService = null;

	//Map data structures to hold storage entities
	private Map<String,MCSVol61> volumeMap = new HashMap<String,MCSVol61>();
	private Map<String,LCMap61> localcopyMap = new HashMap<String,LCMap61>();

	private String DEFAULT_NAMESPACE = "root/inspur";

	private String targetMCS = null;

	private CIMTimer cimTimer;

	private VSSVDSLogger log;

	/**
	 * Stops and then removes the local-copy relationships whose synced volume is one of
	 * targetVolume. Returns 0 on success, 1 without a logger, 500/501 for missing or unknown
	 * volumes, 600/601 for missing relationships, and -1 on CIM failure.
	 */
	public int withdrawLocalCopyEx(String[] targetVolume,boolean bDeleteRelatedDisk, String[] relatedDiskVolumeName)
	{
		int result = 1;
		if (this.log == null)
		{
			return result;
		}

		this.log.printDebug("Entered withdrawLocalCopy()");
		if (targetVolume == null)
		{
			this.log.printDebug("No target volume(s).");
			return 500;
		}

		for (int i = 0; i < targetVolume.length; i++)
		{
			if (targetVolume[i] == null)
			{
				this.log.printDebug("Target volume was null.");
				return 501;
			}

			this.log.printDebug(i + ". " + targetVolume[i]);
		}

		// targetMCS is resolved once and then reused by later calls on this object.
		if (this.targetMCS == null)
		{
			this.targetMCS = getTargetStorage(targetVolume);

			if (this.targetMCS == null)
			{
				return 600;
			}

			this.log.printDebug("targetMCS is " + this.targetMCS);
		}

		if ((this.copStorageConfigService == null) &&
				(getSCS() != 0))
		{
			this.log.printDebug("Unable to obtain StorageConfigurationService");

			return -1;
		}

		int sucess = 0;
		UnsignedInteger32 returncode = null;
		try
		{
			String[] compareID = new String[targetVolume.length];
			// Indexed by target position, so at most 512 targets are supported.
			LCMap61[] targetMap = new LCMap61[512];

			this.cimTimer.start();

			CloseableIterator<CIMInstance> avIterator1 = this.newClient.enumerateInstances(new CIMObjectPath(
					"InspurMCS_StorageVolume", this.DEFAULT_NAMESPACE), false, false, false, new String[] { "Name",
					"ElementName", "DeviceID", "SystemName", "IsSpaceEfficient" });

			this.cimTimer.finish("InspurMCS_StorageVolume");
			this.volumeMap.clear();

			int getIDs = 0;
			while (avIterator1.hasNext())
			{
				CIMInstance vol1 = (CIMInstance) avIterator1.next();

				String tempVolName = vol1.getProperty("Name").getValue().toString();
				String tempVolElementName = vol1.getProperty("ElementName").getValue().toString();
				// Keeps the part before the first ':', so "mcs1:node" gives "mcs1".
				String tempVolSystemName = vol1.getProperty("SystemName").getValue()
						.toString().split(":")[0];
				this.volumeMap.put(tempVolElementName, getMCSVol61(vol1));

				for (int i = 0; i < targetVolume.length; i++)
				{
					// A volume matches a target by Name on any system, or by ElementName only when
					// it belongs to targetMCS.
					if ((tempVolName.compareToIgnoreCase(targetVolume[i]) != 0) && ((tempVolElementName
							.compareToIgnoreCase(targetVolume[i]) != 0) || (tempVolSystemName
							.compareToIgnoreCase(this.targetMCS) != 0)))
					{
						continue;
					}

					compareID[i] = vol1.getProperty("DeviceID").getValue().toString();
					getIDs++;

					this.log.printDebug(targetVolume[i] + "<=>" + compareID[i]);
					// Each volume fills at most one slot. A duplicate target name is resolved only
					// if another volume matches it, otherwise 501 is returned.
					break;
				}

				// Stops enumerating once every target has a DeviceID.
				if (targetVolume.length == getIDs)
				{
					break;
				}
			}

			for (int k = 0; k < targetVolume.length; k++)
			{
				if ((compareID != null) && (compareID[k] != null))
				{
					continue;
				}
				this.log.printDebug("The volume or targetMCS could be mistyped or null. " + k);
				return 501;
			}

			// The call.id system property "inspurvcfg" switches to strict counting (600/601) and
			// also includes incremental maps.
			String clientCallStr = System.getProperty("call.id");

			if (clientCallStr == null) {
				clientCallStr = "empty";
			}
			if (clientCallStr.compareToIgnoreCase("inspurvcfg") == 0)
			{
				for (int i = 0; i < targetVolume.length; i++)
				{
					if (compareID[i] != null) {
						continue;
					}
					this.log.printDebug("Invalid volume(s). One or more volume(s) could be mistyped.");
					System.out.println("Invalid volume(s). One or more volume(s) could be mistyped.");
					return 501;
				}

			}

			int syncLCRelationship = 0;

			this.cimTimer.start();

			CloseableIterator<CIMInstance> lcIterator = this.newClient.enumerateInstances(new CIMObjectPath(
					"InspurMCS_LocalStorageSynchronized", this.DEFAULT_NAMESPACE), false, false, false, new String[] {
							"SyncedElement", "SystemElement", "SystemName", "SyncState", "ElementName", "CopyRate",
							"CleanRate", "Incremental" });

			this.cimTimer.finish("InspurMCS_LocalStorageSynchronized");
			this.localcopyMap.clear();
			while (lcIterator.hasNext())
			{
				CIMInstance vol1 = (CIMInstance) lcIterator.next();
				CIMObjectPath vdsIdentity = (CIMObjectPath) vol1.getProperty(
						"SyncedElement").getValue();
				String systemName1 = vdsIdentity.getKey("SystemName").getValue().toString()
						.split(":")[0];

				String deviceID1 = vdsIdentity.getKey("DeviceID").getValue().toString();

				CIMInstance systemElementVolume = this.newClient
						.getInstance(getCOPValue(vol1,
								"SystemElement"), false, false, null);

				CIMInstance syncedElementVolume = this.newClient
						.getInstance(getCOPValue(vol1,
								"SyncedElement"), false, false, null);

				String lcName = getStringValue(vol1, "ElementName");
				LCMap61 lc = new LCMap61(lcName,
						getMCSVol61(systemElementVolume),
						getMCSVol61(syncedElementVolume),
						getIntValue(vol1, "CopyRate", 0),
						getIntValue(vol1, "CleanRate", 0),
						getIntValue(vol1, "Progress", 0),
						getIntValue(vol1, "SyncState", 0));

				lc.setCopLCMap(vol1.getObjectPath());
				lc.setIncremental(getBooleanValue(vol1, "Incremental"));
				lc.setId(getStringValue(vol1, "Name"));

				if (lcName != null)
				{
					this.localcopyMap.put(lcName, lc);
				}

				for (int j = 0; j < targetVolume.length; j++)
				{
					if (compareID[j] == null)
					{
						this.log.printDebug("compareID[" + j + "] is null");
						continue;
					}

					// A relationship matches on its SyncedElement DeviceID and system. Callers
					// other than inspurvcfg skip incremental maps.
					if ((deviceID1.compareToIgnoreCase(compareID[j]) != 0)
							|| (systemName1.compareToIgnoreCase(this.targetMCS) != 0)
							|| (!(clientCallStr
									.equalsIgnoreCase("inspurvcfg")) && (lc
											.isIncremental())))
					{
						continue;
					}

					targetMap[j] = lc;

					if (targetMap[j] != null)
					{
						syncLCRelationship++;
					}
					break;
				}

			}

			if (clientCallStr.equalsIgnoreCase("inspurvcfg"))
			{
				if (syncLCRelationship == 0)
				{
					this.log.printDebug("Please choose a right target volume to delete localcopy relationship.");
					return 600;
				}

				if (syncLCRelationship != targetVolume.length)
				{
					this.log.printDebug("One of the selected localcopy volume is invalid. Please check!");

					return 601;
				}

			}
			else if (syncLCRelationship == 0)
			{
				// Callers other than inspurvcfg treat "nothing to withdraw" as success.
				this.log.printDebug("No specified volumes were in storage synchronized relationships.");

				return 0;
			}

			List<String> dependentkeys = new ArrayList<String>();
			List<LCMap61> dependentMaps = new ArrayList<LCMap61>();

			boolean[] have_ds_dds_flags = new boolean[targetMap.length];

			for (int k = 0; k < targetMap.length; k++)
			{
				if (targetMap[k] == null) {
					continue;
				}
				have_ds_dds_flags[k] = false;

				// Dependents are gathered only when deleting related disks and only for maps whose
				// copy rate is 0.
				if ((!bDeleteRelatedDisk) ||
						(targetMap[k].getCopyRate() != 0))
				{
					continue;
				}

				List<String> ds_dds_volume_list = getDownStreamDisks(targetMap[k],false);

				// Each entry has the form "key;volume". The key looks up localcopyMap, and the
				// volume name becomes part of relatedDiskVolumeName[0]. Reverse order puts the
				// last entry first in dependentMaps.
				for (int i1 = ds_dds_volume_list.size() - 1; i1 >= 0; i1--)
				{
					String sysName_deID = (String)ds_dds_volume_list.get(i1);
					String[] str_split = sysName_deID.split(";");

					LCMap61 tempLcMap = (LCMap61)this.localcopyMap.get(str_split[0]);
					dependentMaps.add(tempLcMap);
				}

				dependentkeys.addAll(ds_dds_volume_list);

				// This flag adds the StopDependentMaps argument when the map is stopped.
				have_ds_dds_flags[k] = (ds_dds_volume_list.size() > 0);
			}

			LCMap61[] targetMap1 = targetMap;

			if ((bDeleteRelatedDisk) &&
					(relatedDiskVolumeName != null) &&
					(relatedDiskVolumeName.length > 0))
			{
				StringBuffer deleteRltDiskStr = new StringBuffer();

				for (String tempStr : dependentkeys)
				{
					String[] tempArray = tempStr.split(";");

					if (deleteRltDiskStr.length() > 0)
					{
						deleteRltDiskStr.append(";");
					}
					deleteRltDiskStr.append(tempArray[1]);
				}

				// Output parameter: dependent volume names joined by ';', for example "v2;v3". It
				// is empty when there are no dependents.
				relatedDiskVolumeName[0] = deleteRltDiskStr.toString();

				// Dependent maps are placed ahead of the targets so they are stopped and withdrawn
				// first. For example, 2 dependents plus 512 target slots gives 514 entries.
				targetMap1 = new LCMap61[targetMap.length + dependentMaps.size()];

				dependentMaps.toArray(targetMap1);
				System.arraycopy(targetMap, 0, targetMap1,
						dependentMaps.size(), targetMap.length);
			}

			LCMap61[] tarMap = targetMap1;

			int i2 = 0;

			for (int k = 0; k < tarMap.length; k++)
			{
				if (tarMap[k] == null) {
					continue;
				}
				this.log.printDebug(i2++ + ". " + tarMap[k].getName());
			}
			Object lcSyncStateCv = null;
			CIMArgument[] outParams1 = new CIMArgument[10];
			
			int argCount = 0;

			for (int k = 0; k < tarMap.length; k++)
			{
				if (tarMap[k] == null)
				{
					continue;
				}

				CIMInstance lcInst = this.newClient.getInstance(tarMap[k].getCopLCMap(), false,
						false, null);
				int currentState = new Integer(lcInst.getProperty("SyncState").getValue()
						.toString()).intValue();

				// SyncState 5 ('Copying', per the log) is stopped with Operation 8. Setting
				// currentState to 1 then makes the later 3 and 4 branches skip this map.
				if (currentState == 5) {
					int pc = 0;

					CIMArgument[] inParams1 = null;

					if ((bDeleteRelatedDisk) && (have_ds_dds_flags[k]))
					{
						inParams1 = new CIMArgument[3];
						inParams1[(pc++)] = new CIMArgument("StopDependentMaps",
								CIMDataType.UINT32_T, new UnsignedInteger16("4"));
					}
					else
					{
						inParams1 = new CIMArgument[2];
					}

					inParams1[(pc++)] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(tarMap[k].getCopLCMap()),
							tarMap[k].getCopLCMap());
					inParams1[(pc++)] = new CIMArgument("Operation",
							CIMDataType.UINT32_T, new UnsignedInteger16("8"));

					this.cimTimer.start();
					returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
							"ModifySynchronization", inParams1, outParams1);
					this.cimTimer.finish("Copying->stopped state");

					if (returncode.intValue() != 0) {
						this.log.printDebug("WARNING: Copying->stopped state returned: "
								+ Integer.parseInt(returncode.toString()));
					}
					currentState = 1;
				}
				if (currentState == 3)
				{
					this.log.printDebug("<Pending> Please wait for 'Preparing' state to 'Prepared'..");

					this.cimTimer.start();
					// re-poll each map until it reaches the 'Prepared' state
					for (int i1 = tarMap.length - 1; i1 >= 0; i1--)
					{
						LCMap61 tmplc = tarMap[i1];
						if (tmplc != null)
						{
							lcInst = this.newClient.getInstance(tmplc.getCopLCMap(), false, false,
									null);
							currentState = new Integer(lcInst.getProperty("SyncState")
									.getValue().toString()).intValue();
							if (currentState != 4)
								i1++;
						}
					}
					this.cimTimer.finish("Completed waiting state");
				}
				// Only maps in state 4 ('Prepared') are stopped with Operation 7. Maps in any
				// other state wait for the quiesce loop.
				if (currentState != 4) continue;
				int pc = 0;

				CIMArgument[] inParams1 = null;

				if ((bDeleteRelatedDisk) && (have_ds_dds_flags[k]))
				{
					inParams1 = new CIMArgument[3];
					inParams1[(pc++)] = new CIMArgument("StopDependentMaps",
							CIMDataType.UINT32_T, new UnsignedInteger16("4"));
				}
				else
				{
					inParams1 = new CIMArgument[2];
				}

				inParams1[(pc++)] = new CIMArgument("Synchronization",
						CIMDataType.getDataType(tarMap[k].getCopLCMap()),
						tarMap[k].getCopLCMap());
				inParams1[(pc++)] = new CIMArgument("Operation",
						CIMDataType.UINT32_T, new UnsignedInteger16("7"));

				outParams1 = new CIMArgument[10];

				this.cimTimer.start();
				returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
						"ModifySynchronization", inParams1, outParams1);
				this.cimTimer.finish("Prepared->stopped state");

				if (returncode.intValue() != 0) {
					this.log.printDebug("WARNING: Prepared->stopped state returned: "
							+ Integer.parseInt(returncode.toString()));
				}
				currentState = 1;
			}

			this.cimTimer.start();

			this.log.printDebug("<Pending> Please wait for the vdisk state changes to 'Quiesced'..");
			// Shared retry budget of 90 polls, 2 s apart, about 180 s. It is reset only when a map
			// already sits in state 2, 9, 11 or 6. Once it reaches 0, each later map that isn't
			// ready gets only a warning, and the loop moves on.
			int _timeout2 = 90;
			for (int i1 = tarMap.length - 1; i1 >= 0; i1--)
			{
				LCMap61 tmplc = tarMap[i1];

				if (tmplc == null) {
					continue;
				}
				CIMInstance tmp1 = this.newClient.getInstance(tmplc.getCopLCMap(), false, false,
						null);
				int state = new Integer(tmp1.getProperty("SyncState").getValue().toString())
						.intValue();
				if ((state == 2) || (state == 9) || (state == 11) || (state == 6))
				{
					_timeout2 = 90;
				}
				else
				{
					try {
						this.log.printDebug(tarMap[i1].getName() + " syncState: " + state + " wait: "
								+ _timeout2);

						Thread.sleep(2000L);
					} catch (Exception e) {
					}
					// retry the same map while the timeout has not run out
					if (_timeout2 > 0) {
						_timeout2--;
						i1++;
					}
					else {
						this.log.printDebug("Warning: waiting lcmap [" + tarMap[i1].getName()
								+ "] to stopped state timeout, ignore it's state");
					}
				}
			}

			this.cimTimer.finish("Completed waiting state");

			for (int i1 = 0; i1 < tarMap.length; i1++)
			{
				if (tarMap[i1] != null)
				{
					// Final removal uses Operation 2 with Force set to true.
					CIMArgument[] inParams2 = new CIMArgument[3];

					inParams2[0] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(tarMap[i1].getCopLCMap()),
							tarMap[i1].getCopLCMap());
					inParams2[1] = new CIMArgument("Force",
							CIMDataType.BOOLEAN_T, new Boolean(true));
					inParams2[2] = new CIMArgument("Operation", CIMDataType.UINT16_T,
							new UnsignedInteger16("2"));

					CIMArgument[] outParams2 = new CIMArgument[10];

					this.cimTimer.start();
					returncode = (UnsignedInteger32) this.newClient.invokeMethod(this.copStorageConfigService,
							"ModifySynchronization", inParams2, outParams2);
					this.cimTimer.finish("withdrawLocalCopy()");

					int returnvalue = returncode.intValue();

					if (returnvalue != 0)
					{
						this.log.printDebug("withdrawLocalCopy() returned: " + returnvalue);
						// A return value of 38863 retries the same map after 2 s. There is no
						// limit on these retries.
						if (returnvalue == 38863)
						{
							i1--;
							Thread.sleep(2000L);
						}
					}
					else {
						// Nulling the slot keeps a withdrawn map from being counted or withdrawn
						// again.
						tarMap[i1] = null;
						sucess++;
					}
				}
			}

			if (sucess < targetVolume.length)
			{
				this.log.printDebug("Succeed with warning: Not all volumes were in LC relationships.");
			}

		}
		catch (WBEMException cimE)
		{
			cimE.printStackTrace(this.log);
			// A CIM error whose message mentions NullPointerException is treated as having nothing
			// to withdraw.
			if (cimE.getMessage().indexOf("NullPointerException") != -1)
			{
				this.log.printDebug("No volumes found in Synced state");

				return 0;
			}

			this.log.printDebug("The CIMOM may not be functioning correctly.");

			return -1;
		}
		catch (Exception e)
		{
			e.printStackTrace(this.log);
		}
		if (returncode == null)
		{
			this.log.printDebug("CIMValue is null pointer.");
			return -1;
		}

		// Only the last ModifySynchronization return code decides the result. Earlier failures
		// show up only in the log.
		if (Integer.parseInt(returncode.toString()) == 0)
		{
			this.log.printDebug("Total " + sucess + " volume(s) withdrawn successful.");
			this.log.printDebug("Exit withdrawLocalCopy()");
			return 0;
		}

		return -1;
	}

	/**
	 * Withdraws without deleting related downstream disks.
	 */
	public int withdrawLocalCopy(String[] targetVolume)
	{
		return withdrawLocalCopyEx(targetVolume,false,null);
	}
}
