import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one storage id and the local copy mappings under it, read and written as JSON under the
 * hyphenated keys.
 */
public class Storage
{

	@JsonProperty("storage-id")
	private String storageId;

	@JsonProperty("localcopy-mapping-list")
	private List<LocalCopyMapping> localcopyMappingList;

	private VSSVDSLogger	log;

	/*
	 * Default constructor
	 */

	public Storage()
	{
		// The log stays null here; only the parameterized constructor writes to it.
		this.localcopyMappingList = new ArrayList<>();
	}

	/*
	 * Parameterized constructor
	 */

	public Storage(String storageId, String[] srcVolume, String[] tgtVolume, List<String> toBeDeletedVol,
			VSSVDSLogger logger)
	{
		this.log = logger;
		this.storageId = storageId;
		this.localcopyMappingList = new ArrayList<>();

		// Source and target arrays pair up by position, so tgtVolume needs at least as many
		// entries as srcVolume; extra targets are ignored.
		if(srcVolume != null && tgtVolume != null)
		{
			for(int i = 0; i < srcVolume.length; i++)
			{
				String srcVolumeId = srcVolume[i];
				String tgtVolumeId = tgtVolume[i];
				boolean doesNeedDelete = false;

				// Check if Target volume is to be auto-deleted.
				if(toBeDeletedVol != null)
				{
					// Ids match ignoring case, so "Vol1" in the delete list flags a target named
					// "vol1".
					if(doesListContainIgnoreCase(toBeDeletedVol, tgtVolumeId))
					{
						// Target volume needs to be auto-deleted.
						doesNeedDelete = true;
					}
				}

				// The logger must be non-null whenever both arrays are given.
				log.printDebug("srcVolume: " + srcVolumeId);
				log.printDebug("tgtVolume: " + tgtVolumeId);
				log.printDebug("autoDelete: " + doesNeedDelete);

				// Create new local copy mapping
				LocalCopyMapping lcm = new LocalCopyMapping(srcVolumeId, tgtVolumeId, doesNeedDelete);
				// Here a repeated source id gets a separate mapping, while addLocalCopyMapping
				// merges it into the existing one.
				this.localcopyMappingList.add(lcm);
			}
		}
	}

	/*
	 * Setter method for storage id
	 */

	public void setStorageId(String storageId)
	{
		this.storageId = storageId;
	}

	/*
	 * Getter method for storage id
	 */

	public String getStorageId()
	{
		return storageId;
	}

	/*
	 * Setter method for local copy mapping list
	 */

	public void setLocalcopyList(List<LocalCopyMapping> localcopyMappingList)
	{
		// The caller's list is kept as is, so later adds and removes change that same list.
		this.localcopyMappingList = localcopyMappingList;
	}

	/*
	 * Getter method for local copy mapping list
	 */

	public List<LocalCopyMapping> getLocalcopyList()
	{
		// Returns the live list, not a copy.
		return localcopyMappingList;
	}

	/*
	 * Add new local copy mapping to the list
	 */

	public void addLocalCopyMapping(String[] srcVolume, String[] tgtVolume, List<String> toBeDeletedVol)
	{
		if(srcVolume != null && tgtVolume != null)
		{
			for(int i = 0; i < srcVolume.length; i++)
			{
				String srcVolumeId = srcVolume[i];
				String tgtVolumeId = tgtVolume[i];
				boolean doesNeedDelete = false;

				// Check if Target volume is to be auto-deleted.
				if(toBeDeletedVol != null)
				{
					if(doesListContainIgnoreCase(toBeDeletedVol, tgtVolumeId))
					{
						// Target volume needs to be auto-deleted.
						doesNeedDelete = true;
					}
				}

				// Check if there is already a localcopy mapping with same source
				// volume id.
				LocalCopyMapping lcMapping = this.findLocalCopyMappingBySourceVolume(srcVolumeId);
				
				// Keeps one mapping per source id, compared ignoring case.
				if(lcMapping == null)
				{
					LocalCopyMapping mapping = new LocalCopyMapping(srcVolumeId, tgtVolumeId, doesNeedDelete);
					this.localcopyMappingList.add(mapping);
				}
				else
				{
					// Add the new target volume as an entry in target volume
					// list of local copy
					// mapping.
					lcMapping.addTargetVolume(tgtVolumeId, doesNeedDelete);
				}
			}
		}
	}

	/*
	 * Remove the provided mapping pairs of source and target volume Ids from
	 * the local copy mapping.
	 */

