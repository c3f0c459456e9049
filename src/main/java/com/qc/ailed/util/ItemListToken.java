/*
 * A Gson type token that keeps the full List<ScheduleData> type at runtime.
 */
package com.qc.ailed.util;

import com.google.gson.reflect.TypeToken;
import com.qc.ailed.model.ScheduleData;

import java.util.List;

public final class ItemListToken extends TypeToken<List<ScheduleData>> {
   ItemListToken() {
   }
}
