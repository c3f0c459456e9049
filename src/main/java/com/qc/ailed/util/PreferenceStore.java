/*
 * Wraps one process-wide SharedPreferences instance with typed getters and setters, and stores
 * scene lists, schedule lists, string-to-int maps and group data as JSON through Gson. The
 * instance is created lazily from the first Context any method receives. Every method makes sure
 * it exists before reading or writing. Missing keys give false, -1 or an empty string for
 * primitives, and null for JSON-backed values. Each write is committed synchronously before the
 * method returns.
 */
package com.qc.ailed.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.qc.ailed.model.GroupData;
import com.qc.ailed.model.ScheduleData;
import com.qc.ailed.model.Scene;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceStore {
   public static final PreferenceStore INSTANCE = new PreferenceStore();
   /**
    * Set once by getPreferences and shared by every method; it stays null until the first call
    * creates it.
    */
   private static SharedPreferences preferences;
   public final boolean getBoolean(Context context, String key) {
      // Kotlin's runtime check: a null key throws here, before storage is touched.
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         // throwNpe raises a NullPointerException; it is only reached if the lazy initialisation
         // above left the field null.
         Intrinsics.throwNpe();
      }

      return prefs.getBoolean(key, false);
   }

   public final int getInt(Context context, String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      // An absent key gives -1, so a missing key cannot be told apart from a stored -1.
      return prefs.getInt(key, -1);
   }

   public final String getString(Context context, String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      // An absent key gives the empty string, so the non-null check below passes for missing keys.
      String value = prefs.getString(key, "");
      Intrinsics.checkExpressionValueIsNotNull(value, "sp!!.getString(key, \"\")");
      return value;
   }

   public final List<Scene> getEntries(Context context, String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs != null) {
         String json = prefs.getString(key, null);
         if (json != null) {
            // The token carries the element type, so Gson builds Scene objects rather than generic
            // maps. Malformed JSON makes Gson throw, and a stored JSON null comes back as null.
            return new Gson().fromJson(json, new EntryListToken().getType());
         }
      }

      return null;
   }

   public final HashMap<String, Integer> getIntMap(Context context, String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs != null) {
         String json = prefs.getString(key, null);
         if (json != null) {
            // The token fixes the value type to Integer; for example, the text {"a":3} becomes a
            // map from "a" to 3.
            return new Gson().fromJson(json, new StringIntMapToken().getType());
         }
      }

      return null;
   }

   public final List<ScheduleData> getItems(Context context, String key) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs != null) {
         String json = prefs.getString(key, null);
         if (json != null) {
            return new Gson().fromJson(json, new ItemListToken().getType());
         }
      }

      return null;
   }

   public final SharedPreferences getPreferences(Context context) {
      if (preferences == null) {
         // The field is never replaced once set, so the first caller's context decides which
         // default preferences every later call uses.
         preferences = PreferenceManager.getDefaultSharedPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      return prefs;
   }

   public final void putBoolean(Context context, String key, boolean value) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      // commit() blocks until the value is persisted; the boolean it returns is not passed back to
      // the caller.
      prefs.edit().putBoolean(key, value).commit();
   }

   public final void putInt(Context context, String key, int value) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      prefs.edit().putInt(key, value).commit();
   }

   public final void putString(Context context, String key, String value) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs == null) {
         Intrinsics.throwNpe();
      }

      prefs.edit().putString(key, value).commit();
   }

   public final void putEntries(Context context, String key, List<Scene> entries) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      // A null list leaves any stored value in place rather than clearing it, while an empty list
      // is stored as the JSON text [].
      if (entries != null) {
         String json = (new Gson()).toJson(entries);
         SharedPreferences prefs = preferences;
         if (prefs != null) {
            prefs.edit().putString(key, json).commit();
         }
      }

   }

   public final void putStringIntMap(Context context, String key, HashMap<String, Integer> map) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      // As with the lists, a null map skips the write, so the previous value under the key
      // survives.
      if (map != null) {
         String json = (new Gson()).toJson(map);
         SharedPreferences prefs = preferences;
         if (prefs != null) {
            prefs.edit().putString(key, json).commit();
         }
      }

   }

   public final void putItems(Context context, String key, List<ScheduleData> items) {
      Intrinsics.checkParameterIsNotNull(key, "key");
      if (preferences == null) {
         getPreferences(context);
      }

      if (items != null) {
         String json = (new Gson()).toJson(items);
         SharedPreferences prefs = preferences;
         if (prefs != null) {
            prefs.edit().putString(key, json).commit();
         }
      }

   }

   public final void saveGroupData(Context context, GroupData groupData) {
      Intrinsics.checkParameterIsNotNull(groupData, "groupData");
      if (preferences == null) {
         getPreferences(context);
      }

      String json = (new Gson()).toJson(groupData);
      SharedPreferences prefs = preferences;
      if (prefs != null) {
         // Group data always goes under the fixed key contact_list_data, so each save overwrites
         // the previous one; getGroupData reads that same key.
         prefs.edit().putString("contact_list_data", json).commit();
      }

   }

   /**
    * Returns null until saveGroupData has stored something.
    */
   public final GroupData getGroupData(Context context) {
      if (preferences == null) {
         getPreferences(context);
      }

      SharedPreferences prefs = preferences;
      if (prefs != null) {
         String json = prefs.getString("contact_list_data", null);
         if (json != null) {
            // GroupDataToken gives Gson the GroupData type; malformed JSON makes Gson throw.
            return new Gson().fromJson(json, new GroupDataToken().getType());
         }
      }

      return null;
   }

   private PreferenceStore() {
   }
}
