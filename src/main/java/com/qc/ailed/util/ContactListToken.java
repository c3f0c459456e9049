package com.qc.ailed.util;

import com.google.gson.reflect.TypeToken;
import com.qc.ailed.model.GroupData;

/**
 * Gives Gson the GroupData type so getContactList can decode it.
 */
public final class ContactListToken extends TypeToken<GroupData> {
   ContactListToken() {
   }
}
