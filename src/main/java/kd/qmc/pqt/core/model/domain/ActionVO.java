/*
 * One action of a response to the GAI front end: the action type and its data. The data is any
 * object (the init config, a map of strings, a result map), serialised with the rest of the
 * response through its getters.
 */
package kd.qmc.pqt.core.model.domain;

import java.io.Serializable;

import kd.qmc.pqt.core.enums.ResultActionType;

/**
 * @Description 【GAI门户】返回动作
 */
public class ActionVO implements Serializable {
    private static final long serialVersionUID = -3525851771541371704L;

    //动作类型
    private ResultActionType type;

    //动作数据
    private Object data;

    public ResultActionType getType() {
        return type;
    }

    public void setType(ResultActionType type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
