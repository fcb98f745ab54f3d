/*
 * Keeps the id only when it names a drawable in this app's own package; unknown ids, other
 * resource types or other packages yield placeholder_banner.
 */
package uk.brinerix.template.utils

import android.content.Context
import android.content.res.Resources

import uk.brinerix.template.R

fun Context.getPlaceholderOrDefault(placeholder:Int):Int {
    val resourceName = try {
        resources.getResourceName(placeholder)
    }catch (e:Resources.NotFoundException){
        null
    }
    return if (resourceName != null && resourceName.startsWith(packageName + ":drawable/")) placeholder
    else R.drawable.placeholder_banner
}
