/*
 * id stays public and assignable, while the JSON text is fixed at construction and can only be
 * read.
 */
package com.cyrenex.android.common.db;

/**
 * One row of a JSON record table: its id and its JSON text.
 */
public class Record {
    public long id;
    private String jsonValue;

    public Record(long id, String jsonValue) {
        this.id = id;
        this.jsonValue = jsonValue;
    }

    public String getJsonValue() {
        return jsonValue;
    }
}
