/*
 * Drives the whole app through Compose semantics under Robolectric, against the shared stub
 * server. Each test launches MainActivity in its own ActivityScenario, and the helpers build on
 * one another: openTale goes from the catalog to a tale's page, and toTheHomeEnding plays one tale
 * through to its home ending, where two tests go on. All waits are for visible text, capped at 60
 * seconds, because data arrives from the stub asynchronously. Progress saved in one launch is read
 * back in a later one, so the tests depend on state that outlives an activity.
 */
package pro.lorsavel.app.tales

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import pro.lorsavel.app.Stub
import pro.lorsavel.app.phone.MainActivity
import pro.lorsavel.app.texts
import pro.lorsavel.app.waitFor
import pro.lorsavel.app.waitForText
import java.io.File
import java.util.zip.ZipFile

/** The tales from the catalog's «Сказки», as a new user, against the stub's tales. */
@RunWith(AndroidJUnit4::class)
class TalesTest {
    /**
     * Reading Stub.server here makes sure the stub exists before any activity asks it for data.
     */
    init { Stub.server }

    /**
     * This rule starts no activity of its own: each test launches MainActivity with
     * ActivityScenario, and the rule works on whatever Compose content is shown.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Wait cap in milliseconds, shared by every wait in this class.
     */
    private val T = 60_000L
    /**
     * Waits for the text, scrolls it into view in case it lies below the fold, then clicks.
     * onNodeWithText fails when more than one node matches, so the text must be unique on screen.
     */
    private fun tap(text: String) {
        rule.waitForText(text, T)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }
    /** Opens the tales from the catalog, then the tale by its title. */
    private fun openTale(title: String) {
        rule.waitForText("Мультфильмы", T)
        // «Сказки» can match more than one node on the catalog, so the first match is clicked.
        rule.onAllNodesWithText("Сказки").onFirst().performClick()
        // The free tale's tile is the sign that the tale list has loaded, whichever tale is opened
        // next.
        rule.waitForText("Воробей и ветер — начало бесплатно", T)
        // Tiles read title, dash, subtitle. Only «Воробей и ветер» gets the free-start subtitle,
        // and any other title gets the forest one: openTale("Лисёнок и туман") taps «Лисёнок и
        // туман — куда свернуть в лесу».
        tap("$title — ${if (title == "Воробей и ветер") "начало бесплатно" else "куда свернуть в лесу"}")
    }
    /**
     * Plays «Лисёнок и туман» from its start page, through the stream choice, to the text of the
     * home ending, and leaves the ending screen showing.
     */
    private fun toTheHomeEnding() {
        openTale("Лисёнок и туман")
        rule.waitForText("Утром лес утонул в тумане", T)
        tap("Начать сказку")
        rule.waitForText("Туман густой, как молоко.", T)
        tap("💧 Идти вдоль ручья")
        rule.waitForText("Ручей вывел лисёнка", T)
    }

    @Test fun aChoiceLeadsToItsSectionAndTheEndingShowsItsExtras() {
        ActivityScenario.launch(MainActivity::class.java).use {
            toTheHomeEnding()
            val t = rule.texts()
            // The ending screen counts the opened endings, ticks the one reached, shows the other
            // as not yet opened and lists the coloring set with its size.
            assertTrue(t.containsAll(listOf("Открыто концовок: 1 из 2", "✓ Дома у мамы", "· Ещё не открыта", "Набор раскрасок · 2")))
            tap("Вопросы для обсуждения")
            // «1 / 3» shows the discussion questions opened at the first of three.
            rule.waitForText("1 / 3", T)
            assertTrue(rule.texts().contains("Почему лисёнок выбрал ручей?"))
            rule.onNodeWithText("Закрыть").performClick()
        }
    }

    @Test fun progressResumesInANewActivity() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openTale("Лисёнок и туман")
            tap("Начать сказку")
            tap("🦉 Пойти на голос совы")
            rule.waitForText("Сова угостила лисёнка", T)
        }
        // The second launch starts a fresh activity, so «Продолжить» and the owl's section can
        // come only from progress the first launch stored.
        ActivityScenario.launch(MainActivity::class.java).use {
            openTale("Лисёнок и туман")
            tap("Продолжить")
            rule.waitForText("Сова угостила лисёнка", T)
        }
    }

    @Test fun aLockedSectionOffersThePurchaseAndStaysLocked() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            openTale("Воробей и ветер")
            tap("Начать сказку")
            tap("🌬 Лететь за ветром")
            rule.waitForText("Продолжение сказки доступно после покупки.", T)
            tap("Купить сказку · 149 ₽")
            var page: String? = null
            // Polls frame by frame until the activity has started an intent that carries a data
            // URI. peekNextStartedActivity leaves that intent in the queue.
            waitFor(T) { rule.mainClock.advanceTimeByFrame(); sc.onActivity { page = shadowOf(it).peekNextStartedActivity()?.dataString }; page != null }
            // The pay link must lead to the stub's own tale pay path. The link itself is the
            // message shown if the assertion fails.
            assertTrue(page!!, page!!.startsWith("${Stub.server.url}pay/tale-"))
            // Back closes the pay overlay and reloads: the stub never confirms, so it stays locked.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText("Продолжение сказки доступно после покупки.", T)
            // The text of the section behind the purchase must not appear after the reload.
            assertFalse(rule.texts().any { "Воробей догнал гнездо" in it })
        }
    }

    @Test fun theColoringsDownloadWritesAZipToThePickedPlace() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            toTheHomeEnding()
            tap("Набор раскрасок · 2")
            tap("Сохранить весь набор ZIP")
            // The file picker: the user picks a file, its Uri comes back as the result.
            val out = File.createTempFile("tale", ".zip")
            sc.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                // Saving asks the system to create a document and suggests the ZIP name as its
                // title.
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
                assertEquals("lisenok-raskraski.zip", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
                // Returns RESULT_OK with the temp file's Uri to the activity, as the picker would.
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            // The save resumes in the screen's scope, which the test clock runs frame by frame.
            waitFor(T) { rule.mainClock.advanceTimeByFrame(); "Набор раскрасок сохранён" in rule.texts() }
            // The archive written to the picked file must hold exactly the two coloring images, in
            // this order.
            ZipFile(out).use { z ->
                assertEquals(listOf("lisenok-raskraska-1.jpg", "lisenok-raskraska-2.jpg"), z.entries().toList().map { it.name })
            }
            rule.onNodeWithText("Закрыть").performClick()
        }
    }
}
