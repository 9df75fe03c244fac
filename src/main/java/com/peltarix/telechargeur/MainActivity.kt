/*
 * Runs a single screen where a pasted link is analysed into a list of downloadable formats, then
 * handed to DlService for a background download. Analysis and engine updates run on worker threads
 * and post results back with runOnUiThread. The flags analyzing and engineBusy keep those jobs
 * from overlapping, and analyzedUrl, formats and directMode carry the analysis result over to
 * startDownload. Progress comes back through DlBus, which calls onState only between onResume and
 * onPause. Pause, resume and cancel are sent to the service as action strings.
 */
package com.peltarix.telechargeur

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.mapper.VideoFormat
import com.yausername.youtubedl_android.mapper.VideoInfo

import java.util.Locale
import kotlin.concurrent.thread

/**
 * Écran unique : coller le lien → Analyser (liste des formats) → Télécharger
 * (téléchargement en arrière-plan via DlService, avec Pause / Reprendre / Stop,
 * et progression diffusée par DlBus).
 */
class MainActivity : AppCompatActivity(), DlBus.Listener {

    private lateinit var etUrl: EditText
    private lateinit var etCookie: EditText
    private lateinit var btnPaste: Button
    private lateinit var btnAnalyze: Button
    private lateinit var btnDownload: Button
    private lateinit var btnPause: Button
    private lateinit var btnCancel: Button
    private lateinit var spLang: Spinner
    private lateinit var spFormat: Spinner
    private lateinit var cardInfo: LinearLayout
    private lateinit var cardProgress: LinearLayout
    private lateinit var cardAdvanced: LinearLayout
    private lateinit var tvAdvanced: TextView
    private lateinit var tvVideoTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvProgress: TextView
    private lateinit var tvEta: TextView
    private lateinit var pbProgress: ProgressBar
    private lateinit var tvEngine: TextView
    private lateinit var btnEngine: Button

    // formats : format_id (vide = « meilleure qualité ») → affichage
    private var formats: List<Pair<String, String>> = emptyList()
    /**
     * The link from the last analysis, not what the URL field holds now; startDownload refuses to
     * run while it is empty, so nothing can be downloaded before one analysis has been started.
     */
    private var analyzedUrl = ""
    private var analyzedTitle = ""
    /**
     * Set before the analysis thread starts and cleared on the UI thread when it ends, so a second
     * tap on Analyze does nothing while one is running.
     */
    private var analyzing = false
    /**
     * True when the engine gave no info for the link; the download is then started without a
     * format id and with the direct flag set.
     */
    private var directMode = false
    /**
     * Shared between updateEngine and analyze so that an analysis never starts while the engine is
     * being updated, and an update never starts twice.
     */
    private var engineBusy = false
    /**
     * The spinner fires onItemSelected once on its own after setupLanguage sets the saved
     * language, and that first callback must not count as a user choice.
     */
    private var langTouched = false        // évite le setSelection déclenchant recreate()

