/*
 * Carries one chunk acknowledgement for a transfer, written out as a JSON string and read back
 * from a JSONObject.
 */
package com.brisavo.app.data.p2p.stream

import org.json.JSONObject

data class ChunkAckPacket(
    val transferId: String,
    val chunkIndex: Int,
    val receivedCount: Int,
    val totalChunks: Int,
    val isComplete: Boolean
) {
    /**
     * Writes each field under the same key that fromJson reads.
     */
    fun toJson(): String {
        return JSONObject().apply {
            put("transferId", transferId)
            put("chunkIndex", chunkIndex)
            put("receivedCount", receivedCount)
            put("totalChunks", totalChunks)
            put("isComplete", isComplete)
        }.toString()
    }
    
    companion object {
        /**
         * transferId and chunkIndex must be present, since a throw from getString or getInt is
         * caught and gives null; a missing count becomes 0 and a missing isComplete becomes false.
         */
        fun fromJson(json: JSONObject): ChunkAckPacket? {
            return try {
                ChunkAckPacket(
                    transferId = json.getString("transferId"),
                    chunkIndex = json.getInt("chunkIndex"),
                    receivedCount = json.optInt("receivedCount", 0),
                    totalChunks = json.optInt("totalChunks", 0),
                    isComplete = json.optBoolean("isComplete", false)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
