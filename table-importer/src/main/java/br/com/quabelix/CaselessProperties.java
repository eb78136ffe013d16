package br.com.quabelix;

import java.util.Locale;
import java.util.Properties;

/**
 * Properties whose keys are found whatever their case: keys are kept and looked up in lower case,
 * so "TableName" in the file is read as "tablename".
 */
public class CaselessProperties extends Properties {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(lower(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(lower(key));
    }

    @Override
    public String getProperty(String key) {
        return super.getProperty(lower(key));
    }

    private static String lower(Object key) {
        return key.toString().toLowerCase(Locale.ROOT);
    }
}
