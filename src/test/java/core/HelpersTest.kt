/*
 * Exercises a handful of small helpers under Robolectric, each test building its object directly
 * and asserting on the values or events it produces. Menu items are checked for passing a change
 * on any of their observable values to their event listeners, and a group for no longer passing on
 * a child's change once its items are cleared. The settings test writes a JSON file at the path
 * SettingsPaths gives and expects JsonSettingsSaver to place the parsed object in SettingsStore.
 * The other tests pin fixed outputs: curve samples, scale factors, default timeout bounds, asset
 * paths, a page's availability by mode and a bare task's finish signal.
 */
package core

import app.menu.CountItem
import app.menu.FlagItem
import app.menu.ItemGroup
import app.menu.MapItem
import common.FloatRange
import easing.EasingCurve
import home.HomeAssetPaths
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.EventListener
import season.SeasonBookPage
import settings.JsonSettingsSaver
import settings.SettingsPaths
import settings.SettingsStore
import tasks.TitledTask
import theme.ScaleCalculator
import timing.Timeouts
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun menuItemsDispatchTheirChanges() {
        // The listener records each event's payload, and the assertions expect the changed item,
        // or its group, as that payload.
        val got = ArrayList<Any?>()
        val flag = FlagItem("f", "Flag")
        flag.events.add(EventListener<Any?> { got.add(it) })
        flag.flagChanged.value = true
        assertEquals(listOf<Any?>(flag), got)

        got.clear()
        val group = ItemGroup("g", null)
        val count = CountItem("c")
        val map = MapItem("m", "Map")
        group.addItem(count)
        group.addItem(map)
        group.events.add(EventListener<Any?> { got.add(it) })
        // A change from each of two different children reaches the group's listener, each time
        // with the group itself as payload, so two entries are expected.
        count.getCountChanged().value = 3
        map.onChange.value = "a"
        assertEquals(listOf<Any?>(group, group), got)
        // Once the group's items are cleared, a change on a former child adds nothing, so the
        // count stays at 2.
        group.clearItems()
        count.getCountChanged().value = 4
        assertEquals(2, got.size)
    }

    @Test
    fun easingCurveGoesThroughItsPoints() {
        val curve = EasingCurve()
        // Samples at 0, 0.5 and 1 give 0.3, 0.675 and 1, so the curve starts above zero and ends
        // at one.
        assertEquals(0.3f, curve.getInterpolation(0f), 1e-6f)
        assertEquals(0.675f, curve.getInterpolation(0.5f), 1e-6f)
        assertEquals(1f, curve.getInterpolation(1f), 1e-6f)
    }

    @Test
    fun scaleCalculatorScales() {
        // For an input of 20 the small scale gives 1.16 and the large scale 1.4, each within 1e-6.
        assertEquals(1.16f, ScaleCalculator.INSTANCE.scaleSmall(20f), 1e-6f)
        assertEquals(1.4f, ScaleCalculator.INSTANCE.scaleLarge(20f), 1e-6f)
    }

    @Test
    fun timeoutsDefaults() {
        val range: FloatRange = Timeouts.getDefaults()
        assertEquals(2000f, range.start)
        assertEquals(60000f, range.end)
    }

    @Test
    fun jsonSettingsGoIntoTheStore() {
        // The null key runs too: its store entry is read under "settings", and the string template
        // turns null into "null", which is both written to the file and expected back.
        for (key in listOf("weather", null)) {
            val file = File(SettingsPaths.getPath(key))
            // The folder is created first so that writeText does not fail when the settings
            // directory does not exist yet.
            file.parentFile.mkdirs()
            file.writeText("""{"unit": "$key"}""")
            val saver = JsonSettingsSaver(key)
            saver.start()
            assertTrue(saver.isSuccess)
            assertEquals("$key", SettingsStore.get(key ?: "settings")!!["unit"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun seasonBookPageOnlyInMode4() {
        // Mode 3 should leave the page unavailable, and mode 4 should make it available.
        for (mode in listOf(3, 4)) {
            val page = SeasonBookPage()
            page.state.mode = mode
            page.start()
            assertEquals(mode == 4, page.isAvailable)
        }
    }

    @Test
    fun titledTaskRunsAndFinishes() {
        // An anonymous subclass with no overrides, so start runs only the base behaviour.
        val task = object : TitledTask() {}
        var finished: Any? = null
        task.onFinishSignal.add { finished = it.task }
        assertFalse(task.isFinished)
        task.start()
        // finished is set from the signal's task, so assertSame right after start shows the signal
        // fired before start returned.
        assertSame(task, finished)
        assertTrue(task.isSuccess)
    }

    @Test
    fun homeAssetPathsFromKotlin() {
        assertEquals("home_out/default2", HomeAssetPaths.outPaths[1])
        assertEquals("home_in/default", HomeAssetPaths.inPaths[0])
    }
}
