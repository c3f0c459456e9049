/*
 * Creates one shared instance at class load and returns it on each call.
 */
package com.qc.ailed.client;

public final class ClientProvider {
    private static final com.b.a.b_2 client = new com.b.a.b_2();

    public static com.b.a.b_2 getClient() {
        return client;
    }
}
