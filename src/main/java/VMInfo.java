/*
 * Carries the details gathered about one virtual machine, including its NPIV world wide node and
 * port names, and renders them as a labelled multi-line text block. The two NPIV setters keep a
 * raw long array and a parallel hex-string array in step. toString reads the hex-string arrays
 * rather than the raw ones. String fields start as empty strings, while the power state and all
 * four NPIV arrays start as null.
 */
import com.vmware.vim25.VirtualMachinePowerState;

public class VMInfo {
	
    private String name = "";
    //Guest Operating System
    private String configGuestFullName = "";
    //The primary guest IP address
    private String guestIpAddress = "";
    //The host name of the guest operating system
    private String guestHostName = "";
    //Virtual Machine power state
    private VirtualMachinePowerState runtimePowerState;
    // NPIV Temporary Disabled
    private boolean npivTemporaryDisabled = false;
    private long[] npivWWNNs = null;
    private long[] npivWWPNs = null;
    
    //local hex string forms of the NPIV world wide names
    private String[] arrNpivWWNNs;
    private String[] arrNpivWWPNs;
    private String hostSystemName = "";
    
	public String getHostSystemName() {
		return hostSystemName;
	}

	public void setHostSystemName(String hostSystemName) {
		this.hostSystemName = hostSystemName;
	}

	public String getConfigGuestFullName() {
		return configGuestFullName;
	}

	public void setConfigGuestFullName(String configGuestFullName) {
		this.configGuestFullName = configGuestFullName;
	}

	public String getGuestHostName() {
		return guestHostName;
	}

	public void setGuestHostName(String guestHostName) {
		this.guestHostName = guestHostName;
	}

	public String getGuestIpAddress() {
		return guestIpAddress;
	}

	public void setGuestIpAddress(String guestIpAddress) {
		this.guestIpAddress = guestIpAddress;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public VirtualMachinePowerState getRuntimePowerState() {
		return runtimePowerState;
	}

	public void setRuntimePowerState(VirtualMachinePowerState runtimePowerState) {
		this.runtimePowerState = runtimePowerState;
	}

	public boolean isNpivTemporaryDisabled() {
		return npivTemporaryDisabled;
	}

	public void setNpivTemporaryDisabled(boolean npivTemporaryDisabled) {
		this.npivTemporaryDisabled = npivTemporaryDisabled;
	}

	public long[] getNpivWWNNs() {
		return npivWWNNs;
	}
	
	/**
	 * A null argument is ignored, leaving both the raw and hex arrays as they were. Otherwise each
	 * value becomes lower-case hex without padding, so 255 gives "ff", 10 gives "a", and -1 gives
	 * "ffffffffffffffff". The array is kept by reference, not copied, so later changes by the
	 * caller show in getNpivWWNNs but not in the hex array, which is built only once here.
	 */
	public void setNpivWWNNs(long[] npivWWNNs) {
		if (npivWWNNs != null){
			arrNpivWWNNs = new String[npivWWNNs.length];
			for(int i=0; i < npivWWNNs.length; i++){
				arrNpivWWNNs[i] = Long.toHexString(npivWWNNs[i]);
			}
			this.npivWWNNs = npivWWNNs;
		}
	}

	public long[] getNpivWWPNs() {
		return npivWWPNs;
	}
	
	
	/**
	 * Same rule as setNpivWWNNs: null is ignored, and the hex array is built once from the values
	 * passed in.
	 */
	public void setNpivWWPNs(long[] npivWWPNs) {
		if (npivWWPNs != null){
			arrNpivWWPNs = new String[npivWWPNs.length];
			for(int i=0; i < npivWWPNs.length; i++){
				arrNpivWWPNs[i] = Long.toHexString(npivWWPNs[i]);
			}
			this.npivWWPNs = npivWWPNs;
		}
	}

	public String[] getArrNpivWWPNs() {
		return arrNpivWWPNs;
	}
	
	public String[] getArrNpivWWNNs() {
		return arrNpivWWNNs;
	}

	

	/**
	 * A null power state prints as the word null, and the disabled flag prints as true or false.
	 * Each NPIV section prints its label on a line of its own, then one indented hex value per
	 * line; with no values set, only the label line appears.
	 */
	public String toString()
    {
       
       StringBuilder sb = new StringBuilder();
       sb.append("VM Information\n")
          .append("  Name               : ")
          .append (getName() )
          .append("\n")
          .append("  Guest OS Name      : ") //Label : value
          .append (getConfigGuestFullName() )
          .append("\n")
          .append("  Guest IP Address   : ") //Label : value
          .append (getGuestIpAddress() )
          .append("\n")
          .append("  Guest DNS Name     : ") //Label : value
          .append (getGuestHostName() )
          .append("\n")
          .append("  State              : ") //Label : value
          .append (getRuntimePowerState() )
          .append("\n")
          .append("  Host               : ") //Label : value
          .append (getHostSystemName() )
          .append("\n");
       sb.append("  NpivWWNNs          : ")
          .append("\n");
       if (arrNpivWWNNs != null) {
          for(int i = 0; i < arrNpivWWNNs.length; i++){
    	      sb.append( "                       " +arrNpivWWNNs[i] );
    	      sb.append("\n");
          }
       }
         
       sb.append("  NpivWWPNs          : ")
          .append("\n");
       if (arrNpivWWPNs != null) {
          for(int i = 0; i < arrNpivWWPNs.length; i++){
    	      sb.append( "                       " +arrNpivWWPNs[i] );
    	      sb.append("\n");
          }
       }
      
       sb.append("  NpivTempDisabled   : ") //Label : value
          .append (isNpivTemporaryDisabled() )
          .append("\n");       
       
        return( sb.toString());
    }
}
