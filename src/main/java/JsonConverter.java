/*
 * Moves storage local-copy data between a JSON file and Java objects using Jackson. convertToJava
 * binds the whole file to the class given at construction, through the object mapper.
 * convertToJson streams an array of Storage objects to the same file as nested arrays and objects.
 */
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class JsonConverter {

	private JsonFactory jsonFactory;
	private JsonParser jsonParser;
	private ObjectMapper objectMapper;
	private JsonGenerator jsonGenerator;
	private File jsonFile;
	private Class javaClass;
	
	public JsonConverter(File jsonFile, Class javaClass){
		this.jsonFile=jsonFile;
		this.javaClass=javaClass;
		jsonFactory = new JsonFactory();
		objectMapper = new ObjectMapper();
	}
	
	public Object convertToJava() throws JsonParseException, JsonMappingException, IOException{
		
		jsonParser=jsonFactory.createParser(jsonFile);
		return objectMapper.readValue(jsonParser, javaClass);
	}
	
	public void convertToJson(Storage[] storageList) throws JsonGenerationException, JsonMappingException, IOException{
		
		Storage storage;
		List<LocalCopyMapping> localcopyList;
		List<TargetVolume> targetVolumeList;
		jsonGenerator=jsonFactory.createGenerator(jsonFile, JsonEncoding.UTF8);
		// Writes [{"storage-id", "localcopy-mapping-list":[{"source-volume-id",
		// "target-volume-list":[{"target-volume-id", "auto-delete"}]}]}]. Each writeStart call
		// must be matched by its writeEnd in reverse order, or the generator throws. An empty
		// storageList writes [].
		jsonGenerator.writeStartArray();
		
		for(int i=0;i<storageList.length;i++){
			storage=storageList[i];
			localcopyList = storage.getLocalcopyList();
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("storage-id", storage.getStorageId());
			jsonGenerator.writeFieldName("localcopy-mapping-list");
			jsonGenerator.writeStartArray();
			// A null localcopy or target list throws NullPointerException in the for-each, while
			// an empty list writes [].
			for(LocalCopyMapping localCopy : localcopyList){
				targetVolumeList = localCopy.getTargetVolumeList();
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField("source-volume-id", localCopy.getSourceVolumeId());
				jsonGenerator.writeFieldName("target-volume-list");
				jsonGenerator.writeStartArray();
				for(TargetVolume targetVolume : targetVolumeList){
					jsonGenerator.writeStartObject();
					jsonGenerator.writeStringField("target-volume-id", targetVolume.getTargetVolumeId());
					jsonGenerator.writeBooleanField("auto-delete", targetVolume.isAutoDelete());
					jsonGenerator.writeEndObject();
				}
				jsonGenerator.writeEndArray();
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
			jsonGenerator.writeEndObject();
		}
		
		jsonGenerator.writeEndArray();
		// Closing flushes the buffered output to the file and releases it.
		jsonGenerator.close();
		
	}
}
