import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;

public class MCSPegService extends Thread {

	private String DEFAULT_NAMESPACE = "root/inspur";
	private String targetMCS = null;// targetMCS
	private VSSVDSLogger log;// Logger
	private CIMTimer cimTimer;// Timer
	private WBEMClient newClient = null;// WBEMClient
	private CIMObjectPath copStorageConfigService = null;
	private int returnCode = 0;// Return code
	private Map<String, MCSVol61> volumeMap = new HashMap<String, MCSVol61>();
	private Map<String, LCMap61> localcopyMap = new HashMap<String, LCMap61>();

	/**
	 * On failure this returns null and leaves the reason in returnCode. On success it returns
	 * lcmap object paths keyed by target name or by "source-target".
	 */
	Map waitLocalCopyFinish(String[] source, String[] target, boolean snapshot,
			double McsVersion) {
		if (log == null) {
			returnCode = 1;
			return null;
		}

		log.printDebug("Entered waitLocalCopyFinish()");

		// Check input parameters
		if (null == target || null == source) {
			log.printDebug("No target or source volume(s).");
			returnCode = 501;
			return null;
		} else if (null == target[0] || null == source[0]) {
			log.printDebug("Target or source volume was null.");
			returnCode = 501;
			return null;
		}

		if (null == targetMCS) {
			targetMCS = getTargetStorage(target);

			if (targetMCS == null) {
				returnCode = 201;
				return null;
			} else {
				log.printDebug("targetMCS is " + targetMCS);
			}
		}

		if (copStorageConfigService == null) {
			if (getSCS() != 0) {
				log.printDebug("Unable to obtain StorageConfigurationService");
				returnCode = 202;
				return null;
			}
		}

		try {
			// Only want a list of the CIMObjectPaths for LCMap's we need to
			// stop this time
			Vector mapVec = new Vector();
			boolean pauseLCMap = false;
			// Key: the corresponding copy Target Name + source name; Value: the
			// CIMObjectPaths for LCMap's whose copy target has been
			// corresponding to this
			Map targetCOPs = new HashMap();
			Map syncTargetObjectPathsMap = new HashMap();
			Map lcmapMap = new HashMap();

			MCSVol61[] sourceVols = new MCSVol61[source.length];
			MCSVol61[] targetVols = new MCSVol61[target.length];

			// Cleared on each call so volumeMap holds only the volumes from this enumeration.
			volumeMap.clear();

			String vName;

			cimTimer.start();
			CloseableIterator e_sv_lssb = newClient.enumerateInstances(
					new CIMObjectPath("InspurMCS_StorageVolume",
							DEFAULT_NAMESPACE), false, false, false,
					new String[] { "Name", "NativeStatus", "IsSpaceEfficient" });
			cimTimer.finish("InspurMCS_StorageVolume");

			while (e_sv_lssb.hasNext()) {
				CIMInstance sbInst = (CIMInstance) e_sv_lssb.next();
				vName = sbInst.getProperty("Name").getValue().toString();
				int state = ((UnsignedInteger16) sbInst.getProperty(
						"NativeStatus").getValue()).intValue();
				volumeMap.put(vName, getMCSVol61(sbInst));

				// save the source/target volume info for later use
				for (int j = 0; j < source.length; j++) {
					boolean isCheckMdisk = false;
					// A name equal to source[j] is never also tested against target[j], so a pair
					// naming one volume twice fills only sourceVols[j].
					if (vName.compareToIgnoreCase(source[j]) == 0) {
						sourceVols[j] = new MCSVol61();
						sourceVols[j].name = vName;
						boolean isSeV;
						isSeV = getBooleanValue(sbInst, "IsSpaceEfficient");
						sourceVols[j].setSEV(isSeV);
						isCheckMdisk = true;
					} else if (vName.compareToIgnoreCase(target[j]) == 0) {
						targetVols[j] = new MCSVol61();
						targetVols[j].name = vName;
						boolean isSeV = getBooleanValue(sbInst,
								"IsSpaceEfficient");
						targetVols[j].setSEV(isSeV);
						targetVols[j].setLcProgress(1);
						targetVols[j]
								.setLcstate(5);
						isCheckMdisk = true;
					}

					if (isCheckMdisk) {
						// Only volumes named in the request are state-checked. State 0 aborts the
						// whole call with 512 at the first match; state 2 only logs.
						if (state == 0) {
							log.printDebug("Error: Volume " + vName
									+ " is offline.");
							returnCode = 512;
							return null;
						} else if (state == 2) {
							log.printDebug("Warn: Volume " + vName
									+ " is degraded.");
						}
					}
				}

			}

			cimTimer.start();
			CloseableIterator mcsLCMappers = newClient
					.enumerateInstances(
							new CIMObjectPath(
									"InspurMCS_LocalStorageSynchronized",
									DEFAULT_NAMESPACE),
							false,
							false,
							false,
							new String[] { "SyncedElement", "SyncState",
									"Progress", "CopyRate", "ElementName" });

			cimTimer.finish("InspurMCS_LocalStorageSynchronized");

			while (mcsLCMappers.hasNext()) {
				CIMInstance mcsLCMap = (CIMInstance) mcsLCMappers.next();
				CIMObjectPath mcsLCMapObjectPathsource = (CIMObjectPath) mcsLCMap
						.getProperty("SystemElement").getValue();
				CIMObjectPath mcsLCMapObjectPathtarget = (CIMObjectPath) mcsLCMap
						.getProperty("SyncedElement").getValue();

				CIMInstance mcsINSTSource = newClient.getInstance(
						mcsLCMapObjectPathsource, false, false, null);
				String sourceVol = mcsINSTSource.getProperty("UniqueID")
						.getValue().toString();

				CIMInstance mcsINSTTarget = newClient.getInstance(
						mcsLCMapObjectPathtarget, false, false, null);
				String targetVol = mcsINSTTarget.getProperty("UniqueID")
						.getValue().toString();

				String lcMapName = getStringValue(mcsLCMap, "ElementName");
				if (null != lcMapName) {
					// add the lcmap relationship to localcopyMap
					LCMap61 lcMapTemp = new LCMap61(lcMapName, sourceVol,
							getBooleanValue(mcsINSTSource, "IsSpaceEfficient"),
							targetVol, getBooleanValue(mcsINSTTarget,
									"IsSpaceEfficient"), getIntValue(mcsLCMap,
									"CopyRate", 0), getIntValue(mcsLCMap,
									"CleanRate", 0), getIntValue(mcsLCMap,
									"Progress", 0), getIntValue(mcsLCMap,
									"SyncState", 0));
					lcMapTemp.setCopLCMap(mcsLCMap.getObjectPath());
					localcopyMap.put(lcMapName, lcMapTemp);
				}
				int stateCode = Integer.valueOf(
						mcsLCMap.getProperty("SyncState").getValue().toString())
						.intValue();
				if (stateCode == 4
						|| stateCode == 5
						|| stateCode == 3
						|| stateCode == 7
						|| stateCode == 8
						|| stateCode == 10)
				{
					lcmapMap.put(sourceVol, targetVol);
					syncTargetObjectPathsMap.put(sourceVol, mcsLCMap);
				}

				for (int i = 0; i < target.length; i++) {
					if (targetVol.compareToIgnoreCase(source[i]) == 0
							|| sourceVol.compareToIgnoreCase(target[i]) == 0
							|| targetVol.compareToIgnoreCase(target[i]) == 0
							|| sourceVol.compareToIgnoreCase(source[i]) == 0) {
						boolean isSEV;
						isSEV = getBooleanValue(mcsINSTSource,
								"IsSpaceEfficient");
						// Both ends of any lcmap touching the pair are checked. Before MCS 5.1 a
						// space-efficient volume on either side aborts with 714.
						if (isSEV && McsVersion < 5.1) {
							log.printDebug("MCS ver: "
									+ McsVersion
									+ " does NOT support Space Efficient Volume: "
									+ sourceVol);
							returnCode = 714;
							return null;
						}
						isSEV = getBooleanValue(mcsINSTTarget,
								"IsSpaceEfficient");
						if (isSEV && McsVersion < 5.1) {
							log.printDebug("MCS ver: "
									+ McsVersion
									+ " does NOT support restoring localcopy for Space Efficient Volume: "
									+ targetVol);
							returnCode = 714;
							return null;
						}
					}
					// This test is narrower than the space-efficient check above. An lcmap whose
					// only link is that its source is source[i] is checked for version support but
					// is not collected.
					if (targetVol.compareToIgnoreCase(source[i]) == 0
							|| sourceVol.compareToIgnoreCase(target[i]) == 0
							|| targetVol.compareToIgnoreCase(target[i]) == 0) {
						CIMObjectPath mCOPName = null;
						if ((mCOPName = mcsLCMap.getObjectPath()) == null) {
							continue;
						}

						int progress = Integer.valueOf(
								mcsLCMap.getProperty("Progress").getValue()
										.toString()).intValue();

						// find out what rates they are now
						int copyRate = Integer.valueOf(
								mcsLCMap.getProperty("CopyRate").getValue()
										.toString()).intValue();

						// Before 5.1, a rate-0 lcmap with target[i] at either end blocks the
						// restore with 712.
						if (McsVersion < 5.1 && copyRate == 0)
						{
							if (sourceVol.compareToIgnoreCase(target[i]) == 0
									|| targetVol
											.compareToIgnoreCase(target[i]) == 0) {
								log.printDebug("Can not restore localcopy for ["
										+ source[i] + "] and [" + target[i]
										+ "], at least one of them has localcopy with copy rate 0.");
								returnCode = 712;
								return null;
							}
						}

						// This runs before the branch below. A target[i] that is already the
						// target of an lcmap in state 3, 4 or 5 fails with 715 and never reaches
						// targetCOPs, so states 3, 4 and 5 below only apply when target[i] is the
						// lcmap source.
						if ((stateCode == 4
								|| stateCode == 5 || stateCode == 3)
								&& (targetVol.compareToIgnoreCase(target[i]) == 0)) {
							log.printDebug("Can not restore localcopy for [" +
									source[i] + "] and [" + target[i] + "]," +
									target[i] + " is other copying state lcmap's target"
									);

							returnCode = 715;
							return null;
						}

						if (targetVol.compareToIgnoreCase(target[i]) == 0
								|| sourceVol.compareToIgnoreCase(target[i]) == 0) {
							if ((stateCode == 4)
									|| (stateCode == 5)
									|| (stateCode == 3)
									|| stateCode == 7
									|| (stateCode == 8)
									|| (stateCode == 10)) {
								// Before 5.1 an active lcmap touching target[i] has to be stopped
								// first, which a snapshot request cannot do (740). From 5.1 it is
								// only returned in targetCOPs under the key target[i].
								if (McsVersion < 5.1) {
									if (snapshot) {
										returnCode = 740;
										return null;
									}
									mapVec.add(mCOPName);
									pauseLCMap = true;
								} else {
									targetCOPs.put(target[i], mCOPName);
								}
							} else if (sourceVol.compareToIgnoreCase(source[i]) == 0
									&& targetVol.compareToIgnoreCase(target[i]) == 0) {
								log.printDebug("resuse: " + source[i] + "-"
										+ target[i]);
								targetCOPs.put(source[i] + "-" + target[i],
										mCOPName);
							}
						}
					}
				}
			}

			// print the unwaiting ones
			if (mapVec.isEmpty()) {
				log.printDebug("No specified volumes related LCMAP need to wait.");
			}

			if (McsVersion >= 5.1) {
				getLCMapLink(null, localcopyMap);
			}

			// pauseLCMap is only set on the pre-5.1 path, so from 5.1 this always returns without
			// stopping anything.
			if (pauseLCMap == false) {
				return targetCOPs;
			} else // Request the LCMap61 stopped and wait
			{
				// Wait until all LCMap61s are Stopped state
				returnCode = gracefullyStopLCMaps(mapVec, true);
				// Both 0 and 101 count as success.
				if ((returnCode == 0)
						|| (returnCode == 101)) {
					cimTimer.finish("Completed waiting state");
					return targetCOPs;
				} else {
					return null;
				}
			}

		} catch (WBEMException we) {
			// Only FAILED and NOT_FOUND map to 911, whatever the message says; any other WBEM
			// error returns 740.
			if (we.getID() == WBEMException.CIM_ERR_FAILED
					|| we.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
				if (we.getMessage().indexOf("NullPointerException") != -1) {
					log.printDebug("No volumes found in Synced state");
					returnCode = 911;
					return null;
				} else {
					log.printDebug("The CIMOM may not be functioning correctly.");
					we.printStackTrace(log);
					returnCode = 911;
					return null;
				}
			}

			we.printStackTrace(log);
			returnCode = 740;
			return null;

		} catch (Exception e) {
			e.printStackTrace(log);
			returnCode = 911;
			return null;
		}

	}

