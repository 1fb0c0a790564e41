// Stand-in for the platform: an entity type as read from a plain metadata resource.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

public class DynamicObjectType {
    private final String name;
    // field -> default value
    private final Map<String, Object> defaults;
    // entry key -> the type of its rows
    private final Map<String, DynamicObjectType> entryTypes;

    public DynamicObjectType(String name, Map<String, Object> defaults, Map<String, DynamicObjectType> entryTypes) {
        this.name = name;
        this.defaults = defaults;
        this.entryTypes = entryTypes;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        boolean declared = "id".equals(name) || defaults.containsKey(name) || entryTypes.containsKey(name);
        return declared ? new DynamicProperty(name) : null;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }
}
