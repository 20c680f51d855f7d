/*
 * Mutable bean of getter and setter pairs with no checks; clone gives a field-by-field copy, so a
 * caller can keep a snapshot while the original keeps changing.
 */
package com.meldara.communication.object;

/**
 * State of a static (PPK) recording: its settings and the file being written.
 */
public class StatusStaticCollection implements Cloneable {
    private int interval;
    private int ecutoff;
    private boolean recording;
    /**
     * Starts non-null, so getFileName returns null only after setFileName(null).
     */
    private String fileName = "";
    private int fileSize;
    private boolean pureStatic;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getEcutoff() {
        return ecutoff;
    }

    public void setEcutoff(int ecutoff) {
        this.ecutoff = ecutoff;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isPureStatic() {
        return pureStatic;
    }

    public void setPureStatic(boolean pureStatic) {
        this.pureStatic = pureStatic;
    }

    @Override
    public Object clone() {
        try {
            // Works because the class implements Cloneable; every field is a primitive or a
            // String, so the copy shares nothing that can change under it.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