	/**
	 * A negative rate skips that call. WBEM errors are logged and not reported to the caller.
	 */
	public void setLCMapRate(CIMObjectPath lcmapPath, int copyRate,
			int cleanRate) {
		CIMArgument[] inArgs = null;
		CIMArgument[] outArgs = null;

		try {
			if (copyRate >= 0) {
				inArgs = new CIMArgument[] { new CIMArgument("copyRate",
						CIMDataType.UINT16_T, new UnsignedInteger16(copyRate)) };
				outArgs = new CIMArgument[10];
				newClient.invokeMethod(lcmapPath, "SetCopyRate", inArgs,
						outArgs);
			}
			if (cleanRate >= 0) {
				inArgs = new CIMArgument[] { new CIMArgument("cleanRate",
						CIMDataType.UINT32_T, new UnsignedInteger32(cleanRate)) };
				outArgs = new CIMArgument[10];
				newClient.invokeMethod(lcmapPath, "SetCleanRate", inArgs,
						outArgs);
			}
		} catch (WBEMException we) {
			we.printStackTrace(log);
		}

	}

	/**
	 * Returns 0, or 740 on any exception.
	 */
	public int gracefullyStopLCMap(CIMObjectPath lcmapPath, boolean stopped,
			boolean isBatchMode) {
		int rc = 0;
		CIMArgument[] inArgs;
		CIMArgument[] outArgs;
		UnsignedInteger32 rcValue = null;
		CIMInstance modLcmap = null;
		try {
			// 获得lcmap 信息
			modLcmap = newClient.getInstance(lcmapPath, false, false, null);

			int stateCode = getIntValue(modLcmap, "SyncState");
			int origCopyRate = getIntValue(modLcmap, "CopyRate");
			// The rates are read before the stop so they can be written back once polling ends. An
			// exception skips that write-back.
			int origCleanRate = getIntValue(modLcmap, "CleanRate");
			// If it's already stopped, don't bother calling stop again.
			if (!stopped) {
				// A stop is only requested from states 5 and 10; every other state goes straight
				// to polling.
				if ((stateCode == 5)
						|| (stateCode == 10))
				{

					// Gracefully stopping mirror 停止local copy
					inArgs = new CIMArgument[3];
					outArgs = new CIMArgument[10];
					inArgs[0] = new CIMArgument("Synchronization",
							CIMDataType.getDataType(lcmapPath), lcmapPath);
					inArgs[1] = new CIMArgument("Operation",
							CIMDataType.UINT16_T, new UnsignedInteger16(8));
					inArgs[2] = new CIMArgument("Split", CIMDataType.BOOLEAN_T,
							new Boolean(isBatchMode));

					cimTimer.start();
					rcValue = (UnsignedInteger32) newClient.invokeMethod(
							copStorageConfigService, "ModifySynchronization",
							inArgs, outArgs);
					cimTimer.finish("Copying->stopped state");

					// A nonzero return is only logged; polling still runs and decides the outcome.
					if (rcValue.intValue() != 0) // Returned an
													// error
					{
						log.printDebug("WARNING: Copying->stopped state returned: "
								+ Integer.parseInt(rcValue.toString()));
					}
				}
			}

			// poll until the lcmap reaches state 9, 11 or 4
			do {
				// Polls every 2000 ms with no limit on attempts. It leaves only when SyncState
				// reaches 9, 11 or 4, or when a call throws.
				modLcmap = newClient.getInstance(lcmapPath, false, false, null);
				stateCode = getIntValue(modLcmap, "SyncState");
				if (stateCode == 9
						|| stateCode == 11
						|| stateCode == 4) {
					break;
				}
				Thread.sleep(2000);
			} while (true);

			setLCMapRate(lcmapPath, origCopyRate, origCleanRate);

		} catch (Exception e) {
			// modLcmap is still null only when the first getInstance threw.
			if (modLcmap == null) {
				log.printDebug("WARNING: Enumerate InspurMCS_StorageHardwareID on CIMOM return null.");
				rc = 740;
			} else {
				log.printDebug("WARNING: Wait LCMap61 "
						+ modLcmap.getProperty("Name").getValue() + "stop failed: "
						+ e.getMessage());
				e.printStackTrace(log);
				rc = 740;
			}
		}
		return rc;
	}

