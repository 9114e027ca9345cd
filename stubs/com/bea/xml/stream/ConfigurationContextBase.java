// Replaces the property holder of the maker's modified StAX parser, which no registry serves.
package com.bea.xml.stream;

import java.util.HashMap;

/**
 * Properties handed to MXParser.setConfigurationContext.
 */
public class ConfigurationContextBase {

    private final HashMap properties = new HashMap();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
