// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the entity metadata handle, here just the entity id.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    /** Stand-in constructor: a type for the given entity id. */
    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
