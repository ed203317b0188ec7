/*
 * Stand-in for the business platform (kd.bos), which no registry serves: an entity type, known by
 * its name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