	// Gracefully stop LCMap61
	public int gracefullyStopLCMaps(Vector<CIMObjectPath> mapPaths,
			boolean stopped) {
		int rc = 0;
		int temprc;
		log.printDebug("<Pending> Please wait for the vdisk state changes to 'Quiesced'..");

		// Walks the list backwards and tries every lcmap even after a failure. The result is the
		// code of the failure seen last, which is the lowest-index one.
		for (int i = mapPaths.size() - 1; i >= 0; i--) {
			temprc = this.gracefullyStopLCMap(mapPaths.get(i), stopped, false);
			if (temprc != 0) {
				rc = temprc;
			}
		}
		return rc;
	}

	/**
	 * Checks whether any of the given volumes is the space efficient target
	 * of an lcmap in state 5 that other lcmaps depend on.
	 * 
	 */
	public int checkCascadingLCMaps(String[] vNames) {
		if (log == null) {
			returnCode = 1;
			return returnCode;
		}
		log.printDebug("Entered checkCascadingLCMaps()");

		// Check parameter
		if ((null == vNames) || (vNames.length == 0)) {
			log.printDebug("No target volume(s).");
			returnCode = 501;
			return returnCode;
		} else {
			for (int i = 0; i < vNames.length; i++) {
				if (vNames[i] == null) {
					log.printDebug("Volume " + i + " is null.");
					returnCode = 501;
					return returnCode;
				}
			}
		}

		// Is targetMCS already set?
		if (null == targetMCS) {
			if (getTargetStorage(vNames) == null) {
				returnCode = 201;
				return returnCode;
			}
		}
		log.printDebug("targetMCS is " + targetMCS);

		if (copStorageConfigService == null) {
			if (getSCS() != 0) {
				log.printDebug("Unable to obtain StorageConfigurationService");
				returnCode = 202;
				return returnCode;
			}
		}

		try {
			Map targetCOPs = new HashMap();
			MCSVol61[] targetVols = new MCSVol61[vNames.length];

			localcopyMap.clear();

			cimTimer.start();
			CloseableIterator e_mcsLCMappers_lssb = newClient
					.enumerateInstances(
							new CIMObjectPath(
									"InspurMCS_LocalStorageSynchronized",
									DEFAULT_NAMESPACE),
							false,
							false,
							false,
							new String[] { "Name", "SyncedElement",
									"ElementName", "SyncState", "Progress",
									"CopyRate", "SystemElement" });

			cimTimer.finish("InspurMCS_LocalStorageSynchronized");

			while (e_mcsLCMappers_lssb.hasNext()) {
				CIMInstance mcsLCMap = (CIMInstance) e_mcsLCMappers_lssb.next();
				CIMObjectPath mcsSyncedelement = (CIMObjectPath) mcsLCMap
						.getProperty("SyncedElement").getValue();
				CIMObjectPath mcsSyncelement = (CIMObjectPath) mcsLCMap
						.getProperty("SystemElement").getValue();

				CIMInstance mcsInstSyncedelement = newClient.getInstance(
						mcsSyncedelement, false, false, null);
				CIMInstance mcsInstSyncelement = newClient.getInstance(
						mcsSyncelement, false, false, null);
				String targetName = getStringValue(mcsInstSyncedelement,
						"UniqueID");
				String sourceVolume = getStringValue(mcsInstSyncelement,
						"UniqueID");

				String lcMapName = getStringValue(mcsLCMap, "ElementName");
				if (null != lcMapName) {
					LCMap61 lcMapTemp = new LCMap61(lcMapName, sourceVolume,
							getBooleanValue(mcsInstSyncelement,
									"IsSpaceEfficient"), targetName,
							getBooleanValue(mcsInstSyncedelement,
									"IsSpaceEfficient"), getIntValue(mcsLCMap,
									"CopyRate", 0), getIntValue(mcsLCMap,
									"CleanRate", 0), getIntValue(mcsLCMap,
									"Progress", 0), getIntValue(mcsLCMap,
									"SyncState", 0));
					lcMapTemp.setCopLCMap(mcsLCMap.getObjectPath());

					lcMapTemp.setId(getStringValue(mcsLCMap, "Name"));
					localcopyMap.put(lcMapName, lcMapTemp);
					// Keyed by target UniqueID; when several named lcmaps share a target, the last
					// one enumerated wins.
					targetCOPs.put(targetName, lcMapTemp);
				}
			}

			for (int j = 0; j < vNames.length; j++) {
				// A volume that is not the target of any named lcmap is skipped.
				LCMap61 lcMap = (LCMap61) targetCOPs.get(vNames[j]);
				if (lcMap == null) {
					continue;
				}

				// Ask for the mappings that depend on this lcmap
				CIMArgument[] inArgs = new CIMArgument[1];
				CIMArgument[] outArgs = new CIMArgument[1];
				inArgs[0] = new CIMArgument("Mapping", CIMDataType
						.getDataType(lcMap.getCopLCMap()),
						lcMap.getCopLCMap());
				UnsignedInteger32 rcValue = (UnsignedInteger32) newClient
						.invokeMethod(copStorageConfigService,
								"GetDependentMappingNames", inArgs, outArgs);

				if (rcValue.intValue() == 0) {
					CIMArgument targetWWNCIM = outArgs[0];
					// Only the first output argument is examined, and its name must match exactly,
					// case included.
					if (targetWWNCIM.getName().equals("Dependentnames")) {
						// an SEV target in state 5 that other lcmaps depend on
						// can not be deleted
						if (((List) targetWWNCIM.getValue()).size() > 0) {
							if (lcMap.getTargetVol().isSEV()
									&& lcMap.getState() == 5) {
								log.printDebug("Could not delete lcmap with target : "
										+ vNames[j]
										+ " it's SEV and another lcmaps source");
								// Stops at the first blocking volume; returnCode is not updated on
								// this path.
								return 505;
							}
						}
					}
				}
			}
		} catch (WBEMException we) {
			if (we.getMessage().indexOf("NullPointerException") != -1) {
				log.printDebug("No volumes found in Synced state");
			} else {
				log.printDebug("The CIMOM may not be functioning correctly.");
			}

			returnCode = 911;
			we.printStackTrace(log);
			return returnCode;
		} catch (Exception e) {
			e.printStackTrace(log);
			returnCode = 911;
			return returnCode;
		} finally {
			// localcopyMap is always emptied on exit, so callers never see what this method
			// collected.
			localcopyMap.clear();
		}

		return 0;
	}

}
