/*
 * Three roles declared as OWNER, ADMIN, MEMBER; GroupMember defaults to MEMBER.
 */
package com.brisavo.app.data.models

enum class GroupRole {
    OWNER,
    ADMIN,
    MEMBER
}
