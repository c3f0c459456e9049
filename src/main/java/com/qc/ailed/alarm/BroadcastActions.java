/*
 * Singleton holding two fixed action strings, one for opening and one for closing the light; no
 * code here reassigns them after the class loads.
 */
package com.qc.ailed.alarm;

public final class BroadcastActions {
    public static final BroadcastActions INSTANCE = new BroadcastActions();
    private static String openLightAction = "com.example.auto_openlight.action";
    private static String closeLightAction = "com.example.auto_closelight.action";

    public final String getCloseLightAction() {
        return closeLightAction;
    }

    private BroadcastActions() {
    }

    public final String getOpenLightAction() {
        return openLightAction;
    }

}
