/*
 * A Gson type token that keeps HashMap<String, Integer> at runtime.
 */
package com.qc.ailed.util;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class StringIntMapToken extends TypeToken<HashMap<String, Integer>> {
   StringIntMapToken() {
   }
}