	public void removeLocalCopyMapping(String[] srcVolume, String[] tgtVolume)
	{
		if(srcVolume != null && tgtVolume != null)
		{
			// Traverse the list of source and target volume ids.
			for(int i = 0; i < srcVolume.length; i++)
			{
				String srcVolumeId = srcVolume[i];
				String tgtVolumeId = tgtVolume[i];

				// A pair whose source has no mapping is skipped.
				LocalCopyMapping lcMapping = this.findLocalCopyMappingBySourceVolume(srcVolumeId);

				if(lcMapping != null)
				{
					lcMapping.removeTargetVolume(tgtVolumeId);

					// Check if target volume list is empty after removal
					if(lcMapping.isTargetVolumeListEmpty())
					{
						// A mapping is dropped once its last target is removed, so no mapping is
						// left with an empty target list.
						localcopyMappingList.remove(lcMapping);
					}
				}
			}
		}
	}

	/*
	 * Remove a unique list of target volume Ids from local copy mapping.
	 */

	public void removeLocalCopyMapping(String[] tgtVolume)
	{
		if(tgtVolume != null)
		{
			// Traverse the list of unique target volume ids.
			for(int i = 0; i < tgtVolume.length; i++)
			{
				String tgtVolumeId = tgtVolume[i];

				// Only the first mapping listing this target is changed; any later mapping holding
				// the same target keeps it.
				LocalCopyMapping lcMapping = this.findLocalCopyMappingByTargetVolume(tgtVolumeId);

				if(lcMapping != null)
				{
					lcMapping.removeTargetVolume(tgtVolumeId);

					// Check if target volume list is empty after removal
					if(lcMapping.isTargetVolumeListEmpty())
					{
						localcopyMappingList.remove(lcMapping);
					}
				}
			}
		}
	}

	/*
	 * Gets the list of volume Ids which are tagged as AutoDelete.
	 */

	public List<String> getAutoDeleteVolumes(String[] srcVolume, String[] tgtVolume)
	{
		List<String> volsToBeAutoDeleted = new ArrayList<>();

		if(srcVolume != null && tgtVolume != null)
		{
			// Traverse the list of volume Ids.
			for(int i = 0; i < srcVolume.length; i++)
			{
				String srcVolumeId = srcVolume[i];
				String tgtVolumeId = tgtVolume[i];

				LocalCopyMapping lcm = this.findLocalCopyMappingBySourceVolume(srcVolumeId);

				if(lcm != null)
				{
					// The target is checked only under the mapping for its paired source.
					if(lcm.isAutoDeleteVolume(tgtVolumeId))
					{
						volsToBeAutoDeleted.add(tgtVolumeId);
					}
				}
			}
		}

		return volsToBeAutoDeleted;
	}

	public List<String> getAutoDeleteVolumes(String[] vol)
	{
		List<String> volsToBeAutoDeleted = new ArrayList<>();
		
		if(vol != null)
		{
			for (int i = 0; i < vol.length; i++)
			{
				String thisvol = vol[i];
			
				// Check if this volume has been set auto delete
				for(LocalCopyMapping lcm : localcopyMappingList)
				{
					// There is no break, so a volume flagged under two mappings is added twice;
					// the result can hold duplicates.
					if(lcm.isAutoDeleteVolume(thisvol))
						volsToBeAutoDeleted.add(thisvol);
				}
			}
		}
		return volsToBeAutoDeleted;
	}

	/*
	 * Finds the Local copy mapping based on the provided source volume Id.
	 */

	public LocalCopyMapping findLocalCopyMappingBySourceVolume(String srcVolumeId)
	{
		// Check if there is already a localcopy mapping with same source
		// volume id.
		for(LocalCopyMapping localCopyMapping : localcopyMappingList)
		{
			// The first match wins, and matching ignores case.
			if(localCopyMapping.getSourceVolumeId().equalsIgnoreCase(srcVolumeId))
			{
				return localCopyMapping;
			}
		}

		return null;
	}

	/*
	 * Finds the Local copy mapping based on the provided target volume Id in
	 * its list.
	 */

	public LocalCopyMapping findLocalCopyMappingByTargetVolume(String tgtVolumeId)
	{
		// Check if there is a localcopy mapping containing the target
		// volume id.
		for(LocalCopyMapping localCopyMapping : localcopyMappingList)
		{
			if(localCopyMapping.doesTargetVolumeExist(tgtVolumeId))
			{
				return localCopyMapping;
			}
		}

		return null;
	}

	/*
	 * Printable format for storage details.
	 */

	public void printStorage()
	{
		System.out.println("Storage Id: " + this.storageId);
		System.out.println("LocalCopy Mapping List: ");

		for(LocalCopyMapping lcMapping : localcopyMappingList)
		{
			lcMapping.printLocalCopyMapping();
		}
	}

	private boolean doesListContainIgnoreCase(List<String> list, String targetWord)
	{
		boolean exists = false;

		for(String word : list)
		{
			if(word.equalsIgnoreCase(targetWord))
			{
				exists = true;
				break;
			}
		}

		return exists;
	}

}
