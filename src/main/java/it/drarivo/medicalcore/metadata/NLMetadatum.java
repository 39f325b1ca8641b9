/*
 * Models one named list of metadata values with a SQL type name, a unit and a label, read from and
 * written to JSON with Gson. It gives joined, indexed and numeric access to the values. The main
 * method decodes a sample entry and a sample MetadataMap and prints the results.
 */
package it.drarivo.medicalcore.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class NLMetadatum {
    /**
     * Stays empty until MetadataMap.resolveKeys sets it; as a plain field it is also written by
     * toJson as "key".
     */
    private String key = "";
    
    private String TYPE = "VARCHAR"; //SQL notation
    private String UNIT = "";        //optional unit of measure
    private String LABEL = "";       //optional description
    /**
     * Null when the JSON has no VALUE member; Gson builds the object with the no-argument
     * constructor, so absent members keep the initial defaults above.
     */
    private String[] VALUE;

    /**
     * Joins with ", ", for example ["1523.4", "472.21"] gives "1523.4, 472.21"; an empty array
     * gives "" and a null array gives null. The separator is added only once the result is
     * non-empty, so ["", "a"] gives "a".
     */
    public String joinValues() {
        if (VALUE == null){
            return null;
        }
        String str = "";
        for (String v : VALUE) {
            if (!str.isEmpty()) {
                str += ", ";
            }
            str += v;
        }
        return str;
    }
    
    public String getValue(int index){
        // An index past the end gives null instead of throwing.
        if (VALUE == null || index >= VALUE.length){
            return null;
        }
        return VALUE[index];
    }
    
    /**
     * Unlike getValue there is no range check: a bad index throws ArrayIndexOutOfBoundsException,
     * a null array throws NullPointerException, and non-numeric text throws NumberFormatException;
     * "1995.61" gives 1995.61.
     */
    public double getNumericValue(int index) throws NumberFormatException {
        return Double.parseDouble(VALUE[index]); //may throw NumberFormatException
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    
    /**
     * HTML escaping is off, so characters such as <, > and & are written literally rather than as
     * Unicode escapes.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(this);
    }
    
    /**
     * Gson ignores JSON members with no matching field, such as MAX_VALUE and MIN_VALUE in the
     * sample data.
     */
    public static NLMetadatum fromJson(String json) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.fromJson(json, NLMetadatum.class);
    }
    
    
    
    
    
    /**
     * Any Throwable from decoding or numeric access is caught and its stack trace printed.
     */
    public static void main(String[] x) {
        
        //Test:
        try {
            String metadatumJson = "{\"TYPE\": \"VARCHAR\", \"UNIT\": \"\", \"LABEL\": \"Tipo di acquisizione\", \"VALUE\": [\"Spiral Acquisition\", \"Constant Angle Acquisition\", \"Constant Angle Acquisition\", \"Spiral Acquisition\", \"Constant Angle Acquisition\", \"Constant Angle Acquisition\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"}";            
            
            String metadatumMapJson = "{\n" +
            "\"DLP\": {\"TYPE\": \"DOUBLE PRECISION\", \"UNIT\": \"mGy*cm\", \"LABEL\": \"CT DLP\", \"VALUE\": [\"1523.4\", \"472.21\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"DOSE\": {\"TYPE\": \"DOUBLE PRECISION\", \"UNIT\": \"mGy*cm\", \"LABEL\": \"CT DLP Totale\", \"VALUE\": [\"1995.61\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"ACQ_TYPE\": {\"TYPE\": \"VARCHAR\", \"UNIT\": \"\", \"LABEL\": \"Tipo di acquisizione\", \"VALUE\": [\"Spiral Acquisition\", \"Constant Angle Acquisition\", \"Constant Angle Acquisition\", \"Spiral Acquisition\", \"Constant Angle Acquisition\", \"Constant Angle Acquisition\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"CTDI_VOL\": {\"TYPE\": \"DOUBLE PRECISION\", \"UNIT\": \"mGy\", \"LABEL\": \"CTDIvol\", \"VALUE\": [\"25.65\", \"21.84\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"DESCRIPTION\": {\"TYPE\": \"VARCHAR\", \"UNIT\": \"\", \"LABEL\": \"Descrizione\", \"VALUE\": [\"TC CERV-DORS+LOMBARE\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"PHANTOM_TYPE\": {\"TYPE\": \"INTEGER\", \"UNIT\": \"cm\", \"LABEL\": \"Fantoccio\", \"VALUE\": [\"32\", \"32\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"},\n" +
            "\"TUBE_CURRENT\": {\"TYPE\": \"DOUBLE PRECISION\", \"UNIT\": \"mA\", \"LABEL\": \"Corrente\", \"VALUE\": [\"327.9\", \"10.0\", \"10.0\", \"178.1\", \"10.0\", \"40.0\"], \"MAX_VALUE\": \"\", \"MIN_VALUE\": \"\"}\n" +
            "}";
            
            NLMetadatum metadatum = NLMetadatum.fromJson(metadatumJson);
            System.out.println("Decoded metadatum: " + metadatum.toJson());
                        
            // This decode goes through resolveKeys, so each printed entry carries its own name in
            // "key", while the single metadatum above keeps "".
            MetadataMap map = MetadataMap.fromJson(metadatumMapJson);
            System.out.println("Decoded metadata: " + map.toJson());
            
            
            //Access individual metadatum by key:
            NLMetadatum _m = map.get("DLP");
            // get returns null for an absent key, hence the check before use.
            if (_m != null) {
                System.out.println("DLP --> " + _m.toJson());
                
                System.out.println("DLP.VALUE[0] = " + _m.getNumericValue(0));
                System.out.println("DLP.VALUE[1] = " + _m.getNumericValue(1));
                System.out.println("DLP.VALUE[2] = " + _m.getNumericValue(2));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
}
