package com.peltarix.telechargeur

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Bus de progression entre DlService et l'écran : le service publie depuis son thread de travail,
 * les écrans attachés reçoivent chaque état sur le thread principal.
 */
object DlBus {

    enum class Phase { IDLE, ANALYZING, DOWNLOADING, PAUSED, SAVING, DONE, ERROR }

    data class State(val phase: Phase, val progress: Int, val text: String, val detail: String, val title: String)

    interface Listener { fun onState(s: State) }

    /** Dernier état publié, lisible depuis n'importe quel thread. */
    @Volatile var state = State(Phase.IDLE, 0, "", "", "")
        private set

    private val listeners = CopyOnWriteArraySet<Listener>()

    /**
     * Stores s at once, so the caller can read it back on the next line, then delivers it on the
     * main thread to the listeners still attached when the message runs.
     */
    fun publish(s: State) {
        state = s
        Handler(Looper.getMainLooper()).post { for (l in listeners) l.onState(s) }
    }

    /** Hands l the current state at once, so a screen that comes back shows a running download. */
    fun attach(l: Listener) {
        listeners.add(l)
        l.onState(state)
    }

    fun detach(l: Listener) {
        listeners.remove(l)
    }
}
