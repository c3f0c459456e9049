/*
 * Serializable scene made of a name, a byte payload and an int mode. The array is stored and
 * returned as the same reference, so changes a caller makes to it show up in the scene.
 */
package com.qc.ailed.model;

import java.io.Serializable;

public final class Scene implements Serializable {

    public final String getSceneName() {
        return this.sceneName;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public final void setData(byte[] data) {
        this.data = data;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getMode() {
        return this.mode;
    }

    @Override
    public boolean equals(Object other) {
        Scene scene = (Scene) other;
        // Only the names are compared; data and mode play no part.
        return scene.sceneName.equals(this.sceneName);
    }

    private String sceneName;
    private byte[] data;
    private int mode;

    public Scene(String sceneName, byte[] data, int mode) {
        super();
        this.sceneName = sceneName;
        this.data = data;
        this.mode = mode;
    }

}
