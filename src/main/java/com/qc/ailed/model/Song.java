/*
 * Immutable value holding one song's title, file path and duration, all fixed in the constructor.
 */
package com.qc.ailed.model;

/**
 * One audio file of the music list. duration is in milliseconds, as MediaStore gives it.
 */
public final class Song {

    private final String title;
    private final String path;
    private final long duration;

    public Song(String title, String path, long duration) {
        super();
        this.title = title;
        this.path = path;
        this.duration = duration;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getPath() {
        return this.path;
    }
}
