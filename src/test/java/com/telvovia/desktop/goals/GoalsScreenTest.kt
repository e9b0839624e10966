/*
 * Drives the goals tab and the goal editor through Compose UI tests on an AppModel backed by a
 * PersistenceStore in a temporary directory. Most tests seed goals with saveGoal, set the content,
 * and find nodes by resource text or by a content-description prefix. Saved results are checked
 * through a second model() built on the same directory, so the assertions cover what was
 * persisted. The @Before step fixes user.home and the money format before each test. The photo
 * test calls GoalPhotoStore directly, without any UI.
 */
package com.telvovia.desktop.goals

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.goal_editor_save_goal
import com.telvovia.desktop.generated.resources.goal_view_edit
import com.telvovia.desktop.generated.resources.goals_new_goal_action
import com.telvovia.desktop.generated.resources.goals_view_cards
import com.telvovia.desktop.generated.resources.goals_view_squares
import com.telvovia.desktop.generated.resources.plan_plus_goals
import com.telvovia.desktop.support.AppModel
import com.telvovia.desktop.support.MoneyFormatting
import com.telvovia.desktop.support.PersistenceStore
import com.telvovia.domain.Goal
import com.telvovia.domain.Money
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The goals tab on a real AppModel in a temporary data directory. */
@OptIn(ExperimentalTestApi::class)
class GoalsScreenTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own directory.
     */
    private val dir: File = Files.createTempDirectory("goals").toFile()
    /**
     * Each call builds a new AppModel over the same directory, and the tests use this to reload
     * what an earlier model saved.
     */
    private fun model() = AppModel(PersistenceStore(dir))
    /**
     * Resolves a string resource synchronously so that node lookups match the text the screen
     * shows.
     */
    private fun s(r: StringResource) = runBlocking { getString(r) }

    @Before fun storage() {
        // Preferences, celebrations and photos go under the app storage directory in user.home.
        System.setProperty("user.home", dir.path)
        // A fixed US locale and USD make typed amounts parse the same way on any machine, so 250
        // always becomes 25000 cents.
        MoneyFormatting.locale = Locale.US
        MoneyFormatting.currencyCode = "USD"
    }

    @Test fun `a goal added with a target is saved, then opened and edited`() = runComposeUiTest {
        val model = model()
        setContent { GoalsScreen(model, onUnlock = {}) }
        onNodeWithText(s(Res.string.goals_new_goal_action)).performClick()
        // The first text field is the goal's name and the second is its target, by their order in
        // the semantics tree.
        onAllNodes(hasSetTextAction())[0].performTextInput("Bike")
        onAllNodes(hasSetTextAction())[1].performTextInput("250")
        onNodeWithText(s(Res.string.goal_editor_save_goal)).performClick()
        val saved = model().goals.single()
        // 250 dollars typed into the target is stored as 25000 cents.
        assertEquals("Bike" to 25000L, saved.name to saved.targetCents.cents)

        // A goal tile's content description starts with its name followed by a comma, so a
        // substring match on "Bike," finds it.
        onNodeWithContentDescription("Bike,", substring = true).performClick()
        onNodeWithText(s(Res.string.goal_view_edit)).performClick()
        // The field is cleared first so the new name replaces the old one instead of being
        // appended to it.
        onAllNodes(hasSetTextAction())[0].performTextClearance()
        onAllNodes(hasSetTextAction())[0].performTextInput("Road bike")
        onNodeWithText(s(Res.string.goal_editor_save_goal)).performClick()
        // There is still exactly one goal, so the edit updated it in place instead of adding a
        // second.
        assertEquals(listOf("Road bike"), model().goals.map { it.name })
    }

    @Test fun `a goal cannot be saved without a positive target`() = runComposeUiTest {
        setContent { GoalEditorScreen(model(), null, onDismiss = {}) }
        onAllNodes(hasSetTextAction())[0].performTextInput("Trip")
        onAllNodes(hasSetTextAction())[1].performTextInput("0")
        // A zero target keeps the save button disabled even though a name is entered.
        onNodeWithText(s(Res.string.goal_editor_save_goal)).assertIsNotEnabled()
    }

    @Test fun `the free tier shows one goal and asks to unlock for more`() = runComposeUiTest {
        val model = model()
        model.saveGoal(Goal.create("a", "Trip", Money(10000)))
        // Two goals are saved, but only the first is expected to show on the free tier.
        model.saveGoal(Goal.create("b", "Bike", Money(10000)))
        var unlocks = 0
        setContent { GoalsScreen(model, onUnlock = { unlocks++ }) }
        onNodeWithContentDescription("Trip,", substring = true).assertExists()
        onNodeWithContentDescription("Bike,", substring = true).assertDoesNotExist()
        // Exactly one node mentions the plus-goals text, and clicking it must call onUnlock once.
        onAllNodesWithText(s(Res.string.plan_plus_goals), substring = true).assertCountEquals(1)[0].performClick()
        assertEquals(1, unlocks)
    }

    @Test fun `choosing Squares draws the goals as squares`() = runComposeUiTest {
        val model = model()
        model.saveGoal(Goal.create("a", "Trip", Money(10000)))
        setContent { GoalsScreen(model, onUnlock = {}) }
        onNodeWithText(s(Res.string.goals_view_squares)).performClick()
        val square = onNodeWithContentDescription("Trip,", substring = true).getBoundsInRoot()
        // The tile's bounds have equal width and height, so it is drawn as a square.
        assertEquals(square.right - square.left, square.bottom - square.top)
        // The choice is saved where the other tests read it, so Cards is chosen again.
        onNodeWithText(s(Res.string.goals_view_cards)).performClick()
    }

    @Test fun `a reached goal is celebrated once`() = runComposeUiTest {
        val model = model()
        // An allocatedCents equal to the 5000 target makes the goal complete.
        model.saveGoal(Goal.create("g", "Trip", Money(5000), allocatedCents = Money(5000)))
        assertTrue(model.goals.single().isComplete())
        // This is checked before the screen is shown, so a seen mark found later must come from
        // showing the screen.
        assertFalse(GoalCelebrations.seen("g"))
        setContent { GoalsScreen(model, onUnlock = {}) }
        // Lets the composition and its effects run, including the one that records the
        // celebration.
        waitForIdle()
        onNodeWithContentDescription("100 percent", substring = true).assertExists()
        assertTrue(GoalCelebrations.seen("g"))
    }

    @Test fun `a picked photo is stored as a JPEG, and an unreadable file is refused`() {
        // A 2400 by 1200 PNG, twice as wide as it is tall.
        val png = File(dir, "pick.png").also { ImageIO.write(BufferedImage(2400, 1200, BufferedImage.TYPE_INT_ARGB), "png", it) }
        val stored = ImageIO.read(GoalPhotoStore.file(GoalPhotoStore.save(png)))
        // The width is expected at MAXIMUM_PIXEL_DIMENSION and the height at 800. If the 2:1 ratio
        // is kept, that limit is 1600.
        assertEquals(GoalPhotoStore.MAXIMUM_PIXEL_DIMENSION to 800, stored.width to stored.height)
        val junk = File(dir, "junk.jpg").apply { writeText("not a picture") }
        // The file holds text despite its .jpg name, so save must throw.
        assertThrows(Exception::class.java) { GoalPhotoStore.save(junk) }
    }
}
