/*
 * Shows a short toast when a light-on or light-off schedule broadcast arrives, with one message
 * per action. The action is compared to the two action strings using null-tolerant equality, and
 * any other action is ignored.
 */
package com.qc.ailed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qc.ailed.alarm.BroadcastActions;
import com.qc.ailed.util.CommonUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches neither branch, so nothing is shown.
        String act = intent != null ? intent.getAction() : null;

        if (Intrinsics.areEqual(act, BroadcastActions.INSTANCE.getOpenLightAction())) {
            CommonUtils.INSTANCE.showToast(context, "定时开灯啦");
        } else if (Intrinsics.areEqual(act, BroadcastActions.INSTANCE.getCloseLightAction())) {
            CommonUtils.INSTANCE.showToast(context, "定时关灯啦");
        }
    }
}
