import javax.cim.CIMObjectPath;

/**
 * Mappings sort by id through the raw Comparable, so id must be set with setId on every instance
 * before sorting.
 */
public class LCMap61 implements Comparable {
	private String id;
	private String name;
	private MCSVol61 sourceVol;
	private MCSVol61 targetVol;
	private int copyRate;   //background copy
	private int cleanRate;  //cleaning rate
	private int cleanProgress; 
	private int progress;
	private int state;
    private boolean incremental;	
	private CIMObjectPath copLCMap;

	/**
	 * Every field keeps its default, so id and both volumes are null until their setters run.
	 */
	public LCMap61() {
		
	}

	/* Source and target volume objects */
	public LCMap61(String name, MCSVol61 sourceVol, MCSVol61 targetVol, int copyRate, int cleanRate, int progress, int state) {
		this.name = name;
		this.sourceVol = sourceVol;
		this.targetVol = targetVol;
		this.copyRate = copyRate;
		this.cleanRate = cleanRate;
		this.progress = progress;
		this.state = state;
	}
	
    /* cleanProgress */
    public LCMap61(String name, MCSVol61 sourceVol, MCSVol61 targetVol, int copyRate, int cleanRate, int cleanProgress, int progress, int state) {
        this.name = name;
        this.sourceVol = sourceVol;
        this.targetVol = targetVol;
        this.copyRate = copyRate;
        this.cleanRate = cleanRate;
        this.cleanProgress = cleanProgress;
        this.progress = progress;
        this.state = state;
    }
	
	
	/**
	 * Builds new volumes from names alone. Only the target receives this mapping's name, state and
	 * rates; the source gets just its name and SEV flag, and progress stays on this object.
	 */
	public LCMap61(String name, String srcName, boolean srcSEV, String tgtName,
			boolean tgtSEV, int copyRate, int cleanRate, int progress, int state) {
		this.name = name;
		this.progress = progress;
		this.state = state;
		
		sourceVol = new MCSVol61();
		targetVol = new MCSVol61();
		
		//source
		sourceVol.setSEV(srcSEV);
		sourceVol.name = srcName;
		//target
		targetVol.setSEV(tgtSEV);
		targetVol.name = tgtName;
		targetVol.setLcName(name);
		targetVol.setLcstate(state);

		//copy and clean rate
		this.copyRate = copyRate;
		this.cleanRate = cleanRate;
		targetVol.setCleanRate(cleanRate);
		targetVol.setCopyRate(copyRate);
	}
	
	   /**
	    * Same as the constructor above, plus cleanProgress, which stays on this object and is not
	    * copied to the target volume.
	    */
	   public LCMap61(String name, String srcName, boolean srcSEV, String tgtName,
	            boolean tgtSEV, int copyRate, int cleanRate, int cleanProgress, int progress, int state) {
	        this.name = name;
	        this.progress = progress;
	        this.state = state;
	        
	        sourceVol = new MCSVol61();
	        targetVol = new MCSVol61();
	        
	        //source
	        sourceVol.setSEV(srcSEV);
	        sourceVol.name = srcName;
	        //target
	        targetVol.setSEV(tgtSEV);
	        targetVol.name = tgtName;
	        targetVol.setLcName(name);
	        targetVol.setLcstate(state);

	        //copy and clean rate
	        this.copyRate = copyRate;
	        this.cleanRate = cleanRate;
	        this.cleanProgress = cleanProgress;
	        targetVol.setCleanRate(cleanRate);
	        targetVol.setCopyRate(copyRate);
	    }
	
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the copyRate
	 */
	public int getCopyRate() {
		return copyRate;
	}

	/**
	 * @param copyRate the copyRate to set
	 */
	public void setCopyRate(int copyRate) {
		// Changes only this mapping; the rate copied into the target volume by a constructor keeps
		// its old value.
		this.copyRate = copyRate;
	}

	/**
	 * @return the cleanRate
	 */
	public int getCleanRate() {
		return cleanRate;
	}

	/**
	 * @param cleanRate the cleanRate to set
	 */
	public void setCleanRate(int cleanRate) {
		this.cleanRate = cleanRate;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @return the sourceVol
	 */
	public MCSVol61 getSourceVol() {
		return sourceVol;
	}

	/**
	 * @param sourceVol the sourceVol to set
	 */
	public void setSourceVol(MCSVol61 sourceVol) {
		this.sourceVol = sourceVol;
	}

	/**
	 * @return the targetVol
	 */
	public MCSVol61 getTargetVol() {
		return targetVol;
	}

	/**
	 * @param targetVol the targetVol to set
	 */
	public void setTargetVol(MCSVol61 targetVol) {
		this.targetVol = targetVol;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the copLCMap
	 */
	public CIMObjectPath getCopLCMap() {
		return copLCMap;
	}

	/**
	 * @param copLCMap the copLCMap to set
	 */
	public void setCopLCMap(CIMObjectPath copLCMap) {
		this.copLCMap = copLCMap;
		// The target volume must already be set, since the path is also pushed to it.
		targetVol.setCopSync(copLCMap);
	}

	/**
	 * Any object that is not an LCMap61 compares as greater than this one, and the other mapping's
	 * id is used without a null check.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof LCMap61)){
			return -1;
		}
		String oid = ((LCMap61)o).getId();
		return id.compareTo(oid);
	}

	public boolean isIncremental() {
		return incremental;
	}

	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}

    public void setCleanProgress(int cleanProgress) {
        this.cleanProgress = cleanProgress;
    }

    public int getCleanProgress() {
        return cleanProgress;
    }
	
}
