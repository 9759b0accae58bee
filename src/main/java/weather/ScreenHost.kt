package weather

import app.host.HostApplication
import rs.lib.mp.ui.UiStage

/**
 * What a weather screen is shown on: the UI stage and the app's model; update() validates the
 * stage's screens.
 */
class ScreenHost(private val stage: UiStage) {
    /**
     * Read once when the host is made; JvmField makes it a plain field for Java.
     */
    @JvmField
    val model = HostApplication.instance.model

    fun getStage(): UiStage = stage

    fun update() {
        stage.validate()
    }
}
