/*
 * Holds named NLMetadatum entries and converts them to and from a JSON object whose member names
 * become the map keys.
 */
package it.drarivo.medicalcore.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

public class MetadataMap extends HashMap<String,NLMetadatum> {
    
    /**
     * Copies each map key into its entry, since JSON carries the name only as the member name:
     * "DLP": {...} gives an entry with key "DLP".
     */
    public void resolveKeys() {
        keySet().forEach((k) -> {
            get(k).setKey(k);
        });
    }
    
    public String toJson() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(this);        
    }
    
    public static MetadataMap fromJson(String json) {
        MetadataMap map = null;
        // Null or empty text gives an empty map.
        if (json == null || json.isEmpty()) {
            map = new MetadataMap();
        } else {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            map = gson.fromJson(json, MetadataMap.class);
            map.resolveKeys();
        }
        return map;
    }
}
