/*
 * Records one source volume and the target volumes copied from it, each target carrying its own
 * auto-delete flag, in a shape Jackson reads and writes under the keys "source-volume-id" and
 * "target-volume-list". Targets are added by wrapping an id and flag in a TargetVolume, and the
 * lookups walk the list in insertion order, matching ids without regard to case, so the first
 * matching entry decides each answer.
 */
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalCopyMapping
{
    @JsonProperty("source-volume-id")
    private String sourceVolumeId;
    @JsonProperty("target-volume-list")
    private List<TargetVolume> targetVolumeList;

    /**
     * Starting with an empty list lets addTargetVolume and the lookups work on a fresh object
     * before any values are filled in.
     */
    public LocalCopyMapping() 
    { 
	    targetVolumeList = new ArrayList<TargetVolume>();    
    }
    
    public LocalCopyMapping(String sourceVolumeId, String targetVolumeId, boolean autoDelete) 
    { 
        this.sourceVolumeId = sourceVolumeId;
        targetVolumeList = new ArrayList<TargetVolume>();
        
        TargetVolume targetVolume = new TargetVolume(targetVolumeId, autoDelete);
        targetVolumeList.add(targetVolume);    
    }

    public void setSourceVolumeId(String sourceVolumeId)
    {
        this.sourceVolumeId = sourceVolumeId;
    }
    
    public String getSourceVolumeId()
    {
        return sourceVolumeId;
    }
    
    /**
     * The given list is stored as is; a null list makes every later add, remove or lookup throw
     * NullPointerException.
     */
    public void setTargetVolumeList(List<TargetVolume> targetVolumeList)
    {
        this.targetVolumeList = targetVolumeList;
    }

    public List<TargetVolume> getTargetVolumeList()
    {
        return targetVolumeList;
    }
    
    /**
     * No duplicate check is made, so adding "vol1" twice leaves two entries with that id.
     */
    public void addTargetVolume(String targetVolumeId, boolean autoDelete)
    {
        TargetVolume targetVolume = new TargetVolume(targetVolumeId, autoDelete);
        targetVolumeList.add(targetVolume);    
    }

    /**
     * Only the first entry whose id matches ignoring case is removed; break stops the walk, so
     * after adding "VOL1" and "vol1" one call to remove "vol1" drops "VOL1" and keeps the other.
     */
    public void removeTargetVolume(String targetVolumeId)
    {
        Iterator<TargetVolume> it = targetVolumeList.iterator();
        while (it.hasNext())
        {
            TargetVolume volume = it.next();
            if (volume.getTargetVolumeId().equalsIgnoreCase(targetVolumeId))
            {
                it.remove();
                break;
            }
        }
    }
    
    public boolean isTargetVolumeListEmpty()
    {
        return targetVolumeList.isEmpty();
    }
    
    /**
     * Returns false both for an unknown id and for a known target whose flag is off, so callers
     * cannot tell the two apart from this result.
     */
    public boolean isAutoDeleteVolume(String targetVolumeId)
    {
        Iterator<TargetVolume> it = targetVolumeList.iterator();
        while (it.hasNext())
        {
            TargetVolume volume = it.next();
            if (volume.getTargetVolumeId().equalsIgnoreCase(targetVolumeId))
            {
                return volume.isAutoDelete();
            }
        }
        return false;
    }
    
    public boolean doesTargetVolumeExist(String targetVolumeId)
    {
        Iterator<TargetVolume> it = targetVolumeList.iterator();
        while (it.hasNext())
        {
            TargetVolume volume = it.next();
            if (volume.getTargetVolumeId().equalsIgnoreCase(targetVolumeId))
            {
                return true;
            }
        }
        return false;
    }
        
    /**
     * Writes to standard output rather than to the logger used elsewhere.
     */
    public void printLocalCopyMapping()
    {
    	System.out.println("Source Volume Id: " + sourceVolumeId);
    	System.out.println("Target Volume List: ");
        Iterator<TargetVolume> it = targetVolumeList.iterator();
        while (it.hasNext())
        {
            TargetVolume volume = it.next();
            volume.printVol();
        }
    	    
    }
}
