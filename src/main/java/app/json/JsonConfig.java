/*
 * Holds default fastjson2 settings: a date pattern, the UTF-8 charset, reader and writer feature
 * lists, filter lists and an enabled flag, of which only the writer features can be read from
 * outside.
 */
package app.json;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.filter.Filter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonConfig {
    private String dateFormat="yyyy-MM-dd HH:mm:ss";
    private Charset charset=StandardCharsets.UTF_8;
    private JSONReader.Feature[] readerFeatures=new JSONReader.Feature[]{};
    private JSONWriter.Feature[] writerFeatures=new JSONWriter.Feature[]{
            JSONWriter.Feature.WriteByteArrayAsBase64,
            JSONWriter.Feature.BrowserSecure
    };
    private Filter[] writeFilters=new Filter[]{};
    private Filter[] readFilters=new Filter[]{};
    private boolean enabled=true;

    /**
     * Returns the array itself, so any change a caller makes to it alters this config.
     */
    public JSONWriter.Feature[] getWriterFeatures() {
        return writerFeatures;
    }
}
