package com.brisavo.app.data.sync

import android.accounts.Account
import android.content.Context
import android.util.Log
import com.brisavo.app.data.local.LocalStore
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * GoogleDriveBackupManager
 *
 * Uploads the chat backup JSON to the user's Google Drive AppData folder.
 * - Uses Google Drive REST API v3 with OAuth2 (via GoogleSignIn)
 * - File is stored in the hidden AppData folder — not visible in the user's Drive UI
 *
 * Endpoints:
 *   POST  https://www.googleapis.com/upload/drive/v3/files          (multipart upload)
 *   GET   https://www.googleapis.com/drive/v3/files?spaces=appDataFolder
 *   GET   https://www.googleapis.com/drive/v3/files/{fileId}?alt=media
 *   DELETE https://www.googleapis.com/drive/v3/files/{fileId}
 */
object GoogleDriveBackupManager {

    private const val TAG = "BrisavoDriveBackup"
    /** Host of the Drive API; tests and the start point it at the stand-in (stubs/, DriveReplacementServer). */
    @Volatile var driveHost = "https://www.googleapis.com"
    private val DRIVE_UPLOAD_URL get() = "$driveHost/upload/drive/v3/files?uploadType=multipart"
    /**
     * Because orderBy is createdTime descending, firstOrNull() in downloadLatestBackup is the
     * newest file and drop(keepCount) in pruneOldBackups leaves the oldest. The fields parameter
     * limits each entry to what parseBackupFilesList reads.
     */
    private val DRIVE_LIST_URL get() = "$driveHost/drive/v3/files?spaces=appDataFolder&fields=files(id,name,createdTime,size)&orderBy=createdTime%20desc"
    private val DRIVE_DOWNLOAD_BASE get() = "$driveHost/drive/v3/files"

    val DRIVE_APPDATA_SCOPE = Scope("https://www.googleapis.com/auth/drive.appdata")

    val DRIVE_FILE_SCOPE = Scope("https://www.googleapis.com/auth/drive.file")

    // ── Upload ────────────────────────────────────────────────────────────────────

    /**
     * Upload a backup JSON string to the user's Drive AppData folder.
     * @param context App context for obtaining OAuth token
     * @param backupJson The full backup JSON string
     * @param phoneNumber Used for naming the file
     * @return BackupResult with success flag + file ID or error message
     */
    suspend fun uploadBackup(
        context: Context,
        backupJson: String,
        phoneNumber: String
    ): BackupResult = withContext(Dispatchers.IO) {
        try {
            val accessToken = getAccessToken(context)
            // A blank token is treated the same as no sign-in.
            if (accessToken.isNullOrBlank()) {
                Log.w(TAG, "Google Drive token unavailable. Skipping remote upload.")
                return@withContext BackupResult(false, null, "Not signed in to Google Drive or token unavailable.")
            }
            // Keeps the phone number usable in a file name, e.g. "+12 345-678" becomes "12345678".
            // The result is named brisavo_backup_<digits>_yyyyMMdd_HHmmss.json.
            val safePhone = phoneNumber.replace("+", "").replace(" ", "").replace("-", "")
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "brisavo_backup_${safePhone}_${timestamp}.json"

            // Build multipart body: metadata JSON + file content
            val boundary = "brisavo_boundary_${System.currentTimeMillis()}"
            val metadata = JSONObject().apply {
                put("name", fileName)
                put("parents", JSONArray().put("appDataFolder"))    // Hidden AppData folder
                put("description", "BrisaVo encrypted chat backup — Phone: $phoneNumber — Date: $timestamp")
            }
            val metadataJson = metadata.toString()
            val body = buildMultipartBody(boundary, metadataJson, backupJson.toByteArray(Charsets.UTF_8))

            val url = URL(DRIVE_UPLOAD_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Content-Type", "multipart/related; boundary=$boundary")
                // The length comes from the byte array, so multi-byte UTF-8 characters are counted
                // correctly.
                setRequestProperty("Content-Length", body.size.toString())
                doOutput = true
            }
            conn.outputStream.use { it.write(body) }

            val responseCode = conn.responseCode
            val responseText = if (responseCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream can be null, in which case the logged body is empty.
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            conn.disconnect()

            if (responseCode in 200..299) {
                val responseJson = JSONObject(responseText)
                // optString returns an empty string when the response has no "id", so success can
                // carry an empty file ID.
                val fileId = responseJson.optString("id")
                Log.d(TAG, "✅ Drive backup uploaded. File ID: $fileId, Name: $fileName")
                // Keep only the 3 newest backups on Drive
                pruneOldBackups(context, keepCount = 3)
                BackupResult(true, fileId, "Backup saved to Google Drive ($fileName)")
            } else {
                Log.e(TAG, "❌ Drive upload failed: $responseCode — $responseText")
                BackupResult(false, null, "Google Drive upload failed ($responseCode).")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Drive upload exception", e)
            BackupResult(false, null, "Upload error: ${e.localizedMessage}")
        }
    }

    // ── List Backups ──────────────────────────────────────────────────────────────

    /**
     * List all BrisaVo backup files in the user's Drive AppData folder.
     * @return List of (fileId, fileName, createdTime, sizeBytes)
     */
    suspend fun listBackups(context: Context): List<DriveBackupFile> = withContext(Dispatchers.IO) {
        try {
            // A missing token gives the same empty list as a request failure or no backups, so
            // callers cannot tell these apart.
            val accessToken = getAccessToken(context) ?: return@withContext emptyList()

            val url = URL(DRIVE_LIST_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Authorization", "Bearer $accessToken")
            }

            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "Drive list files failed: $code")
                conn.disconnect()
                return@withContext emptyList()
            }

            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            parseBackupFilesList(responseText)

        } catch (e: Exception) {
            Log.e(TAG, "Failed to list Drive backups", e)
            emptyList()
        }
    }

