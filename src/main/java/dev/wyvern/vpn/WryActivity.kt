/*
 * Declares a single string key, visible only inside this module.
 */
package dev.wyvern.vpn

internal const val ACTIVITY_ID_KEY = "__wryActivityId"
