/*
 * Keeps an array of Storage records mirrored in a JSON file named localcopy-mapping.json inside an
 * etc folder beside the folder or jar the class was loaded from. The constructor finds that file,
 * creates it empty when it is absent or cannot be read, and otherwise loads the array through
 * JsonConverter. Add and remove calls find the Storage whose id matches ignoring case and hand the
 * work to it, appending a new Storage when adding under an unknown id. Changes reach the file only
 * when logLocalCopyMapping is called.
 */
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

public class LocalCopyMappingHolder
{
    /**
     * Stays null until the file loads or the first append, and findStorage, printStorages and the
     * removal paths treat null as having no storages.
     */
    private Storage[] storages;
    private JsonConverter converter;
    private final String FILENAME = "localcopy-mapping.json";
    private final String FILEPATH = "etc" + File.separator + FILENAME;
    private File file;
    private VSSVDSLogger log;

    /**
     * The path is resolved from the code's location, not the working directory, so the same file
     * is used wherever the process is started from.
     */
    public LocalCopyMappingHolder(VSSVDSLogger log) throws IOException
    {
        this.log = log;
        // The logger has to be assigned before this call, because a decoding failure inside
        // getJarPath logs through it.
        String path = getJarPath();
        file = new File(path + File.separator + FILEPATH);
        if (!file.exists())
        {
            this.log.printDebug("File does not exist.");
            initFile();
            converter = new JsonConverter(file, Storage[].class);
        }
        else
        {
            converter = new JsonConverter(file, Storage[].class);
            try
            {
            storages = (Storage[]) converter.convertToJava();
            }
			catch(IOException e)
			{
				// Unreadable mapping file: recreate it empty
				file.delete();
				initFile();
				converter = new JsonConverter(file, Storage[].class);
			}
        }
    }
    
    private String getJarPath()
    {
    	// Example: a location path "/C:/my%20tools/app.jar" decodes to "/C:/my tools/app.jar",
    	// drops its first character to "C:/my tools/app.jar" and yields the folder "C:/my tools".
    	// A path without a drive letter, such as "/opt/app/classes/", keeps its leading "/".
    	String tmp = LocalCopyMappingHolder.class.getProtectionDomain().getCodeSource().getLocation().getFile();
    	try
    	{
    		// If UTF-8 decoding fails, the still-encoded path is used, which can point at a folder
    		// that does not exist.
    		tmp = URLDecoder.decode(tmp,"UTF-8");
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		log.printDebug(e.getMessage());
        }
        String jarpath = tmp.matches("/[A-Za-z]:.*") ? tmp.substring(1) : tmp;
        return new File(jarpath).getParent();
    }
    
    private void initFile() throws IOException
    {
        log.printDebug("Init File");
        // Creating the etc folder and any missing parents first is needed because createNewFile
        // throws IOException when the parent folder is missing.
        File folder = new File(file.getParent());
        if(!folder.exists())
            folder.mkdirs();
        file.createNewFile();
    }
    
    public void logLocalCopyMapping()
        throws JsonGenerationException, JsonMappingException, IOException
    {
        // The whole in-memory array is handed to the converter in one call, including null when
        // nothing was ever loaded or added.
        converter.convertToJson(storages);
    }
    
    /**
     * All three inputs must be non-null, since each is walked for debug logging before the storage
     * lookup.
     */
    public void addLocalCopyMapping(String storageId, String[] srcVols, String[] targetVols, List<String> dynamicallyAllocateVols)
    {
        log.printDebug("storageId: " + storageId);
        int storageIndex = findStorage(storageId);
        log.printDebug("storageIndex: " + storageIndex);
        log.printDebug("srcVols: ");
        for (int i = 0; i < srcVols.length; i++)
        {
            log.printDebug(srcVols[i]);
        }
        log.printDebug("tgtVols: ");
        for (int i = 0; i < targetVols.length; i++)
        {
            log.printDebug(targetVols[i]);
        }
        log.printDebug("dynamicallyAllocateVols: ");
        Iterator<String> it = dynamicallyAllocateVols.iterator();
        while (it.hasNext())
        {
            log.printDebug(it.next());
        }
        //Not existing,create a new storage
        if (storageIndex < 0)
        {
            // The new Storage is built from all three inputs and appended, so later calls with
            // this id find it.
            log.printDebug("Create New Storage");
            Storage storage = new Storage(storageId, srcVols, targetVols, dynamicallyAllocateVols, log);
            appendStorage(storage);
            return;
        }
        //Already existing
        storages[storageIndex].addLocalCopyMapping(srcVols, targetVols, dynamicallyAllocateVols);
    }
    
