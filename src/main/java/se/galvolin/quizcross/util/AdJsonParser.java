/*
 * Turns JSON text into a string map or a typed object using one Jackson ObjectMapper that is
 * configured once in the constructor. Every failure, whatever its type, is rethrown as the ad
 * library's JsonParseException.
 */
package se.galvolin.quizcross.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import se.galvolin.ad.exception.JsonParseException;
import se.galvolin.ad.util.JsonParser;

public class AdJsonParser implements JsonParser {

	/** mapper used for the json -> object. */
	private ObjectMapper mapper;
	
	public AdJsonParser(){
		this.mapper = new ObjectMapper();
		// JSON fields with no matching property are skipped instead of failing the whole parse.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// A single value where an array or collection is expected is read as a one-element
		// collection.
		mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
	}
	
	@Override
	public Map<String, String> parseJsonToMap(String json) throws JsonParseException{
		try{
			Map<String, String> result;
			// Null input gives an empty map without calling Jackson; an empty string still goes to
			// Jackson and fails there.
			if (json == null){
				result = new HashMap<String, String>(0);
			} else {
				TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>(){};
				result = this.mapper.readValue(json, typeRef);
			}
			return result;
		} catch(Throwable t){
			throw new JsonParseException(t);
		}
	}
	
	@Override
	public <T> T parseJson(String json, Class<T> type) throws JsonParseException{
		try{
			// Unlike parseJsonToMap, null input is not special-cased; whatever Jackson throws is
			// wrapped below.
			return mapper.readValue(json, type);
		} catch(Throwable t){
			throw new JsonParseException(t);
		}
	}

}
