package com.brisavo.app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brisavo.app.data.backup.CloudBackupManager
import com.brisavo.app.data.local.LocalStore
import com.brisavo.app.data.p2p.P2PManager
import com.brisavo.app.data.sync.OutboxManager
import org.robolectric.Shadows.shadowOf

/**
 * The app keeps singletons across Robolectric tests: each test starts them anew on its own files. The
 * store is made at once, so that a thread left from an earlier test cannot make it on that test's files;
 * the view-model factory would otherwise keep handing the first test's application to every view model.
 */
fun resetAppSingletons() {
    listOf(P2PManager::class.java, OutboxManager::class.java, LocalStore::class.java).forEach { type ->
        val field = type.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as? P2PManager)?.reset()
        field.set(null, null)
    }
    listOf(CloudBackupManager::class.java to "instance", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance").forEach { (type, name) ->
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    LocalStore.getInstance(ApplicationProvider.getApplicationContext())
}

/** Waits (running the main looper) until [done] holds, or fails after [seconds]. */
fun awaitTrue(what: String, seconds: Int = 30, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
    }
}

/**
 * A fresh app with the session a finished sign-in leaves, and MainActivity started on the chats
 * ([seed] runs before the start).
 */
fun launchSignedIn(phone: String, name: String, seed: () -> Unit = {}): ActivityScenario<MainActivity> {
    resetAppSingletons()
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("brisavo_auth_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("is_logged_in", true).putString("phone_number", phone).putString("full_name", name)
        .putString("username", "ana").commit()
    seed()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A fresh app whose store and peer-to-peer session belong to [phone]. */
fun startPhone(phone: String, name: String): P2PManager {
    resetAppSingletons()
    val app = ApplicationProvider.getApplicationContext<Context>()
    LocalStore.getInstance(app).setActiveAccount(phone)
    return P2PManager.getInstance(app).apply { initSession(phone, name) }
}
