/*
 * Directions a Call can carry, with MISSED as a third value beside INCOMING and OUTGOING.
 */
package com.brisavo.app.data.models

enum class CallDirection { INCOMING, OUTGOING, MISSED }
