/*
 * Lets a user set a name, bio and avatar during onboarding, and link a Google account to restore a
 * Drive backup. Local Compose state holds the text fields, avatar bitmap and dialog flag, and each
 * edit is also written to AuthViewModel, which stays the source of truth. A picked photo is copied
 * to a private file whose path goes to the view model, and an effect decodes whatever path or URI
 * the view model holds. Google linking uses Play Services sign-in and falls back to a manual email
 * dialog, and every successful restore copies the restored name and bio into the local fields.
 */
package com.brisavo.app.ui.screens.onboarding

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brisavo.app.ui.components.BrisavoButton
import com.brisavo.app.ui.components.BrisavoButtonVariant
import com.brisavo.app.ui.components.BrisavoInput
import com.brisavo.app.ui.theme.BrisavoSpacing
import com.brisavo.app.ui.theme.BrisavoTypography
import com.brisavo.app.ui.theme.LocalBrisavoColors
import com.brisavo.app.ui.viewmodel.AuthViewModel
import java.io.File

/**
 * onCompleteProfile is invoked only as the success callback of authViewModel.completeProfile, so
 * navigation away waits on the view model and not on the tap itself.
 */
@Composable
fun SetupProfileScreen(
    authViewModel: AuthViewModel,
    onCompleteProfile: () -> Unit,
    onSkip: () -> Unit = {}
) {
    val colors = LocalBrisavoColors.current
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // Starts null on each entry and is filled either by the effect below from the stored photo
    // reference or directly by the picker callback.
    var avatarBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Seeded once from the view model's current value; remember keeps it from following later
    // view-model changes, which is why every restore callback copies userFullName and userBio back
    // in by hand.
    var fullName by remember { mutableStateOf(authViewModel.userFullName.value) }
    var bio by remember { mutableStateOf(authViewModel.userBio.value) }
    // Collected as state so that a new value reaching the flow recomposes the screen and restarts
    // the LaunchedEffect keyed on it.
    val profilePhotoUri by authViewModel.userProfilePhotoUri.collectAsState()

    // Reruns whenever the stored photo reference changes; a null or blank value leaves the current
    // bitmap untouched.
    LaunchedEffect(profilePhotoUri) {
        val photoUri = profilePhotoUri
        if (!photoUri.isNullOrBlank()) {
            try {
                // A leading slash marks an absolute file path such as the one the picker writes;
                // anything else is parsed as a URI string, such as a content URI kept by the
                // picker's fallback branch.
                if (photoUri.startsWith("/")) {
                    val file = java.io.File(photoUri)
                    if (file.exists()) {
                        // A missing file is skipped silently, so the avatar stays null rather than
                        // failing.
                        avatarBitmap = decodeAvatar(file.absolutePath)
                    }
                } else {
                    // This branch decodes the stream with decodeStream directly, without the
                    // two-pass sampling used by decodeAvatar for file paths.
                    val uri = Uri.parse(photoUri)
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        avatarBitmap = android.graphics.BitmapFactory.decodeStream(stream)
                    }
                }
            } catch (e: Exception) {
                // Any read or decode failure is only logged; the screen keeps whatever bitmap it
                // already had.
                e.printStackTrace()
            }
        }
    }

    // PickVisualMedia hands back null when the user backs out of the picker, which the callback
    // ignores.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // The copy runs in the result callback on the main thread, so a large image blocks the
            // UI for as long as the copy takes.
            try {
                // Every pick writes to the same file name, replacing the previous avatar instead
                // of accumulating copies.
                val file = File(context.filesDir, "profile_avatar.jpg")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    java.io.FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                // After the first pick this path never changes, and a state flow does not emit an
                // equal value again, so the effect above would not rerun for a later pick.
                authViewModel.userProfilePhotoUri.value = file.absolutePath
                // Decoding here directly is what makes a second or later pick show up, since the
                // unchanged path does not restart the LaunchedEffect.
                avatarBitmap = decodeAvatar(file.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                // Kept past this session, so the photo still loads after the picker's grant ends
                runCatching { context.contentResolver.takePersistableUriPermission(uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                // When the copy fails, the raw URI string is stored instead, which the
                // LaunchedEffect then reads through the content resolver.
                authViewModel.userProfilePhotoUri.value = uri.toString()
            }
        }
    }

    // Set from three places: a null account, a sign-in exception, or a failure while building the
    // sign-in intent; cleared by the dialog's cancel, link or dismiss.
    var showManualGoogleLinkDialog by remember { mutableStateOf(false) }

    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        try {
            // getResult with ApiException throws when sign-in was cancelled or failed, so those
            // cases land in the catch and open the manual dialog.
            val task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(result.data)
            val account: com.google.android.gms.auth.api.signin.GoogleSignInAccount? = task.getResult(com.google.android.gms.common.api.ApiException::class.java)
            if (account != null) {
                // Missing email or display name are replaced with fixed fallback strings so
                // linkGoogleAccount always receives non-null text.
                val email = account.email ?: "user@gmail.com"
                val name = account.displayName ?: "Google User"
                val photoUrl = account.photoUrl?.toString()

                // Linking happens before the restore is requested, so triggerRestoreBackup runs
                // against the newly linked account.
                authViewModel.linkGoogleAccount(email, name, photoUrl)
                Toast.makeText(context, "Google Account linked: $email", Toast.LENGTH_SHORT).show()

                // Automatically attempt to restore full backup from the connected account
                authViewModel.triggerRestoreBackup { restored ->
                    if (restored) {
                        // Restoring may overwrite the view-model name and bio; copying them into
                        // the remembered locals is needed for the inputs to show them.
                        fullName = authViewModel.userFullName.value
                        bio = authViewModel.userBio.value
                        Toast.makeText(context, "✅ Chats & data restored from Google Drive!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "No existing backup found for this account.", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                showManualGoogleLinkDialog = true
            }
        } catch (e: Exception) {
            showManualGoogleLinkDialog = true
        }
    }

    // Three theme colours are spread top to bottom behind the whole screen.
    val backgroundBrush = Brush.verticalGradient(
        colors = listOf(colors.gradientStart, colors.gradientMid, colors.gradientEnd)
    )

    // Status bar, navigation bar and IME padding together keep the content clear of system bars
    // and lift it above the keyboard when a field is focused.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBrush)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        // SpaceBetween pins the form column to the top and the continue button to the bottom, with
        // free space in between.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = BrisavoSpacing.headerPaddingHorizontal,
                    vertical = BrisavoSpacing.contentPaddingVertical
                ),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // ─── Title & Profile Form ───
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
            ) {
                Spacer(Modifier.height(BrisavoSpacing.headerPaddingTop))

                Text(
                    text = "Say about\nyou!",
                    style = BrisavoTypography.display.copy(color = colors.white)
                )

                Spacer(Modifier.height(BrisavoSpacing.xxl))

                // Avatar picker
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    // Receives the current name and decoded bitmap; tapping it opens the system
                    // picker restricted to images.
                    com.brisavo.app.ui.components.BrisavoAvatar(
                        name = fullName,
                        bitmap = avatarBitmap,
                        size = BrisavoSpacing.avatarProfile,
                        showOnlineIndicator = true,
                        backgroundColor = colors.white,
                        textColor = colors.darkGrey,
                        onClick = {
                            photoPickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }
                    )
                }

                Spacer(Modifier.height(BrisavoSpacing.lg))

                // ─── Google Drive Restore Card ───
                val hasBackupArchive = remember { authViewModel.hasBackupArchive() }
                val linkedGoogleEmail by authViewModel.linkedGoogleAccountEmail.collectAsState()
                // Either a local backup archive or a linked email switches the card from the link
                // prompt to the restore action; because the email is collected, a successful link
                // flips it on the next recomposition.
                val hasLinkedGoogle = hasBackupArchive || linkedGoogleEmail != null

                if (!hasLinkedGoogle) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                try {
                                    // Asks for email and profile plus the two Drive scopes defined
                                    // on GoogleDriveBackupManager, which the backup code needs to
                                    // reach Drive data.
                                    val gso = com.google.android.gms.auth.api.signin.GoogleSignInOptions.Builder(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestEmail()
                                        .requestProfile()
                                        .requestScopes(com.brisavo.app.data.sync.GoogleDriveBackupManager.DRIVE_APPDATA_SCOPE, com.brisavo.app.data.sync.GoogleDriveBackupManager.DRIVE_FILE_SCOPE)
                                        .build()
                                    val googleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, gso)
                                    val signInIntent = googleSignInClient.signInIntent
                                    googleSignInLauncher.launch(signInIntent)
                                } catch (e: Exception) {
                                    // Any failure while building the client or launching its
                                    // intent falls back to the manual email dialog instead of
                                    // surfacing an error.
                                    showManualGoogleLinkDialog = true
                                }
                            },
                        shape = RoundedCornerShape(12.dp),
                        color = colors.white.copy(alpha = 0.95f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.CloudDownload,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = colors.primary
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                androidx.compose.material3.Text(
                                    text = "Switched devices? Restore Chats",
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    fontSize = 12.sp,
                                    color = colors.textPrimary
                                )
                                androidx.compose.material3.Text(
                                    text = "Link previous Google Account to restore",
                                    fontSize = 10.sp,
                                    color = colors.textSecondary
                                )
                            }
                            androidx.compose.material3.Text(
                                text = "Link Google",
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                fontSize = 11.sp,
                                color = colors.primary
                            )
                        }
                    }
                    Spacer(Modifier.height(BrisavoSpacing.md))
                } else {
                    // Lives inside the else branch, so it is reset to false if the card leaves
                    // composition and returns.
                    var isRestoring by remember { mutableStateOf(false) }
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isRestoring) {
                                isRestoring = true
                                // The flag is cleared first in the callback so the card becomes
                                // usable again whether or not a backup was found.
                                authViewModel.triggerRestoreBackup { restored ->
                                    isRestoring = false
                                    if (restored) {
                                        fullName = authViewModel.userFullName.value
                                        bio = authViewModel.userBio.value
                                        Toast.makeText(context, "✅ Chats restored from backup!", Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(context, "No backup found.", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },
                        shape = RoundedCornerShape(12.dp),
                        color = colors.white.copy(alpha = 0.95f)
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.CloudDownload,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = if (isRestoring) colors.primary else colors.success
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                androidx.compose.material3.Text(
                                    text = if (isRestoring) "Restoring Cloud Backup..." else "Restore Cloud Backup",
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    fontSize = 12.sp,
                                    color = colors.textPrimary
                                )
                                // Copied into a local val so the smart cast to non-null holds for
                                // the string template.
                                val activeEmail = linkedGoogleEmail
                                androidx.compose.material3.Text(
                                    text = if (activeEmail != null) "Linked: $activeEmail" else "Tap to restore chats, media & groups",
                                    fontSize = 10.sp,
                                    color = colors.textSecondary
                                )
                            }
                            // The spinner takes the place of the Restore label only for the
                            // duration of a restore.
                            if (isRestoring) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = colors.primary
                                )
                            } else {
                                androidx.compose.material3.Text(
                                    text = "Restore",
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                                    fontSize = 11.sp,
                                    color = colors.primary
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(BrisavoSpacing.md))
                }

                // ─── Inputs ───
                BrisavoInput(
                    value = fullName,
                    onValueChange = { 
                        fullName = it
                        authViewModel.userFullName.value = it
                    },
                    placeholder = "Full name",
                    leadingIcon = Icons.Default.Person,
                    backgroundColor = colors.white,
                    contentColor = colors.black,
                    borderColor = colors.darkGrey,
                    height = BrisavoSpacing.inputHeightLarge,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
                )

                Spacer(Modifier.height(BrisavoSpacing.md))

                // Both inputs write each keystroke to the local state and the matching view-model
                // flow, so completeProfile sees the latest text without a separate save step.
                BrisavoInput(
                    value = bio,
                    onValueChange = { 
                        bio = it
                        authViewModel.userBio.value = it
                    },
                    placeholder = "what about a bio?",
                    leadingIcon = Icons.Default.Info,
                    backgroundColor = colors.white,
                    contentColor = colors.black,
                    borderColor = colors.darkGrey,
                    height = BrisavoSpacing.inputHeightLarge,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            authViewModel.completeProfile(onSuccess = onCompleteProfile)
                        }
                    )
                )
            }

            // ─── Bottom CTA ───
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Clearing focus first hides the keyboard before completeProfile runs; navigation
                // happens only through its onSuccess callback.
                BrisavoButton(
                    text = "continue",
                    onClick = { 
                        focusManager.clearFocus()
                        authViewModel.completeProfile(onSuccess = onCompleteProfile)
                    },
                    variant = BrisavoButtonVariant.Black,
                    height = BrisavoSpacing.buttonHeightLarge
                )

                Spacer(Modifier.height(BrisavoSpacing.sm))
            }
        }
    }

    // Drawn outside the main Box so the dialog sits above the whole screen rather than inside the
    // form layout.
    if (showManualGoogleLinkDialog) {
        // Prefilled with the currently linked email, or empty; being remembered inside the if, it
        // resets each time the dialog reopens.
        var manualEmail by remember { mutableStateOf(authViewModel.linkedGoogleAccountEmail.value ?: "") }
        androidx.compose.ui.window.Dialog(onDismissRequest = { showManualGoogleLinkDialog = false }) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.9f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.white)
                    .padding(18.dp)
            ) {
                Column {
                    androidx.compose.material3.Text(
                        text = "Link Google Account",
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                        fontSize = 15.sp,
                        color = colors.textPrimary
                    )
                    Spacer(Modifier.height(4.dp))
                    androidx.compose.material3.Text(
                        text = "Enter your Google email for encrypted Drive backup restoration.",
                        fontSize = 11.sp,
                        color = colors.textSecondary
                    )
                    Spacer(Modifier.height(12.dp))

                    androidx.compose.material3.OutlinedTextField(
                        value = manualEmail,
                        onValueChange = { manualEmail = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { androidx.compose.material3.Text("Google Email") },
                        placeholder = { androidx.compose.material3.Text("") },
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )

                    Spacer(Modifier.height(14.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        androidx.compose.material3.Button(
                            onClick = { showManualGoogleLinkDialog = false },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = colors.lightGrey)
                        ) {
                            androidx.compose.material3.Text("Cancel", color = colors.textPrimary)
                        }
                        androidx.compose.material3.Button(
                            onClick = {
                                if (manualEmail.isNotBlank()) {
                                    authViewModel.linkGoogleAccount(manualEmail.trim(), manualEmail.substringBefore("@"), null)
                                    showManualGoogleLinkDialog = false
                                    Toast.makeText(context, "Linked Google Account: $manualEmail", Toast.LENGTH_SHORT).show()
                                    // Unlike the sign-in path, this callback shows nothing when no
                                    // backup is found; only a successful restore updates the
                                    // fields and shows a toast.
                                    authViewModel.triggerRestoreBackup { restored ->
                                        if (restored) {
                                            fullName = authViewModel.userFullName.value
                                            bio = authViewModel.userBio.value
                                            Toast.makeText(context, "✅ Chats restored from Google Drive!", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = colors.primary)
                        ) {
                            androidx.compose.material3.Text("Link")
                        }
                    }
                }
            }
        }
    }
}

/** Decodes the avatar at no more than twice 512 px a side, so a camera photo does not fill the memory. */
private fun decodeAvatar(path: String): Bitmap? {
    // inJustDecodeBounds makes the first decode read only the image dimensions without allocating
    // pixels.
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    // Doubles the sample size while the long side, divided by twice the sample, is still at least
    // 512. For 4000x3000: 4000/2=2000 gives 2, 4000/4=1000 gives 4, 4000/8=500 stops, so the
    // bitmap decodes at 1000x750. Unreadable bounds leave outWidth at -1, so the sample stays 1.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 512) sample *= 2
    // A fresh Options object is used so inJustDecodeBounds is off and this second decode returns
    // real pixels at the chosen sample.
    return android.graphics.BitmapFactory.decodeFile(path, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
}
