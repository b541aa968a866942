/*
 * Reads typed values out of CIM instances, object paths and properties, and builds storage volume
 * records and object paths from volume instances. Most overloads look up the named property and
 * pass it to a property-level or object-level overload that does the null and type checks. When a
 * property is absent or its value is null, those checks return a default. The numeric readers
 * accept only the unsigned CIM wrapper types tested in each method, and any other type gets the
 * default. The volume helpers read different property names depending on whether the volume is
 * clustered.
 */
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;

public class CIMUtil {
	/**
	 * A missing property or a null value yields false. A non-null value must be a Boolean, or the
	 * cast throws ClassCastException.
	 */
	public static boolean getBooleanValue(CIMInstance instance, String propertyName) {
		CIMProperty cp = instance.getProperty(propertyName);
		boolean propValue = false;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				propValue = (Boolean) obj;
			}
		}
		return propValue;
	}

	public static String getStringValue(CIMInstance instance, String propertyName) {
		return getStringValue(instance, propertyName, null);
	}

	/**
	 * Reads a key of the object path, not an ordinary instance property, and gives null if the key
	 * is absent.
	 */
	public static String getStringValue(CIMObjectPath cop, String stringKeyname) {
		return getStringValue(cop, stringKeyname, null);
	}

	public static String getStringValue(CIMInstance instance, String propertyName, String defaultValue) {
		CIMProperty cp = instance.getProperty(propertyName);
		return getStringValue(cp, defaultValue);
	}

	public static String getStringValue(CIMObjectPath cop, String stringKeyname, String defaultValue) {
		CIMProperty cp = cop.getKey(stringKeyname);
		return getStringValue(cp, defaultValue);
	}

	/**
	 * The other string readers all end here: a null property or a null value gives defaultValue,
	 * and any other value must be a String or the cast throws.
	 */
	public static String getStringValue(CIMProperty cp, String defaultValue) {
		Object obj;
		String propValue = defaultValue;
		if (cp != null) {
			obj = cp.getValue();
			if (obj != null) {
				propValue = (String) (obj);
			}
		}
		return propValue;
	}

	/**
	 * Get value of specified property as an upper-case string.
	 * 
	 * @param instance
	 * @param propertyName
	 * @return
	 */
	public static String getValueAsString(CIMInstance instance, String propertyName) {
		CIMProperty cp = instance.getProperty(propertyName);
		return getValueAsString(cp);
	}

	/**
	 * Get the property value as an upper-case string. For an array value the
	 * first element is used, or "-1" if the array is empty. Returns an empty
	 * string if the property or its value is null.
	 * 
	 * @param prop
	 * @return
	 */
	public static String getValueAsString(CIMProperty prop) {
		String propValue = "";

		if (prop == null)
			return propValue;

		Object obj = prop.getValue();
		String objStr;

		// A null value and a null property both give an empty string, while an empty array gives
		// "-1", so a caller can tell the two cases apart.
		if (obj == null) {
			propValue = "";
		} else {
			if (prop.getDataType().isArray()) {
				Object[] valueArray = (Object[]) prop.getValue();
				if (valueArray.length > 0) {
					// Only the first array element is used, e.g. a value of {"abc", "def"} yields
					// "ABC".
					objStr = valueArray[0].toString();
					propValue = objStr.toUpperCase();
				} else
					propValue = "-1";
			} else {
				objStr = obj.toString();
				propValue = objStr.toUpperCase();
			}
		}

		return propValue;
	}

	public static List getListValue(CIMInstance instance, String propertyName) {
		return getListValue(instance.getProperty(propertyName));
	}

	/**
	 * Get list from the property value. 
	 * 
	 * @param prop
	 * @return
	 */
	public static List<?> getListValue(CIMProperty prop) {
		List listValue = new ArrayList();

		if (prop == null)
			return listValue;

		Object obj = prop.getValue();

		// Array values are copied one element at a time, which needs a String array for the cast,
		// and a null array gives an empty list. A scalar value, even a null one, is added as a
		// single element.
		if (prop.getDataType().isArray()) {
			String[] valueArray = (String[]) prop.getValue();
			for(int i = 0; valueArray!=null && i<valueArray.length; i++){
				listValue.add(valueArray[i]);
			}
		} else {
			listValue.add(obj);
		}

		return listValue;
	}

	/**
	 * Get int value of the specified property from UnsignedInteger16 or
	 * UnsignedInteger32.
	 * 
	 * @param instance
	 * @param propertyName
	 * @return -1 if not available.
	 */
	public static int getIntValue(CIMInstance instance, String propertyName) {
		return getIntValue(instance, propertyName, -1);
	}

	/**
	 * Get int value of the specified property from UnsignedInteger16 or
	 * UnsignedInteger32.
	 * 
	 * @param instance
	 * @param propertyName
	 * @param defaultValue
	 * @return defaultValue if not available.
	 */
	public static int getIntValue(CIMInstance instance, String propertyName, int defaultValue) {
		CIMProperty cp = instance.getProperty(propertyName);
		int propValue = defaultValue;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				// The two wrapper types are distinct classes, so at most one of these ifs matches;
				// any other type keeps the default.
				if (obj instanceof UnsignedInteger16)
					propValue = ((UnsignedInteger16) obj).intValue();
				if (obj instanceof UnsignedInteger32)
					propValue = ((UnsignedInteger32) obj).intValue();
			}
		}
		return propValue;
	}

	/**
	 * Get int value of the element at the given index of an array property of
	 * UnsignedInteger16 or UnsignedInteger32.
	 * 
	 * @param instance
	 * @param propertyName
	 * @param defaultValue
	 * @param index
	 * @return defaultValue if not available.
	 */
	public static int getIntValue(CIMInstance instance, String propertyName, int defaultValue, int index) {
		CIMProperty cp = instance.getProperty(propertyName);
		int propValue = defaultValue;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				// index must lie inside the array or the access throws
				// ArrayIndexOutOfBoundsException; arrays of any other element type keep the
				// default.
				if (obj instanceof UnsignedInteger16[])
					propValue = ((UnsignedInteger16[]) (UnsignedInteger16[]) obj)[index].intValue();
				if (obj instanceof UnsignedInteger32[])
					propValue = ((UnsignedInteger32[]) (UnsignedInteger32[]) obj)[index].intValue();
			}
		}
		return propValue;
	}

	/**
	 * Get int value of the specified property from UnsignedInteger16 or
	 * UnsignedInteger32.
	 * 
	 * @param cp
	 * @return 0 if not available.
	 */
	public static int getIntValue(CIMProperty cp) {
		// Unlike the instance overload, which defaults to -1, this one defaults to 0.
		return getIntValue(cp, 0);
	}

	/**
	 * Get int value of the specified property from UnsignedInteger16 or
	 * UnsignedInteger32.
	 * 
	 * @param cp
	 * @param defaultValue
	 * @return defaultValue if not available.
	 */
	public static int getIntValue(CIMProperty cp, int defaultValue) {
		int propValue = defaultValue;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				if (obj instanceof UnsignedInteger16)
					propValue = ((UnsignedInteger16) obj).intValue();
				else if (obj instanceof UnsignedInteger32)
					propValue = ((UnsignedInteger32) obj).intValue();
			}
		}
		return propValue;
	}

	/**
	 * Get int value from UnsignedInteger16 or UnsignedInteger32. The return
	 * value will be 0 if the object is neither UnsignedInteger16 nor
	 * UnsignedInteger32.
	 * 
	 * @param obj
	 * @return 0 if is neither UnsignedInteger16 nor UnsignedInteger32.
	 */
	public static int getIntValue(Object obj) {
		return getIntValue(obj, 0);
	}

	/**
	 * Get int value from UnsignedInteger16 or UnsignedInteger32.
	 * 
	 * @param obj
	 * @param defaultValue
	 * @return defaultValue if is neither UnsignedInteger16 nor
	 *         UnsignedInteger32.
	 */
	public static int getIntValue(Object obj, int defaultValue) {
		int propValue = defaultValue;
		if (obj != null) {
			if (obj instanceof UnsignedInteger16)
				propValue = ((UnsignedInteger16) obj).intValue();
			else if (obj instanceof UnsignedInteger32)
				propValue = ((UnsignedInteger32) obj).intValue();
		}
		return propValue;
	}

	/**
	 * Defaults to -1, while the property and Object overloads below default to 0.
	 */
	public static long getLongValue(CIMInstance instance, String propertyName) {
		return getLongValue(instance, propertyName, -1);
	}

	public static long getLongValue(CIMInstance instance, String propertyName, long defaultValue) {
		CIMProperty cp = instance.getProperty(propertyName);
		long propValue = defaultValue;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				if (obj instanceof UnsignedInteger16)
					propValue = ((UnsignedInteger16) obj).intValue();
				// UnsignedInteger32 goes through longValue, so values above Integer.MAX_VALUE stay
				// positive. UnsignedInteger64 is not checked here and gets the default.
				if (obj instanceof UnsignedInteger32)
					propValue = ((UnsignedInteger32) obj).longValue();
			}
		}
		return propValue;
	}

	public static long getLongValue(CIMProperty cp) {
		return getLongValue(cp, 0L);
	}

	public static long getLongValue(CIMProperty cp, long defaultValue) {
		long propValue = defaultValue;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				if (obj instanceof UnsignedInteger16)
					propValue = ((UnsignedInteger16) obj).intValue();
				else if (obj instanceof UnsignedInteger32)
					propValue = ((UnsignedInteger32) obj).longValue();
			}
		}
		return propValue;
	}

	public static long getLongValue(Object obj) {
		return getLongValue(obj, 0L);
	}

	public static long getLongValue(Object obj, long defaultValue) {
		long propValue = defaultValue;
		if (obj != null) {
			if (obj instanceof UnsignedInteger16)
				propValue = ((UnsignedInteger16) obj).intValue();
			else if (obj instanceof UnsignedInteger32)
				propValue = ((UnsignedInteger32) obj).longValue();
		}
		return propValue;
	}

	/**
	 * Of these readers, only this one accepts UnsignedInteger64. The int default is widened, e.g.
	 * a defaultValue of -1 returns BigInteger -1 when the property is absent.
	 */
	public static BigInteger getBigIntValue(CIMInstance instance, String propertyName, int defaultValue) {
		CIMProperty cp = instance.getProperty(propertyName);
		BigInteger propValue = BigInteger.valueOf(defaultValue);
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				if (obj instanceof UnsignedInteger16)
					propValue = BigInteger.valueOf(((UnsignedInteger16) obj).intValue());
				else if (obj instanceof UnsignedInteger32)
					propValue = BigInteger.valueOf(((UnsignedInteger32) obj).longValue());
				else if (obj instanceof UnsignedInteger64)
					propValue = ((UnsignedInteger64) obj).bigIntegerValue();
			}
		}
		return propValue;
	}
	
	/**
	 * Returns null unless the property holds an object path (a reference value); a value of any
	 * other type is ignored.
	 */
	public static CIMObjectPath getCOPValue(CIMInstance instance, String propertyName) {
		CIMProperty cp = instance.getProperty(propertyName);
		CIMObjectPath propValue = null;
		if (cp != null) {
			Object obj = cp.getValue();
			if (obj != null) {
				if (obj instanceof CIMObjectPath)
					propValue = (CIMObjectPath)obj;
			}
		}
		return propValue;
	}

	/**
	 * Fills the volume record from the standard properties. id is the same DeviceID string as
	 * volNum, and a missing string property leaves its field null.
	 */
	public static MCSVol61 getMCSVol61(CIMInstance instance) {
		MCSVol61 vol61 = new MCSVol61();
		vol61.name = CIMUtil.getStringValue(instance, "Name");
		vol61.setSEV(CIMUtil.getBooleanValue(instance, "IsSpaceEfficient"));
		vol61.volNum = CIMUtil.getStringValue(instance, "DeviceID");
		vol61.system = CIMUtil.getStringValue(instance, "SystemName");
		vol61.friendlyName = CIMUtil.getStringValue(instance, "ElementName");
		vol61.id = vol61.volNum;
		return vol61;
	}

	/**
	 * Same as the one-argument form, except that the name and system come from the cluster-aware
	 * helpers. Those helpers throw NullPointerException if the property they read is missing or
	 * null.
	 */
	public static MCSVol61 getMCSVol61(CIMInstance instance, boolean clustered, boolean useDefaultGroup) {
		MCSVol61 vol61 = new MCSVol61();
		vol61.name = CIMUtil.getVolumeName(instance, clustered);
		vol61.setSEV(CIMUtil.getBooleanValue(instance, "IsSpaceEfficient"));
		vol61.volNum = CIMUtil.getStringValue(instance, "DeviceID");
		vol61.system = CIMUtil.getFullSystemName(instance, clustered, useDefaultGroup);
		vol61.friendlyName = CIMUtil.getStringValue(instance, "ElementName");
		vol61.id = vol61.volNum;
		return vol61;
	}

	public static String getVolumeName(CIMInstance volume, boolean clustered) {
		// Clustered volumes are named by UniqueID and others by Name; the chosen property and its
		// value must be non-null.
		return clustered ? volume.getProperty("UniqueID").getValue().toString() : volume.getProperty("Name").getValue()
				.toString();
	}

	public static String getSystemName(CIMInstance instance, boolean clustered) {
		// Keeps only the text before the first colon, e.g. "cl1:2" becomes "cl1"; a value without
		// a colon comes back whole.
		return clustered ? instance.getProperty("Cluster").getValue().toString().split(":")[0] : instance
				.getProperty("SystemName").getValue().toString().split(":")[0];
	}

	public static String getFullSystemName(CIMInstance instance, boolean clustered, boolean useDefaultGroup) {

		String fullSystemName;

		// Clustered volumes are addressed as cluster:group. For example, Cluster "cl1:5" with
		// GroupID 3 gives "cl1:3", and gives "cl1:0" when useDefaultGroup is set. Non-clustered
		// volumes return SystemName unchanged, colon included.
		if (clustered) {

			if (useDefaultGroup) {
				fullSystemName = instance.getProperty("Cluster").getValue().toString().split(":")[0] + ":0";
			} else {
				String groupId = instance.getProperty("GroupID").getValue().toString();
				fullSystemName = instance.getProperty("Cluster").getValue().toString().split(":")[0] + ":" + groupId;
			}

		} else {

			fullSystemName = instance.getProperty("SystemName").getValue().toString();

		}
		return fullSystemName;
	}

	public static String getNumberOfBlocks(CIMInstance volume, boolean clustered) {
		// Clustered volumes take the size from NumberOfBlocks and others from ConsumableBlocks;
		// the value comes back in its string form.
		return clustered ? volume.getProperty("NumberOfBlocks").getValue().toString() : volume.getProperty(
				"ConsumableBlocks").getValue().toString();
	}

	public static CIMObjectPath getStorageVolumeCOP(CIMInstance instance, boolean clustered, boolean useDefaultGroup) {

		CIMObjectPath cop = null;
		if (clustered) {

			String deviceId = instance.getProperty("DeviceID").getValue().toString();

			String fullSystemName = getFullSystemName(instance, clustered, useDefaultGroup);

			// The path carries the volume's DeviceID and the cluster:group name from
			// getFullSystemName, with IOGroup as the system class. The non-clustered branch reuses
			// the instance's own path.
			cop = new CIMObjectPath(
					"/root/inspur:InspurMCS_StorageVolume.CreationClassName=\"InspurMCS_StorageVolume\",DeviceID=\""
							+ deviceId
							+ "\",SystemCreationClassName=\"InspurMCS_IOGroup\",SystemName=\""+fullSystemName+"\"");

		} else {

			cop = instance.getObjectPath();

		}
		return cop;
	}
}
