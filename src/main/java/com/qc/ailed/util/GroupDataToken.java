/*
 * Subclassing TypeToken with a concrete argument lets Gson read GroupData from the generic
 * superclass.
 */
package com.qc.ailed.util;

import com.google.gson.reflect.TypeToken;
import com.qc.ailed.model.GroupData;

/**
 * Gives Gson the GroupData type so getGroupData can decode it.
 */
public final class GroupDataToken extends TypeToken<GroupData> {
   /**
    * Package-private: only code in com.qc.ailed.util can create the token.
    */
   GroupDataToken() {
   }
}