    // ── Download ──────────────────────────────────────────────────────────────────

    /**
     * Download the most recent backup JSON from Drive AppData folder.
     * @return Backup JSON string, or null on failure.
     */
    suspend fun downloadLatestBackup(context: Context): String? = withContext(Dispatchers.IO) {
        try {
            val accessToken = getAccessToken(context) ?: return@withContext null
            // listBackups gets its own token. A null here means no token, a failed list, or no
            // matching files.
            val backupFiles = listBackups(context)
            val latest = backupFiles.firstOrNull() ?: return@withContext null

            val downloadUrl = URL("$DRIVE_DOWNLOAD_BASE/${latest.id}?alt=media")
            val conn = downloadUrl.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Authorization", "Bearer $accessToken")
            }

            val code = conn.responseCode
            if (code !in 200..299) {
                Log.e(TAG, "Drive download failed: $code")
                conn.disconnect()
                return@withContext null
            }

            val json = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            Log.d(TAG, "✅ Drive backup downloaded. File: ${latest.name}, Size: ${json.length} bytes")
            json

        } catch (e: Exception) {
            Log.e(TAG, "Drive download exception", e)
            null
        }
    }

    // ── Prune Old Backups ─────────────────────────────────────────────────────────

    /**
     * Keep only the latest [keepCount] backups, delete older ones.
     */
    suspend fun pruneOldBackups(context: Context, keepCount: Int = 3): Unit = withContext(Dispatchers.IO) {
        try {
            val accessToken = getAccessToken(context) ?: return@withContext
            val backupFiles = listBackups(context)

            // With 5 listed files and keepCount 3, the 2 oldest are deleted. This relies on the
            // newest-first order from orderBy in DRIVE_LIST_URL.
            if (backupFiles.size <= keepCount) return@withContext  // Nothing to prune

            // Files are already sorted newest-first from listBackups()
            val filesToDelete = backupFiles.drop(keepCount)
            for (file in filesToDelete) {
                val deleteUrl = URL("$DRIVE_DOWNLOAD_BASE/${file.id}")
                val conn = deleteUrl.openConnection() as HttpURLConnection
                conn.requestMethod = "DELETE"
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                // Reading responseCode is what sends the DELETE. Its value is not checked, so a
                // failed delete neither stops the loop nor changes the log line.
                conn.responseCode
                conn.disconnect()
                Log.d(TAG, "🗑 Deleted old backup: ${file.name}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Prune exception", e)
        }
    }

    // ── Storage Usage ─────────────────────────────────────────────────────────────

    /**
     * Fetch the Drive account's storage quota as (usage, limit); limit is -1 when absent.
     */
    suspend fun getDriveStorageQuota(context: Context): Pair<Long, Long>? = withContext(Dispatchers.IO) {
        try {
            val accessToken = getAccessToken(context) ?: return@withContext null
            val url = URL("$driveHost/drive/v3/about?fields=storageQuota")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            // Any non-2xx response returns null. A response without storageQuota instead yields
            // (0, -1).
            if (conn.responseCode !in 200..299) { conn.disconnect(); return@withContext null }
            val responseText = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val quota = JSONObject(responseText).optJSONObject("storageQuota")
            val usage = quota?.optLong("usage", 0L) ?: 0L
            val limit = quota?.optLong("limit", -1L) ?: -1L
            Pair(usage, limit)  // (used, total)
        } catch (e: Exception) {
            Log.e(TAG, "Quota fetch exception", e)
            null
        }
    }

    // ── OAuth Token Retrieval ─────────────────────────────────────────────────────

    /**
     * Retrieve the current Google OAuth access token using Play Services Auth Utility.
     * Returns null if the user is not signed in or Google Play Services is unavailable.
     */
    private fun getAccessToken(context: Context): String? {
        return try {
            val account = GoogleSignIn.getLastSignedInAccount(context)
            val storedEmail = LocalStore.getInstance(context).getLinkedGoogleAccount().first
            val sessionEmail = account?.email ?: storedEmail
            if (sessionEmail.isNullOrBlank()) return null
            // With no live sign-in session, an Account of type "com.google" is built from the
            // stored address so a token can still be requested.
            val realAccount = account?.account ?: Account(sessionEmail, "com.google")
            // GoogleAuthUtil takes "oauth2:" followed by space-separated scope URIs, so one token
            // covers both scopes.
            val scopeString = "oauth2:${DRIVE_APPDATA_SCOPE.scopeUri} ${DRIVE_FILE_SCOPE.scopeUri}"
            GoogleAuthUtil.getToken(context, realAccount, scopeString)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Drive access token: ${e.message}")
            null
        }
    }

    // ── Multipart Body Builder ────────────────────────────────────────────────────

    private fun buildMultipartBody(boundary: String, metadataJson: String, fileBytes: ByteArray): ByteArray {
        val delimiter = "--$boundary\r\n"
        val closeDelimiter = "\r\n--$boundary--\r\n"
        val metaPart = "${delimiter}Content-Type: application/json; charset=UTF-8\r\n\r\n$metadataJson"
        // This string begins with CRLF and the boundary line, which closes the metadata part and
        // opens the file part. The body is laid out as "--b", the JSON headers, the metadata,
        // "\r\n--b", the file headers, the bytes, then "\r\n--b--".
        val filePart = "\r\n--$boundary\r\n" +
                "Content-Type: application/json\r\n\r\n"
        val header = (metaPart + filePart).toByteArray(Charsets.UTF_8)
        val footer = closeDelimiter.toByteArray(Charsets.UTF_8)
        return header + fileBytes + footer
    }

    // ── Parse Response ────────────────────────────────────────────────────────────

    private fun parseBackupFilesList(json: String): List<DriveBackupFile> {
        val files = mutableListOf<DriveBackupFile>()
        try {
            val response = JSONObject(json)
            // A response with no "files" array gives an empty list. On a parse error, the entries
            // added before it are still returned.
            val arr = response.optJSONArray("files") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                val id = f.optString("id")
                val name = f.optString("name")
                val created = f.optString("createdTime")
                val size = f.optLong("size", 0L)
                // Filter to only BrisaVo backup files
                if (name.startsWith("brisavo_backup_")) {
                    files.add(DriveBackupFile(id, name, created, size))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse file list", e)
        }
        return files
    }

    // ── Data Classes ──────────────────────────────────────────────────────────────

    data class BackupResult(
        val success: Boolean,
        val fileId: String? = null,
        val message: String = ""
    )

    data class DriveBackupFile(
        val id: String,
        val name: String,
        val createdTime: String,
        val sizeBytes: Long
    )

    // ── Utility: Format bytes for human reading ───────────────────────────────────

    fun formatBytes(bytes: Long): String {
        return when {
            // Uses decimal units, so 1_500_000 gives "1.5 MB" and 1_499 gives "1 KB". The decimal
            // separator follows the default locale.
            bytes >= 1_000_000_000 -> "%.1f GB".format(Locale.getDefault(), bytes / 1_000_000_000.0)
            bytes >= 1_000_000 -> "%.1f MB".format(Locale.getDefault(), bytes / 1_000_000.0)
            bytes >= 1_000 -> "%.0f KB".format(Locale.getDefault(), bytes / 1_000.0)
            else -> "$bytes B"
        }
    }
}
