/*
 * Holds the UI state for login, profile, app lock, the linked Google account, backup settings and
 * the chat list. Screens read and write it through Compose state fields, StateFlows and the
 * methods below. On creation it mirrors LocalStore's chat flow into ChatItem lists, restores the
 * saved session from a private SharedPreferences file and from LocalStore, then tries to link the
 * last Google sign-in. Login runs through verifyOtp or onPhoneEmailVerified, which set up the
 * crypto identity and P2P session and then persist the session. completeProfile fills in profile
 * defaults and starts the background service, and logout clears both stores and resets the fields.
 */
package com.brisavo.app.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brisavo.app.data.backup.AutoBackupReceiver
import com.brisavo.app.data.backup.BackupProgressInfo
import com.brisavo.app.data.backup.CloudBackupManager
import com.brisavo.app.data.crypto.CryptoManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.models.Country
import com.brisavo.app.data.models.CountryList
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.service.BrisavoP2PService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stores session, profile and theme keys. logout clears the whole file, and
     * triggerRestoreBackup reads the profile keys from it again after a successful restore.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE)
    private val localStore: LocalStore = LocalStore.getInstance(application)
    private val backupManager: CloudBackupManager = CloudBackupManager.getInstance(application)

    /**
     * Passes the backup manager's progress flow through unchanged, so screens can observe backup
     * progress without holding the manager.
     */
    val backupProgressFlow: StateFlow<BackupProgressInfo> = backupManager.backupProgressFlow

    // Phone selection / Form states
    var phoneNumber by mutableStateOf("")
    /**
     * These three country fields start as India and change together only through selectCountry.
     * countryCode is put in front of phoneNumber whenever userPhoneNumber is blank.
     */
    var countryCode by mutableStateOf("+91")
    var countryIsoCode by mutableStateOf("IN")
    var countryName by mutableStateOf("India")
    var termsAccepted by mutableStateOf(true)

    /**
     * verifyOtp checks only that this text is at least six characters long after trimming.
     */
    var otpRawText by mutableStateOf("")
    var isSendingOtp by mutableStateOf(false)
    var isSuccessModalVisible by mutableStateOf(false)
    var isProfileComplete by mutableStateOf(false)
    var otpError by mutableStateOf<String?>(null)
    var resendSuccessMessage by mutableStateOf<String?>(null)

    // Flows
    val userFullName = MutableStateFlow("")
    val userUsername = MutableStateFlow("")
    val userPhoneNumber = MutableStateFlow("")
    val userProfilePhotoUri = MutableStateFlow<String?>(null)
    val userBio = MutableStateFlow("Available")

    // Theme, biometric lock and linked Google account
    val appThemeMode = MutableStateFlow<String>("system") // "system", "light", "dark"
    /**
     * Both lock flows are read from LocalStore once, at construction. With the lock enabled, the
     * app starts locked.
     */
    val isBiometricEnabled = MutableStateFlow<Boolean>(localStore.isBiometricLockEnabled())
    val isAppUnlocked = MutableStateFlow<Boolean>(!localStore.isBiometricLockEnabled())
    /**
     * onAppForegrounded recognises "immediately", "1_min", "15_min" and "1_hour". Any other value
     * locks as soon as the app returns to the foreground.
     */
    val biometricAutoLockTimeout = MutableStateFlow<String>(localStore.getBiometricAutoLockTimeout())
    val linkedGoogleAccountEmail = MutableStateFlow<String?>(null)
    val linkedGoogleAccountName = MutableStateFlow<String?>(null)
    val linkedGoogleAccountPhoto = MutableStateFlow<String?>(null)

    // Backup settings
    val backupFrequency = MutableStateFlow<String>("Daily")
    val backupWifiOnly = MutableStateFlow<Boolean>(true)
    val backupIncludeVideos = MutableStateFlow<Boolean>(false)

    // Crypt states
    val blindedPhoneHash = MutableStateFlow<String>("")
    val ecdhPublicKey = MutableStateFlow<String>("")
    val isE2EEActive = MutableStateFlow<Boolean>(true)

    // Dynamic Chat List StateFlow synced with LocalStore
    val chats = MutableStateFlow<List<ChatItem>>(emptyList())

    // Selected chat and flow navigations
    val selectedChatId = MutableStateFlow<String?>(null)
    val otpSent = MutableStateFlow(false)
    val isVerifying = MutableStateFlow(false)
    val resendCountdownSeconds = MutableStateFlow(60)
    val canResend = MutableStateFlow(false)
    val isAuthenticated = MutableStateFlow(false)
    val currentScreen = MutableStateFlow("login")

    /**
     * Kept so that startResendCountdown can cancel a running countdown first. Otherwise two loops
     * would each decrement the same counter every second.
     */
    private var countdownJob: Job? = null

    init {
        // Subscribe to LocalStore chat repository flows
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime. Each emission replaces the whole list, and
            // blank avatar URLs become null.
            localStore.chatsState.collect { localChats ->
                chats.value = localChats.map {
                    ChatItem(
                        id = it.id,
                        name = it.peerUser.name,
                        phoneNumber = it.peerUser.phoneNumber,
                        lastMessage = it.lastMessage,
                        lastMessageTime = it.lastMessageTime,
                        unreadCount = it.unreadCount,
                        isOnline = it.peerUser.isOnline,
                        isPinned = it.isPinned,
                        isArchived = it.isArchived,
                        isMuted = it.isMuted,
                        isGroup = it.isGroup,
                        avatarUrl = it.peerUser.avatarUrl.takeIf { url -> url.isNotBlank() }
                    )
                }
            }
        }
        // loadSession runs first and restores any linked account. autoFetchGoogleAccount acts only
        // while the linked email is null, so it cannot overwrite the restored link.
        loadSession()
        autoFetchGoogleAccount()
    }

    /**
     * Enable or disable the biometric app lock.
     */
    fun setBiometricLock(enabled: Boolean) {
        localStore.setBiometricLockEnabled(enabled)
        isBiometricEnabled.value = enabled
        if (!enabled) {
            // Turning the lock off forces the unlocked state. Turning it on leaves the current
            // state alone until lockApp or an auto-lock check locks the app.
            isAppUnlocked.value = true // Always unlocked if disabled
        }
    }

    fun setBiometricAutoLockTimeout(timeout: String) {
        biometricAutoLockTimeout.value = timeout
        localStore.setBiometricAutoLockTimeout(timeout)
    }

    /**
     * Does nothing while the lock is disabled, which keeps the rule that a disabled lock means the
     * app is unlocked.
     */
    fun lockApp() {
        if (isBiometricEnabled.value) {
            isAppUnlocked.value = false
        }
    }

    fun unlockApp() {
        isAppUnlocked.value = true
        // A stored time of zero makes onAppForegrounded skip its timeout check until the next time
        // the app goes to the background.
        localStore.setLastBackgroundTimeMillis(0L)
    }

    fun onAppBackgrounded() {
        if (isBiometricEnabled.value) {
            val currentTime = System.currentTimeMillis()
            // The background time is recorded for every timeout setting. Only "immediately" locks
            // here, and the other timeouts are checked when the app returns.
            localStore.setLastBackgroundTimeMillis(currentTime)
            if (biometricAutoLockTimeout.value == "immediately") {
                isAppUnlocked.value = false
            }
        }
    }

    fun onAppForegrounded() {
        if (isBiometricEnabled.value) {
            val lastBackground = localStore.getLastBackgroundTimeMillis()
            // Zero means no background time is recorded, for example right after unlockApp, so
            // nothing locks.
            if (lastBackground > 0) {
                val currentTime = System.currentTimeMillis()
                // Integer division drops partial seconds. After 59,999 ms the difference is 59, so
                // "1_min" does not lock; after 60,000 ms it is 60 and the app locks.
                val diffSeconds = (currentTime - lastBackground) / 1000
                val shouldLock = when (biometricAutoLockTimeout.value) {
                    "immediately" -> true
                    "1_min" -> diffSeconds >= 60
                    "15_min" -> diffSeconds >= 900
                    "1_hour" -> diffSeconds >= 3600
                    else -> true
                }
                if (shouldLock) {
                    isAppUnlocked.value = false
                }
            }
        }
    }

    /**
     * Links the last signed-in Google account if none is linked yet.
     */
    fun autoFetchGoogleAccount() {
        // Skips when an account is already linked, so a restored or manually linked account is
        // never replaced.
        if (linkedGoogleAccountEmail.value == null) {
            try {
                // A null account, or one without an email, links nothing. Exceptions are printed
                // and otherwise ignored.
                val account = GoogleSignIn.getLastSignedInAccount(getApplication())
                if (account != null && !account.email.isNullOrBlank()) {
                    // The display name falls back to "Google User" when the account has none.
                    linkGoogleAccount(
                        email = account.email!!,
                        name = account.displayName ?: "Google User",
                        photoUrl = account.photoUrl?.toString()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Pre-selects the country from the SIM card's country ISO code when no phone number is entered yet.
     */
    fun autoFetchDevicePhoneNumber(context: Context) {
        autoFetchGoogleAccount() // Verify and link Google account profile
        // The country changes only while phoneNumber is blank, so a number the user has already
        // typed keeps its chosen country.
        if (phoneNumber.isBlank()) {
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // The SIM's ISO code, such as "in", is uppercased to "IN". The lookup below also
                // ignores case. If no country matches, the current selection stays.
                val simIso = telephonyManager?.simCountryIso?.uppercase(Locale.getDefault())
                if (!simIso.isNullOrBlank()) {
                    val detectedCountry = CountryList.countries.find { it.isoCode.equals(simIso, ignoreCase = true) }
                    if (detectedCountry != null) {
                        selectCountry(detectedCountry)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun selectCountry(country: Country) {
        countryCode = country.code
        countryIsoCode = country.isoCode
        countryName = country.name
    }

    fun onPhoneEmailVerified(
        fullPhoneNumber: String,
        name: String,
        onComplete: () -> Unit
    ) {
        // If normalization returns a blank string, the trimmed input is used instead.
        val formatted = CryptoManager.normalizePhoneNumber(fullPhoneNumber)
        val finalPhone = if (formatted.isNotBlank()) formatted else fullPhoneNumber.trim()
        phoneNumber = finalPhone
        userPhoneNumber.value = finalPhone
        if (name.isNotBlank()) {
            userFullName.value = name
        }
        termsAccepted = true
        // The identity and session are set up before saveSession. saveSession writes is_logged_in,
        // so the next launch restores the user as logged in even if completeProfile was never
        // reached.
        isAuthenticated.value = true

        // Auto-initialize crypto IDs and contact session
        initCryptographicIdentity()
        saveSession()
        onComplete()
    }

    fun verifyOtp() {
        // Only the length is checked. For example, "12345 " trims to five characters and shows the
        // error.
        if (otpRawText.trim().length < 6) {
            otpError = "Please enter the 6-digit OTP."
            return
        }
        isVerifying.value = true
        otpError = null

        viewModelScope.launch {
            delay(800)
            isVerifying.value = false
            // After an 800 ms delay, the phone is userPhoneNumber if set; otherwise it is
            // countryCode plus phoneNumber, for example "+91" and "12345" give "+9112345".
            val finalPhone = if (userPhoneNumber.value.isNotBlank()) {
                userPhoneNumber.value
            } else {
                val combined = "${countryCode}${phoneNumber}"
                if (combined.isBlank()) "+910000000000" else combined
            }
            onPhoneEmailVerified(finalPhone, userFullName.value) {
                // Completed login setup
            }
            // The success modal appears only after onPhoneEmailVerified has saved the session.
            isSuccessModalVisible = true
        }
    }

    fun resendOtp(activity: Activity? = null) {
        isSendingOtp = true
        otpError = null
        // The success message is set at once, before the 500 ms delay that ends isSendingOtp and
        // restarts the countdown.
        resendSuccessMessage = "New OTP sent!"
        viewModelScope.launch {
            delay(500)
            isSendingOtp = false
            startResendCountdown()
        }
    }

    /**
     * Resets to 60 and disables resend. The loop subtracts one each second, so canResend turns
     * true after about 60 seconds.
     */
    fun startResendCountdown() {
        countdownJob?.cancel()
        resendCountdownSeconds.value = 60
        canResend.value = false
        countdownJob = viewModelScope.launch {
            while (resendCountdownSeconds.value > 0) {
                delay(1000)
                resendCountdownSeconds.value -= 1
            }
            canResend.value = true
        }
    }

    /**
     * Any exception here is printed and swallowed, and every later step is skipped. For example,
     * if hashing throws, the account is not activated and no P2P session starts.
     */
    private fun initCryptographicIdentity() {
        try {
            // Setup cryptography master-key-pair identity and blinded phone hash
            CryptoManager.getOrCreateMasterKeyPair()
            ecdhPublicKey.value = CryptoManager.getLocalPublicKeyBase64()
            // Uses the same phone priority as verifyOtp: userPhoneNumber first, then countryCode
            // plus phoneNumber, then the fixed literal.
            val rawNumber = if (userPhoneNumber.value.isNotBlank()) {
                userPhoneNumber.value
            } else if (phoneNumber.isNotBlank()) {
                "${countryCode}${phoneNumber}"
            } else {
                "+910000000000"
            }
            blindedPhoneHash.value = CryptoManager.hashPhoneNumber(rawNumber)
            // Set only after the hash succeeds, because an exception above skips this line.
            isE2EEActive.value = true

            // Activate the account in LocalStore and start the peer-to-peer session
            localStore.setActiveAccount(rawNumber)
            // A blank full name is sent as "User".
            P2PManager.getInstance(getApplication()).initSession(
                rawNumber,
                userFullName.value.ifBlank { "User" }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun completeProfile(onSuccess: () -> Unit) {
        if (userFullName.value.isBlank()) userFullName.value = "User"
        // Blank usernames get a random suffix from 1000 to 9999 inclusive, for example
        // "user_4821".
        if (userUsername.value.isBlank()) userUsername.value = "user_${(1000..9999).random()}"
        isProfileComplete = true
        currentScreen.value = "chats"
        saveSession()

        // Ensure identity is fully synced to LocalStore backend
        localStore.setActiveAccount(userPhoneNumber.value)
        P2PManager.getInstance(getApplication()).initSession(
            userPhoneNumber.value,
            userFullName.value,
            userProfilePhotoUri.value
        )

        // Start background service for P2P presence and updates
        try {
            BrisavoP2PService.startService(getApplication())
        } catch (e: Exception) {}

        onSuccess()
    }

    /**
     * Open a chat with a phone number.
     */
    fun createChat(name: String, phoneNumber: String): ChatItem {
        // Create the chat in the local store, or reuse the existing one for this phone number
        val createdChat = localStore.createOrGetChatByPhone(name, phoneNumber)

        // Re-subscribe to all active chats so the new peer is included
        P2PManager.getInstance(getApplication()).subscribeToAllActiveChats()
        // The returned item is built directly from the store's chat. The chats list changes only
        // through the localStore.chatsState collector.
        return ChatItem(
            id = createdChat.id,
            name = createdChat.peerUser.name,
            phoneNumber = createdChat.peerUser.phoneNumber,
            lastMessage = createdChat.lastMessage,
            lastMessageTime = createdChat.lastMessageTime,
            unreadCount = createdChat.unreadCount,
            isOnline = createdChat.peerUser.isOnline,
            isPinned = createdChat.isPinned,
            isArchived = createdChat.isArchived,
            isMuted = createdChat.isMuted,
            isGroup = createdChat.isGroup
        )
    }

    /**
     * Rename an existing phone list contact.
     */
    fun renameContact(chatId: String, newName: String) {
        // This and the chat actions below only delegate to LocalStore. Their effect reaches chats
        // only through chatsState.
        localStore.updateContactName(chatId, newName)
    }

    fun togglePinChat(chatId: String) {
        localStore.togglePinChat(chatId)
    }

    fun toggleArchiveChat(chatId: String) {
        localStore.toggleArchiveChat(chatId)
    }

    fun toggleMuteChat(chatId: String) {
        localStore.toggleMuteChat(chatId)
    }

    fun deleteChat(chatId: String) {
        localStore.deleteChat(chatId)
    }

    fun clearChatMessages(chatId: String) {
        localStore.clearChatMessages(chatId)
    }

    fun updateProfile(fullName: String, username: String, bio: String, photoUri: String?) {
        // Each field is trimmed, and blanks fall back to defaults: "  " as the name becomes
        // "User".
        userFullName.value = fullName.trim().ifBlank { "User" }
        userUsername.value = username.trim().ifBlank { "user" }
        userBio.value = bio.trim().ifBlank { "Available" }
        userProfilePhotoUri.value = photoUri
        // The profile is saved locally before it is pushed to peers.
        saveSession()

        // Push updated profile globally across active peer to peer channels
        P2PManager.getInstance(getApplication()).updateMyProfile(
            userFullName.value,
            userProfilePhotoUri.value
        )
    }

    fun setThemeMode(mode: String) {
        // Matching ignores case, so "Dark" becomes "dark". Any unknown value becomes "system".
        val validMode = when (mode.lowercase()) {
            "light" -> "light"
            "dark" -> "dark"
            else -> "system"
        }
        appThemeMode.value = validMode
        // saveSession writes the same key, so the stored theme stays in step with appThemeMode.
        prefs.edit().putString("app_theme_mode", validMode).apply()
    }

    fun linkGoogleAccount(email: String, name: String, photoUrl: String?) {
        linkedGoogleAccountEmail.value = email
        linkedGoogleAccountName.value = name
        linkedGoogleAccountPhoto.value = photoUrl
        // loadSession reads this LocalStore entry back on the next launch.
        localStore.setLinkedGoogleAccount(email, name, photoUrl)
    }

    fun unlinkGoogleAccount() {
        linkedGoogleAccountEmail.value = null
        linkedGoogleAccountName.value = null
        linkedGoogleAccountPhoto.value = null
        localStore.setLinkedGoogleAccount(null, null, null)
        // Signing out of the Google client as well means autoFetchGoogleAccount, which reads the
        // last signed-in account, does not link it again.
        GoogleSignIn.getClient(getApplication(), com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
    }

    fun updateBackupFrequency(freq: String) {
        backupFrequency.value = freq
        localStore.setBackupFrequency(freq)
        // Schedule periodic call automatically
        AutoBackupReceiver.schedulePeriodicBackup(
            getApplication(),
            freq,
            backupWifiOnly.value
        )
    }

    fun updateBackupWifiOnly(wifiOnly: Boolean) {
        backupWifiOnly.value = wifiOnly
        localStore.setBackupWifiOnly(wifiOnly)
        // Re-schedule constraint
        AutoBackupReceiver.schedulePeriodicBackup(
            getApplication(),
            backupFrequency.value,
            wifiOnly
        )
    }

    fun updateBackupIncludeVideos(includeVideos: Boolean) {
        backupIncludeVideos.value = includeVideos
        // Does not reschedule. The value is read only when triggerManualBackup starts.
        localStore.setBackupIncludeVideos(includeVideos)
    }

    fun triggerManualBackup(onComplete: (Boolean) -> Unit = {}) {
        val includeMedia = backupIncludeVideos.value
        // The result is posted to the main dispatcher through viewModelScope. If the ViewModel has
        // been cleared, the callback never runs.
        backupManager.performBackup(includeMedia) { success ->
            viewModelScope.launch(Dispatchers.Main) {
                onComplete(success)
            }
        }
    }

    fun triggerRestoreBackup(onComplete: (Boolean) -> Unit = {}) {
        backupManager.performRestore { success ->
            viewModelScope.launch(Dispatchers.Main) {
                if (success) {
                    // Reload profile fields from the restored preferences
                    userFullName.value = prefs.getString("full_name", userFullName.value) ?: userFullName.value
                    userBio.value = prefs.getString("bio", userBio.value) ?: userBio.value
                    userUsername.value = prefs.getString("username", userUsername.value) ?: userUsername.value
                }
                onComplete(success)
            }
        }
    }

    fun hasBackupArchive(): Boolean {
        return backupManager.hasBackup()
    }

    private fun saveSession() {
        // Every save sets is_logged_in again. The stored phone is userPhoneNumber, or phoneNumber
        // when that is blank.
        prefs.edit()
            .putBoolean("is_logged_in", true)
            .putString("phone_number", if (userPhoneNumber.value.isNotBlank()) userPhoneNumber.value else phoneNumber)
            .putString("country_code", countryCode)
            .putString("full_name", userFullName.value)
            .putString("username", userUsername.value)
            .putString("bio", userBio.value)
            .putString("avatar_uri", userProfilePhotoUri.value)
            .putString("app_theme_mode", appThemeMode.value)
            .apply()
    }

    private fun loadSession() {
        // Theme, Google link and backup settings load whether or not the user is logged in.
        // Profile fields load only for a saved login.
        val savedTheme = prefs.getString("app_theme_mode", "system") ?: "system"
        appThemeMode.value = savedTheme

        // Restore the linked Google account
        val (email, name, photoUrl) = localStore.getLinkedGoogleAccount()
        linkedGoogleAccountEmail.value = email
        linkedGoogleAccountName.value = name
        linkedGoogleAccountPhoto.value = photoUrl

        // Load cloud backup settings
        backupFrequency.value = localStore.getBackupFrequency()
        backupWifiOnly.value = localStore.getBackupWifiOnly()
        backupIncludeVideos.value = localStore.getBackupIncludeVideos()

        val loggedIn = prefs.getBoolean("is_logged_in", false)
        if (loggedIn) {
            isAuthenticated.value = true
            // A saved login skips the profile step and opens the chats screen directly.
            isProfileComplete = true
            currentScreen.value = "chats"
            phoneNumber = prefs.getString("phone_number", "") ?: ""
            // Here phoneNumber takes the full stored number, not just the local part.
            userPhoneNumber.value = phoneNumber
            countryCode = prefs.getString("country_code", "+91") ?: "+91"
            userFullName.value = prefs.getString("full_name", "") ?: ""
            userUsername.value = prefs.getString("username", "") ?: ""
            userBio.value = prefs.getString("bio", "Available") ?: "Available"
            userProfilePhotoUri.value = prefs.getString("avatar_uri", null)

            // Ensure crypto pairs and session are active
            initCryptographicIdentity()
        }
    }

    fun logout() {
        // Clear session flags from persistent storage
        localStore.onLogout()
        // LocalStore and the P2P session are reset before the prefs file is cleared. Clearing
        // prefs also drops the saved theme, though appThemeMode keeps its current value until the
        // next launch.
        P2PManager.getInstance(getApplication()).reset()
        prefs.edit().clear().apply()
        isAuthenticated.value = false
        isProfileComplete = false
        otpSent.value = false
        isSuccessModalVisible = false
        // countryCode and the biometric settings are not reset here.
        phoneNumber = ""
        userPhoneNumber.value = ""
        userFullName.value = ""
        userUsername.value = ""
        userProfilePhotoUri.value = null
        otpRawText = ""
        currentScreen.value = "login"
    }
}
