/*
 * Two permission levels: everyone in the group, or admins alone.
 */
package com.brisavo.app.data.models

enum class GroupPermission {
    ALL_MEMBERS,
    ADMINS_ONLY
}
