// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of DynamicObjects (query rows or entry rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }
}
