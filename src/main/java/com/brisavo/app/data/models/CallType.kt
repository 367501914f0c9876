/*
 * Call kinds used by Call and CallSession; CallSession defaults to VOICE, not AUDIO.
 */
package com.brisavo.app.data.models

enum class CallType { AUDIO, VOICE, VIDEO, DROP_IN_ROOM }
