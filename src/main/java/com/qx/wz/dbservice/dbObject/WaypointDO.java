/*
 * Same shape as CloudLogDO: a final long id and a JSON string, fixed at construction with no
 * checks.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * One stored row: its id and its JSON text.
 */
public class WaypointDO {
    private final long id;
    private final String jsonValue;

    public WaypointDO(long id, String jsonValue) {
        this.id = id;
        this.jsonValue = jsonValue;
    }

    public long getId() {
        return id;
    }

    public String getJsonValue() {
        return jsonValue;
    }
}
