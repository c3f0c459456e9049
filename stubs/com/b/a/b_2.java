/*
 * Each call overwrites the previously stored value.
 */
package com.b.a;

/**
 * Stand-in for the obfuscated library class com.b.a.b_2, which can't be had: the client that
 * client/ClientProvider holds. It only keeps the object registered with it and the last state
 * it was given.
 */
public class b_2 {

    private Object registered;
    private Object state;

    public void register(Object object) {
        this.registered = object;
    }

    public void setState(Object state) {
        this.state = state;
    }
}
