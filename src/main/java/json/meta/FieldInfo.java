/*
 * Holds reflective and naming details for one field, such as accessors, types, names, formats and
 * flags, as plain public fields set by its users. Its only behaviour is collecting required field
 * names into a JSON schema string.
 */
package json.meta;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

public class FieldInfo {
    public Constructor constructor;

    public Constructor creator;

    public Method setterMethod;

    public Method getterMethod;

    public Class valueClass;

    public Class fieldClass;

    public Class rawType;

    public Class[] genericTypes;

    public Class[] paramTypes;

    public Class itemClass;

    public Class elementType;

    public String name;

    public String alternateName;

    public String[] alternateNames;

    public String[] keys;

    public String label;

    public String defaultValue;

    public long features;

    public long parserFeatures;

    public String dateFormat;

    public Locale locale;

    public String[] aliases;

    public boolean nullable;

    public boolean readOnly;

    public boolean required;

    public String[] excludes;

    public String[] includes;

    public String description;

    public String schemaJson;

    public String comment;

    /**
     * Fields start enabled unless a user clears this flag.
     */
    public boolean enabled = true;

    /**
     * Adds a required field to the JSON schema.
     * @param s the required field
     */
    public void addRequired(String s) {
        // The first call creates {"required":[s]}. Later calls parse the stored text, append to
        // its required array and write it back, so adding a and then b gives
        // {"required":["a","b"]}. A stored schema must already hold that array.
        if (schemaJson == null) {
            schemaJson = JSONObject.of("required", JSONArray.of(s)).toString();
        } else {
            JSONObject schema = JSONObject.parseObject(schemaJson);
            schema.getJSONArray("required").add(s);
            schemaJson = schema.toString();
        }
    }
}
