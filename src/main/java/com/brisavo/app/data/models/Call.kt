/*
 * Holds one call's id, user, timestamp string, type and direction as fixed values.
 */
package com.brisavo.app.data.models

data class Call(val id: String, val user: User, val timestamp: String, val type: CallType, val direction: CallDirection)
