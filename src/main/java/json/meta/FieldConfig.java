package json.meta;

import com.alibaba.fastjson2.reader.ObjectReader;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class FieldConfig {
    public String name;

    public String alias;

    public String format;

    public int order;

    public Class readerClass;

    public Class valueType;

    public Class objectType;

    public Class itemType;

    public long features;

    public String[] keys;

    public String defaultValue;

    public Locale locale;

    public boolean ignoreUnknown;

    public boolean readOnly;

    public boolean required;

    public boolean trim;

    public String dateFormat;

    /**
     * Creates an instance of the reader class through its no-argument constructor.
     * @return the new instance, or null if there is no suitable reader class or it cannot be created
     */
    public ObjectReader createReader() {
        // Only types assignable to ObjectReader are accepted. Anything else, including null, gives null
        // instead of throwing.
        if (readerClass == null || !(ObjectReader.class.isAssignableFrom(readerClass))) {
            return null;
        }
        try {
            Constructor creator = this.readerClass.getDeclaredConstructor();
            // Allows a private or package-private no-argument constructor to be used.
            creator.setAccessible(true);
            return (ObjectReader) creator.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reset the field configuration.
     */
    public void reset() {
        // Returns every field to its default so the instance can be reused. A field added to the
        // class must also be cleared here.
        this.name = null;
        this.alias = null;
        this.format = null;
        this.order = 0;
        this.features = 0;
        this.ignoreUnknown = false;
        this.trim = false;
        this.keys = null;
        this.valueType = null;
        this.objectType = null;
        this.itemType = null;
        this.readerClass = null;
        this.required = false;
        this.readOnly = false;
        this.defaultValue = null;
        this.locale = null;
        this.dateFormat = null;
    }
}
