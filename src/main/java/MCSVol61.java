/*
 * Holds the description of one virtual volume: package-private strings for name, capacity, host,
 * WWPN, volume number, storage system and progress, public identifiers, and private copy-state
 * fields with getters and setters. compareTo orders volumes first by system, ignoring case, then
 * by volume number read as an integer, so instances can be kept in sorted collections.
 */
import javax.cim.CIMObjectPath;

/*
 * 说明：一个用于描述文件服务器端的虚拟卷（AIX广义卷（逻辑卷））信息的结构。
 * */
public class MCSVol61 implements Comparable
{
	String name=null;//各类型的名称
	String cap=null;//客户端需要的虚拟卷的容量
	String host=null;//存放虚拟卷的客户端的名称
	String friendlyName=null;//客户端虚拟卷的别名，为了兼容Win Host的别名功能。
	String hostName=null;//LINUX/WinODD 客户端知道的主机名称，和host中包涵的内容不同，且可能是一对多
	String wwpn=null;//虚拟卷所在主机的wwpn
	String volNum=null;//HOST知道的虚拟卷的卷号
	String system=null;//虚拟卷所在存储服务器的IP地址
	String progress=null;//虚拟卷的拷贝进度，只有LC虚拟卷才能有此值
	String bytes=null;//虚拟卷的大小（单位：字节）
	/**
	 * This string flag defaults to "false" and is not linked to the boolean sEV by any code here.
	 */
	String sevol="false";
	public String id=null;
	public String array=null;
	public String cluster=null;
	public  String adapter=null;
	public String LC_target=null;

	private boolean sEV;
	private String lcName;
	private int lcstate;
	private int copyRate;
	private int cleanRate;

 	private int lcProgress;
 	private CIMObjectPath copSync = null;
 	
	public int getLcProgress() {
		return lcProgress;
	}

	public void setLcProgress(int lcProgress) {
		this.lcProgress = lcProgress;
	}

	public String getLcName() {
		return lcName;
	}

	public void setLcName(String lcName) {
		this.lcName = lcName;
	}

	public int getLcstate() {
		return lcstate;
	}

	public void setLcstate(int lcstate) {
		this.lcstate = lcstate;
	}

	public boolean isSEV() {
		return sEV;
	}

	public void setSEV(boolean sEV) {
		this.sEV = sEV;
	}

	/**
	 * system, volNum, sevol and the private fields are not reset here and keep their declared
	 * defaults.
	 */
	public MCSVol61()
	{
		name=null;
		id=null;
		cap=null;
		array=null;
		adapter=null;
		cluster=null;
		host=null;
		friendlyName=null;
		hostName=null;
		wwpn=null;
		LC_target=null;
		progress=null;
		bytes=null;
	}
	/**
	 * 两个MCSVol的大小比较函数示例，以使用TreeSet等
	 */
	@Override
	public int compareTo(Object o)
	{
		int retVal=0;
		// Both objects must have a non-null system, or compareToIgnoreCase throws
		// NullPointerException.
		if (this.system.compareToIgnoreCase(((MCSVol61)o).system)<0)
		{
			retVal=-1;
		}
		else if (this.system.compareToIgnoreCase(((MCSVol61)o).system)>0)
		{
			retVal=1;
		}		
		else
		{
			if ((this.volNum!=null)&&(((MCSVol61)o).volNum!=null))
			{
				
				// Parsing as integers makes "9" sort before "10"; text that is not a number throws
				// NumberFormatException.
				int thisIv=Integer.parseInt(this.volNum);
				int oIv=Integer.parseInt(((MCSVol61)o).volNum);
				if (thisIv<oIv)
				{
					retVal=-1;
				}
				else if (thisIv==oIv)
				{
					retVal=0;
				}
				else if (thisIv>oIv)
				{
					retVal=1;
				}
				
			}
			else if (this.volNum != ((MCSVol61)o).volNum)
			{
				// Only one has a volume number: the one without sorts first.
				retVal = (this.volNum == null) ? -1 : 1;
			}
		}
		// Two volumes whose systems match ignoring case and whose volNum are both null compare as
		// 0, so a TreeSet keeps only one of them.
		return retVal;
	}
	public int getCleanRate() {
		return cleanRate;
	}
	public void setCleanRate(int cleanRate) {
		this.cleanRate = cleanRate;
	}
	public int getCopyRate() {
		return copyRate;
	}
	public void setCopyRate(int copyRate) {
		this.copyRate = copyRate;
	}
	public CIMObjectPath getCopSync() {
		return copSync;
	}
	public void setCopSync(CIMObjectPath copSync) {
		this.copSync = copSync;
	}
}
