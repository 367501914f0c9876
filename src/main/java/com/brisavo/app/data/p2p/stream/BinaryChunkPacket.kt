/*
 * Defines one slice of a chunked file transfer and its JSON wire form. toJson writes every field
 * and fromJson reads them back, so the two must keep the same keys.
 */
package com.brisavo.app.data.p2p.stream

import org.json.JSONObject

data class BinaryChunkPacket(
    val transferId: String,
    val chunkIndex: Int,
    val totalChunks: Int,
    val fileName: String,
    val mimeType: String,
    val totalSizeBytes: Long,
    val dataBase64: String
) {
    fun toJson(): String {
        return JSONObject().apply {
            put("transferId", transferId)
            put("chunkIndex", chunkIndex)
            put("totalChunks", totalChunks)
            put("fileName", fileName)
            put("mimeType", mimeType)
            put("totalSizeBytes", totalSizeBytes)
            // The payload is stored under the key "data" rather than the property name, and
            // fromJson reads that same key.
            put("data", dataBase64)
        }.toString()
    }

    companion object {
        /**
         * Returns null if transferId, chunkIndex, totalChunks or data is missing or has the wrong
         * type. The other three fields fall back to defaults.
         */
        fun fromJson(json: JSONObject): BinaryChunkPacket? {
            return try {
                BinaryChunkPacket(
                    transferId = json.getString("transferId"),
                    chunkIndex = json.getInt("chunkIndex"),
                    totalChunks = json.getInt("totalChunks"),
                    fileName = json.optString("fileName", "attachment"),
                    mimeType = json.optString("mimeType", "application/octet-stream"),
                    totalSizeBytes = json.optLong("totalSizeBytes", 0L),
                    dataBase64 = json.getString("data")
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