    /** Applique la langue enregistrée (Lang) avant que l'écran ne lise ses ressources. */
    override fun attachBaseContext(newBase: Context) {
        val conf = Configuration(newBase.resources.configuration)
        conf.setLocale(Locale(Lang.current(newBase)))
        super.attachBaseContext(newBase.createConfigurationContext(conf))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        etUrl = findViewById(R.id.etUrl)
        etCookie = findViewById(R.id.etCookie)
        btnPaste = findViewById(R.id.btnPaste)
        btnAnalyze = findViewById(R.id.btnAnalyze)
        btnDownload = findViewById(R.id.btnDownload)
        btnPause = findViewById(R.id.btnPause)
        btnCancel = findViewById(R.id.btnCancel)
        spLang = findViewById(R.id.spLang)
        spFormat = findViewById(R.id.spFormat)
        cardInfo = findViewById(R.id.cardInfo)
        cardProgress = findViewById(R.id.cardProgress)
        cardAdvanced = findViewById(R.id.cardAdvanced)
        tvAdvanced = findViewById(R.id.tvAdvanced)
        tvVideoTitle = findViewById(R.id.tvVideoTitle)
        tvMeta = findViewById(R.id.tvMeta)
        tvStatus = findViewById(R.id.tvStatus)
        tvProgress = findViewById(R.id.tvProgress)
        tvEta = findViewById(R.id.tvEta)
        pbProgress = findViewById(R.id.pbProgress)
        tvEngine = findViewById(R.id.tvEngine)
        btnEngine = findViewById(R.id.btnEngine)

        // Runs before the listeners are set, so the spinner already shows the stored language when
        // its first automatic callback arrives.
        setupLanguage()
        askPermissions()

        btnPaste.setOnClickListener { paste() }
        btnEngine.setOnClickListener { updateEngine(false) }
        btnAnalyze.setOnClickListener { analyze() }
        btnDownload.setOnClickListener { startDownload() }
        btnPause.setOnClickListener { togglePause() }
        btnCancel.setOnClickListener { cancelDownload() }

        showEngineVersion()
        // Mise à jour automatique du moteur tant qu'elle n'a pas encore réussi.
        if (!Lang.flag(this, "engine_updated")) updateEngine(true)

        tvAdvanced.setOnClickListener {
            cardAdvanced.visibility =
                if (cardAdvanced.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * The activity receives onState calls only while it is in the foreground. The download itself
     * keeps running in the service while the screen is away.
     */
    override fun onResume() {
        super.onResume()
        DlBus.attach(this)
    }

    override fun onPause() {
        DlBus.detach(this)
        super.onPause()
    }

    // ══════════════════ Langue ══════════════════
    private fun setupLanguage() {
        spLang.adapter = DarkAdapter(this, listOf("العربية", "Français", "English"))
        val i = Lang.codes.indexOf(Lang.current(this))
        // Falls back to the first entry when the stored code is not in Lang.codes; the display
        // names are listed in the same order as those codes.
        spLang.setSelection(if (i < 0) 0 else i, false)
        spLang.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Swallows exactly one callback, the automatic one. Any later selection whose code
                // differs from the current one stores it and recreates the activity.
                if (!langTouched) { langTouched = true; return }   // ignore le réglage automatique
                val code = Lang.codes[pos]
                if (code != Lang.current(this@MainActivity)) {
                    Lang.set(this@MainActivity, code)
                    recreate()   // recharge l'écran dans la nouvelle langue
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    // ══════════════════ Permissions ══════════════════
    private fun askPermissions() {
        val need = mutableListOf<String>()
        // Asks for the notification permission only from API 33, and for storage writing only up
        // to API 28, each one only when it is not already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) need.add(Manifest.permission.POST_NOTIFICATIONS)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) need.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (need.isNotEmpty()) requestPermissions(need.toTypedArray(), 7)
    }

    // ══════════════════ Analyse ══════════════════
    private fun paste() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Takes only the first clip item, coerced to text. A missing clip or item yields an empty
        // string, which shows the clipboard-empty toast.
        val txt = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        if (txt.isBlank()) toast(getString(R.string.clipboard_empty))
        else etUrl.setText(txt.trim())
    }

    private fun analyze() {
        val url = etUrl.text.toString().trim()
        // Only http and https links are accepted, and this check runs before the busy checks, so
        // an invalid link always gets the same toast.
        if (url.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            toast(getString(R.string.invalid_url)); return
        }
        if (analyzing) return
        if (engineBusy) { toast(getString(R.string.updating)); return }
        analyzing = true
        analyzedUrl = url
        analyzedTitle = ""
        directMode = false
        // Clears the previous result before the thread starts, so a download started during
        // analysis uses the new URL with an empty format list.
        formats = emptyList()
        cardInfo.visibility = View.GONE
        tvStatus.text = getString(R.string.analyzing)
        btnAnalyze.isEnabled = false

        thread(name = "analyze") {
            // Engine.ready and getInfo can block, so they run off the UI thread. A failed
            // readiness check reports Engine.lastError instead of calling the library.
            val engineOk = Engine.ready(applicationContext)
            var info: VideoInfo? = null
            var err: String? = null
            if (engineOk) {
                try { info = YoutubeDL.getInstance().getInfo(url) }
                catch (t: Throwable) { err = t.message ?: t.toString() }
            } else {
                err = Engine.lastError
            }
            runOnUiThread {
                analyzing = false
                btnAnalyze.isEnabled = true
                // A null info covers both an engine failure and a getInfo exception, and either
                // one falls back to direct mode. That mode has a single entry with an empty id and
                // shows up to 90 characters of the error.
                if (info == null) {
                    directMode = true
                    analyzedTitle = guessFileName(url)
                    formats = listOf("" to getString(R.string.direct_link))
                    val hint = getString(R.string.direct_link) +
                            (if (!err.isNullOrBlank()) " · " + err.take(90) else "")
                    showInfo(analyzedTitle, hint)
                } else {
                    analyzedTitle = info.title ?: guessFileName(url)
                    formats = buildFormats(info)
                    // Builds meta as "extractor · 1:02:05". The separator appears only when an
                    // extractor was written first, and a zero duration is left out.
                    val meta = StringBuilder().apply {
                        if (!info.extractor.isNullOrEmpty()) append(info.extractor)
                        if (info.duration > 0) {
                            if (isNotEmpty()) append(" · ")
                            append(fmtDuration(info.duration))
                        }
                    }.toString()
                    showInfo(analyzedTitle, meta)
                }
            }
        }
    }

    private fun showInfo(title: String, meta: String) {
        tvVideoTitle.text = title
        tvMeta.text = meta
        // The spinner labels come from formats in the same order, so the selected position indexes
        // straight back into formats in startDownload.
        spFormat.adapter = DarkAdapter(this, formats.map { it.second })
        spFormat.setSelection(0, false)
        cardInfo.visibility = View.VISIBLE
        tvStatus.text = getString(R.string.ready)
    }

    private fun buildFormats(info: VideoInfo): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val seen = HashSet<String>()
        val all = info.formats ?: emptyList()
        // Keeps only formats with an id and an audio codec other than "none". They are sorted by
        // height descending and then by total bitrate descending, so the first entry for each
        // height is the one with the highest bitrate.
        val withAudio = all
            .filter { it != null && !it.formatId.isNullOrEmpty() && it.acodec != null && it.acodec != "none" }
            .sortedWith(compareByDescending<VideoFormat> { it.height }.thenByDescending { it.tbr })
        for (f in withAudio) {
            val key = "${f.height}/${f.ext ?: ""}"
            // Dedupes on height plus extension, keeping the first one seen. Two 720/mp4 entries at
            // tbr 1500 and 900 leave only the 1500 one, while 720/webm still gets its own row.
            if (!seen.add(key)) continue
            val label = StringBuilder().apply {
                // Formats with no height, such as audio-only ones, fall back to the format note,
                // then the format string, then the id.
                append(if (f.height > 0) "${f.height}p"
                       else (f.formatNote ?: f.format ?: f.formatId ?: ""))
                if (!f.ext.isNullOrEmpty()) append(" · ").append(f.ext)
                // The exact size is used when known, otherwise the approximate one; when both are
                // zero the size is left off the label.
                val size = if (f.fileSize > 0) f.fileSize else f.fileSizeApproximate
                if (size > 0) append(" · ").append(humanSize(size))
            }.toString()
            out.add((f.formatId ?: "") to label)
        }
        // An empty id stands for letting the engine pick the best quality when no format with
        // audio survived the filter.
        if (out.isEmpty()) out.add("" to getString(R.string.best_quality))
        return out
    }

    // ══════════════════ Téléchargement (service en arrière-plan) ══════════════════
    private fun startDownload() {
        if (analyzedUrl.isEmpty()) { toast(getString(R.string.invalid_url)); return }
        // Uses an empty id if the spinner position is out of range. In direct mode the id is
        // always empty, whatever the spinner shows.
        val chosen = formats.getOrNull(spFormat.selectedItemPosition)?.first ?: ""
        DlService.start(this, analyzedUrl, if (directMode) "" else chosen,
            directMode, etCookie.text.toString().trim())
        // Shows an indeterminate bar at once. The real percentage only appears once DlBus reports
        // DOWNLOADING.
        cardProgress.visibility = View.VISIBLE
        pbProgress.isIndeterminate = true
        tvProgress.text = getString(R.string.preparing)
        tvEta.text = ""
        btnPause.text = getString(R.string.pause)
        tvStatus.text = ""
    }

    private fun togglePause() {
        // Picks the command from the bus's current phase rather than the button label. In any
        // other phase the tap does nothing.
        when (DlBus.state.phase) {
            DlBus.Phase.DOWNLOADING -> DlService.command(this, DlService.ACTION_PAUSE)
            DlBus.Phase.PAUSED -> DlService.command(this, DlService.ACTION_RESUME)
            else -> Unit
        }
    }

    private fun cancelDownload() {
        // Hides the progress card right away without waiting for the service; a later IDLE or
        // ERROR state also keeps it hidden.
        DlService.command(this, DlService.ACTION_CANCEL)
        cardProgress.visibility = View.GONE
    }

    // ══════════════════ Réception de la progression ══════════════════
    override fun onState(s: DlBus.State) {
        // Maps each phase to the card and status views. DOWNLOADING and PAUSED share the
        // determinate bar, SAVING goes back to indeterminate, and DONE, ERROR and IDLE hide the
        // card.
        when (s.phase) {
            DlBus.Phase.DOWNLOADING -> {
                cardProgress.visibility = View.VISIBLE
                pbProgress.isIndeterminate = false
                pbProgress.progress = s.progress
                tvProgress.text = "${s.progress} %"
                // While downloading, detail carries the text shown under the percentage; in DONE
                // the same field is appended after the done title.
                tvEta.text = s.detail
                btnPause.text = getString(R.string.pause)
                tvStatus.text = ""
            }
            DlBus.Phase.PAUSED -> {
                cardProgress.visibility = View.VISIBLE
                pbProgress.isIndeterminate = false
                pbProgress.progress = s.progress
                tvProgress.text = "${s.progress} %"
                tvEta.text = getString(R.string.paused)
                btnPause.text = getString(R.string.resume)
            }
            DlBus.Phase.SAVING -> {
                cardProgress.visibility = View.VISIBLE
                pbProgress.isIndeterminate = true
                tvProgress.text = getString(R.string.saving)
                tvEta.text = ""
            }
            DlBus.Phase.DONE -> {
                cardProgress.visibility = View.GONE
                tvStatus.text = getString(R.string.done_title) +
                        (if (!s.detail.isNullOrEmpty()) " : " + s.detail else "")
            }
            DlBus.Phase.ERROR -> {
                cardProgress.visibility = View.GONE
                tvStatus.text = s.text
            }
            DlBus.Phase.IDLE -> {
                cardProgress.visibility = View.GONE
                // Keeps the current status when IDLE carries no text, so a finished or error
                // message is not wiped out.
                if (!s.text.isNullOrEmpty()) tvStatus.text = s.text
            }
            DlBus.Phase.ANALYZING -> {
                tvStatus.text = getString(R.string.analyzing)
            }
        }
    }

    // ══════════════════ Moteur ══════════════════
    private fun showEngineVersion() {
        thread(name = "engine-version") {
            // Any failure leaves v null, which shows the missing-engine label rather than a
            // version.
            val v = try { YoutubeDL.getInstance().version(applicationContext) } catch (t: Throwable) { null }
            runOnUiThread {
                tvEngine.text = if (!v.isNullOrBlank()) "yt-dlp $v"
                else getString(R.string.engine_label) + " : " + getString(R.string.engine_missing)
            }
        }
    }

    private fun updateEngine(silent: Boolean) {
        // A second tap while an update runs is ignored. The button is disabled as well, and both
        // are restored on the UI thread at the end.
        if (engineBusy) return
        engineBusy = true
        btnEngine.isEnabled = false
        if (!silent) tvStatus.text = getString(R.string.updating)
        thread(name = "engine-update") {
            var ok = false
            var msg = ""
            try {
                // When Engine.ready is false the update is skipped and ok stays false, so the flag
                // is not set and the next launch tries again.
                if (Engine.ready(applicationContext)) {
                    YoutubeDL.getInstance().updateYoutubeDL(applicationContext, YoutubeDL.UpdateChannel.STABLE)
                    ok = true
                }
            } catch (t: Throwable) { msg = t.message ?: t.toString() }
            runOnUiThread {
                engineBusy = false
                btnEngine.isEnabled = true
                // The silent launch-time update never touches the status line, and on failure it
                // also shows no message.
                if (!silent) tvStatus.text = if (ok) getString(R.string.engine_updated)
                    else getString(R.string.engine_update_failed) + (if (msg.isNotEmpty()) " : " + msg.take(90) else "")
                if (ok) Lang.setFlag(this, "engine_updated", true)
                // Refreshes the version label after every attempt, whether it succeeded or not.
                showEngineVersion()
            }
        }
    }

    // ══════════════════ Utils ══════════════════
    private fun fmtDuration(seconds: Int): String {
        // Splits seconds into hours, minutes and seconds: 3725 gives "1:02:05", and 125 gives
        // "2:05" because hours are left out when zero.
        val h = seconds / 3600; val m = (seconds % 3600) / 60; val s = seconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /** Adaptateur Spinner : texte clair sur le fond sombre. */
    private class DarkAdapter(ctx: Context, items: List<String>) :
        ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items) {
        // Restyles the row the base adapter returns, only when it is a TextView, so the closed
        // spinner shows the theme text colour at 15sp.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getView(position, convertView, parent)
            if (v is TextView) {
                v.setTextColor(ContextCompat.getColor(context, R.color.text))
                v.textSize = 15f
            }
            return v
        }
        // Dropdown rows also get the dark surface colour behind them, because the list popup does
        // not take the closed view's styling.
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v = super.getDropDownView(position, convertView, parent)
            if (v is TextView) {
                v.setTextColor(ContextCompat.getColor(context, R.color.text))
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.surface2))
                v.textSize = 15f
            }
            return v
        }
    }
}
