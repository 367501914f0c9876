package com.brisavo.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.brisavo.app.data.sync.GoogleDriveBackupManager
import com.brisavo.stubs.DriveReplacementServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as a user opens it (README: `mvn test -Dtest=StartApp`) and
 * prints the texts of the first screen. Not run by a plain `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    init {
        GoogleDriveBackupManager.driveHost = DriveReplacementServer().url
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
        }.flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("BrisaVo started (MainActivity). On screen:")
        texts.distinct().forEach { println("  $it") }
    }
}
