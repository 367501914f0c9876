package com.brisavo.app.data.p2p.model

enum class FilePacketType {
    FILE_START, FILE_RESUME, FILE_CHUNK, FILE_CHUNK_ACK, FILE_COMPLETE, FILE_CANCEL
}
