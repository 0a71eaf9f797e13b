/*
 * Returns Adjust's device id, or an empty string while Adjust has none.
 */
package com.ae.portal.common.adjust

import android.content.Context
import com.adjust.sdk.Adjust

class AdjustHelper {
    fun fetchAdid(context: Context): String = Adjust.getAdid() ?: ""
}
