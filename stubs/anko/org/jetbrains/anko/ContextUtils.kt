/*
 * Stand-in for Anko's Context.startActivity (org.jetbrains.anko), which no registry here serves.
 * Starts T with the pairs as extras; only the String extras the app passes are supported.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    for ((key, value) in params) {
        // Every value is cast to String?, so a non-String extra throws ClassCastException in this
        // stub, unlike Anko, which puts numbers, booleans, Parcelable, Serializable and arrays by
        // type.
        intent.putExtra(key, value as String?)
    }
    startActivity(intent)
}
