/*
 * Lists the content kinds a message can be tagged with.
 */
package com.brisavo.app.data.models

enum class MessageType {
    TEXT,
    IMAGE,
    VOICE,
    FILE,
    LOCATION,
    CONTACT,
    POLL,
    EVENT,
    STICKER,
    SYSTEM
}
