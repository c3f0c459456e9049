/*
 * A Gson type token that keeps the full List<Scene> type at runtime.
 */
package com.qc.ailed.util;

import com.google.gson.reflect.TypeToken;
import com.qc.ailed.model.Scene;

import java.util.List;

public final class EntryListToken extends TypeToken<List<Scene>> {
   EntryListToken() {
   }
}
