import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One target of a local copy mapping, with the flag that marks it for automatic deletion.
 */
public class TargetVolume
{

	// Target Volume Unique ID.
	@JsonProperty("target-volume-id")
	private String	targetVolumeId;

	// Flag for auto-deleting the corresponding target volume.
	@JsonProperty("auto-delete")
	private boolean	autoDelete;

	/*
	 * Default constructor
	 */

	public TargetVolume()
	{
	}

	/*
	 * Parameterized constructor
	 */

	public TargetVolume(String tgtVolumeId, boolean doesNeedDelete)
	{
		// Set the Target volume info
		this.targetVolumeId = tgtVolumeId;
		// The flag defaults to false when built through the default constructor or JSON that lacks
		// "auto-delete".
		this.autoDelete = doesNeedDelete;
	}

	/*
	 * Setter method for target volume id
	 */

	public void setTargetVolumeId(String tgtVolumeId)
	{
		this.targetVolumeId = tgtVolumeId;
	}

	/*
	 * Getter method for target volume id
	 */

	public String getTargetVolumeId()
	{
		return targetVolumeId;
	}

	/*
	 * Setter method for auto delete flag
	 */

	public void setAutoDelete(boolean doesNeedDelete)
	{
		this.autoDelete = doesNeedDelete;
	}

	/*
	 * Getter method for auto delete flag
	 */

	public boolean isAutoDelete()
	{
		return this.autoDelete;
	}

	/*
	 * Printable format of Target Volume Id and Auto Delete flag.
	 */

	public void printVol()
	{
		System.out.println("Target Volume Id: " + this.targetVolumeId);
		System.out.println("Auto Delete: " + this.autoDelete);
	}
}
