/*
 * Carries the property map that scan origins read their settings from.
 */
package org.lorlerix.config;

import java.util.Map;

/**
 * Holds the agent's configuration as a map of properties.
 */
public class FSAConfigurationManager {
    private final Map<String, Object> propertiesMap;

    public FSAConfigurationManager(Map<String, Object> propertiesMap) {
        // The map is kept without copying, so later changes to the caller's map show through.
        this.propertiesMap = propertiesMap;
    }

    public Map<String, Object> getPropertiesMap() {
        return propertiesMap;
    }
}
