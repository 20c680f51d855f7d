/*
 * Immutable: all four fields are final and set only by the constructor, and sampling and uploading
 * take any int unchecked.
 */
package com.qx.wz.dbservice.dbObject;

/**
 * Stored sampling and uploading intervals of one entity.
 */
public class CloudTrackConfigDO {
    private final long id;
    private final String entityName;
    private final int sampling;
    private final int uploading;

    public CloudTrackConfigDO(long id, String entityName, int sampling, int uploading) {
        this.id = id;
        this.entityName = entityName;
        this.sampling = sampling;
        this.uploading = uploading;
    }
}