    public void removeLocalCopyMapping(String storageId, String[] srcVols, String[] targetVols)
    {
        log.printDebug("storageId: " + storageId);
        int storageIndex = findStorage(storageId);
        log.printDebug("storageIndex: " + storageIndex);
        log.printDebug("srcVols: ");
        for (int i = 0; i < srcVols.length; i++)
        {
            log.printDebug(srcVols[i]);
        }
        log.printDebug("tgtVols: ");
        for (int i = 0; i < targetVols.length; i++)
        {
            log.printDebug(targetVols[i]);
        }
        //Not existing
        if (storageIndex < 0)
        {
            return;
        }
        //Already existing
        storages[storageIndex].removeLocalCopyMapping(srcVols, targetVols);
    }
    
    /**
     * This form removes by target ids alone through the Storage's own targets-only removal, and an
     * unknown storage id is ignored without logging.
     */
    public void removeLocalCopyMapping(String storageId, String[] targetVols)
    {
        log.printDebug("storageId: " + storageId);
        int storageIndex = findStorage(storageId);
        log.printDebug("storageIndex: " + storageIndex);
        log.printDebug("tgtVols: ");
        for (int i = 0; i < targetVols.length; i++)
        {
            log.printDebug(targetVols[i]);
        }
        //Not existing
        if (storageIndex < 0)
        {
            return;
        }
        storages[storageIndex].removeLocalCopyMapping(targetVols);       
    }

    
    /**
     * Linear scan returning the first index whose id matches ignoring case; with ids "ds1" and
     * "DS2", findStorage("ds2") returns 1 and findStorage("ds3") returns -1.
     */
    public int findStorage(String storageId)
    {
        if (storages == null)
        {
            return -1;
        }
        int i = 0;
        while (i < storages.length)
        {
            if (storages[i].getStorageId().equalsIgnoreCase(storageId))
                return i;
            i++;
        }
        return -1;
    }
   
    /**
     * Each append allocates a new array one longer and copies the old entries; with two storages
     * the new array has length 3 and the added one lands at index 2.
     */
    public void appendStorage(Storage storage)
    {
        log.printDebug("appendStorage");
        if (this.storages == null)
        {
        	log.printDebug("storages is null");
            this.storages = new Storage[1];
            this.storages[0] = storage;
            return;
        }
        log.printDebug("storages is not null");
        //Create a new array with size + 1
        Storage[] newstorage = new Storage[this.storages.length + 1];
        //Copy the already existing storages
        int i = 0;
        while (i < this.storages.length)
        {
            newstorage[i] = this.storages[i];
            i++;
        }
        //Append the input storage
        newstorage[i] = storage;
        this.storages = newstorage;
    }
    
    /**
     * Returns null for an unknown storage, which callers must check before using the list.
     */
    public List<String> getAutoDeleteVolumes(String storageId, String[] srcVols, String[] targetVols)
    {
        int storageIndex = findStorage(storageId);
        //Not Found
        if (storageIndex < 0)
            return null;
        return storages[storageIndex].getAutoDeleteVolumes(srcVols, targetVols);
    }
    
    public List<String> getAutoDeleteVolumes(String storageId, String[] targetVols)
    {
        int storageIndex = findStorage(storageId);
        //Not Found
        if (storageIndex < 0)
            return null;
        return storages[storageIndex].getAutoDeleteVolumes(targetVols);
    }
    
    /**
     * Prints nothing when no storage has been loaded or added.
     */
    public void printStorages()
    {
        if (storages == null)
        {
            return;
        }
        for (int i=0; i<storages.length; i++)
        {
            storages[i].printStorage();
        }
    }
    
}
