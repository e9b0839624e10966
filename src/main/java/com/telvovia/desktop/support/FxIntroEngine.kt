/*
 * Plays a muted intro video once inside a Swing-embeddable JFXPanel and reports its duration,
 * playback time, end and errors to a Listener. The constructor queues the whole scene build onto
 * the JavaFX thread. One MediaPlayer drives five MediaViews: the fitted picture, plus four
 * stretched edge strips that fill the bars around it. Sizes come from bindings on the scene size
 * and the video's aspect ratio, which is replaced by the real ratio once the media is ready. play,
 * pause, seek and dispose are queued onto the same thread, and they do nothing while the player is
 * null.
 */
package com.telvovia.desktop.support

import java.io.File

import javafx.application.Platform
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleDoubleProperty
import javafx.embed.swing.JFXPanel
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.util.Duration

import kotlin.math.min

/**
 * The intro-video engine: JavaFX MediaPlayer inside a [JFXPanel], exposed to Compose.
 *
 * The video is fitted to the panel keeping its ratio; the bars left around it are filled by four
 * strips that stretch a 2-pixel edge of the frame, instead of scaling the picture itself.
 */
class FxIntroEngine(
    file: File,
    private val listener: Listener,
) {
    /** A video surface that never takes mouse input. */
    val panel: JFXPanel = object : JFXPanel() {
        override fun contains(x: Int, y: Int) = false
    }
    /**
     * Set only on the JavaFX thread after setup succeeds, and cleared by dispose; every read
     * happens on that thread too.
     */
    private var player: MediaPlayer? = null

    /**
     * MediaPlayer runs its handlers on the JavaFX thread, so these callbacks arrive there and not
     * on the caller's thread.
     */
    interface Listener {
        fun onDuration(seconds: Double)
        fun onTime(seconds: Double)
        fun onEnded()
        fun onError(message: String)
    }

    init {
        // Keep the JavaFX runtime alive when its windows close; the engine tears itself down via dispose().
        Platform.setImplicitExit(false)
        // panel is initialised before this block, and creating a JFXPanel starts the JavaFX
        // runtime, so runLater has a thread to post to.
        Platform.runLater {
            try {
                val mp = MediaPlayer(Media(file.toURI().toString()))
                mp.isMute = true
                // A single cycle makes end-of-media fire once, which ends the intro.
                mp.cycleCount = 1
                // All five views share this one player, so the strips always show the same frame
                // as the picture.
                val mv = MediaView(mp).apply { isPreserveRatio = true }
                val root = StackPane(mv).apply { style = "-fx-background-color: #E9F0E8;" }
                val scene = Scene(root, Color.web("#E9F0E8"))

                // picW is the width of the picture fitted into the scene; barH/barW the bars around it.
                val aspect = SimpleDoubleProperty(16.0 / 9.0)
                // Example: a 1000x500 scene gives min(1000, 500*1.778) = 888.9, so barW =
                // (1000-888.9)/2+1 ≈ 56.6 and barH = (500-500)/2+1 = 1.
                val picW = Bindings.createDoubleBinding(
                    { min(scene.width, scene.height * aspect.get()) },
                    scene.widthProperty(), scene.heightProperty(), aspect,
                )
                // +1 on both: the strips reach one pixel under the picture edge.
                val barH = Bindings.createDoubleBinding(
                    { (scene.height - picW.get() / aspect.get()) / 2 + 1 }, scene.heightProperty(), picW, aspect,
                )
                val barW = Bindings.createDoubleBinding(
                    { (scene.width - picW.get()) / 2 + 1 }, scene.widthProperty(), picW,
                )
                // Only the width is bound; with preserved ratio the height follows it.
                mv.fitWidthProperty().bind(picW)

                fun strip(pos: Pos, horizontal: Boolean): MediaView = MediaView(mp).apply {
                    isPreserveRatio = false // stretch to the bar: only the hidden margins scale
                    if (horizontal) {
                        fitWidthProperty().bind(scene.widthProperty()); fitHeightProperty().bind(barH)
                        // A bar of 2 or less means the picture already fills that direction, so
                        // the strip is hidden.
                        visibleProperty().bind(barH.greaterThan(2.0))
                    } else {
                        fitWidthProperty().bind(barW); fitHeightProperty().bind(scene.heightProperty())
                        visibleProperty().bind(barW.greaterThan(2.0))
                    }
                    // Pins each strip to its own side of the StackPane.
                    StackPane.setAlignment(this, pos)
                }
                val top = strip(Pos.TOP_CENTER, true)
                val bottom = strip(Pos.BOTTOM_CENTER, true)
                val left = strip(Pos.CENTER_LEFT, false)
                val right = strip(Pos.CENTER_RIGHT, false)
                // The video is added last, so it is drawn over the strips.
                root.children.setAll(top, bottom, left, right, mv)

                // Each strip shows a 2-pixel edge of the frame of the given size.
                val setStripViewports = { w: Double, h: Double ->
                    top.viewport = Rectangle2D(0.0, 0.0, w, 2.0)
                    bottom.viewport = Rectangle2D(0.0, h - 2, w, 2.0)
                    left.viewport = Rectangle2D(0.0, 0.0, 2.0, h)
                    right.viewport = Rectangle2D(w - 2, 0.0, 2.0, h)
                }

                panel.scene = scene

                // Frame size is known only once the media is ready; if it reads as zero, the 16:9
                // guess stays and the strip viewports are never set.
                mp.setOnReady {
                    val vw = mp.media.width
                    val vh = mp.media.height
                    if (vw > 0 && vh > 0) { aspect.set(vw.toDouble() / vh); setStripViewports(vw.toDouble(), vh.toDouble()) }
                    listener.onDuration(mp.totalDuration.toSeconds())
                }
                mp.setOnEndOfMedia { listener.onEnded() }
                // Reports the error type's name, or "unknown" when the player has no error object.
                mp.setOnError { listener.onError(mp.error?.type?.name ?: "unknown") }
                mp.currentTimeProperty().addListener { _, _, now ->
                    listener.onTime(now.toSeconds())
                }
                // Assigned last, so if any earlier step throws, the controls stay no-ops.
                player = mp
            } catch (t: Throwable) {
                // A JavaFX init failure must not escape; the listener is told instead.
                listener.onError(t.javaClass.simpleName)
            }
        }
    }

    /**
     * Calls are queued in order behind the setup task; before setup, after a failure or after
     * dispose they do nothing.
     */
    fun play() {
        Platform.runLater { player?.play() }
    }

    fun pause() {
        Platform.runLater { player?.pause() }
    }

    fun seek(seconds: Double) {
        Platform.runLater { player?.seek(Duration.seconds(seconds)) }
    }

    /** Releases the player and clears the panel's scene. */
    fun dispose() {
        // Afterwards play, pause and seek are no-ops and the panel shows no scene.
        Platform.runLater {
            player?.dispose()
            player = null
            panel.scene = null
        }
    }
}
