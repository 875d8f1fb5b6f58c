/*
 * Fetches a channel list from a remote panel with Retrofit, plays the chosen stream in a Media3
 * ExoPlayer, and shows a side drawer of channels that can be searched. On a successful "ok"
 * response the activity builds the player, stores the full list in channels, restores the last
 * saved channel and plays it; other statuses hand off to StatusActivity, and a failed request
 * retries every 4000 ms. Touches and keys slide the drawer in and a shared main-thread handler
 * hides it after drawerHideDelay. The same handler runs the player's reconnect loop, so onDestroy
 * clears every pending runnable at once. The flags reconnecting and hasStarted are shared between
 * the player listener and the reconnect loop to pick the status text.
 */
package com.garbezo.iptvapp

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    // --- CONFIGURACIÓN API ---
    // The system property "iptv.panel.url" points the app at another panel (one on this machine).
    private val BASE_URL = System.getProperty("iptv.panel.url", "https://iptv-panel.example/")
    /**
     * Sent as the first argument of getChannels on every channel request, including the clones
     * made by the retry in onFailure.
     */
    private val API_TOKEN = "API_TOKEN_PLACEHOLDER"

    // --- REPRODUCTOR ---
    private lateinit var playerView: PlayerView
    /**
     * Null until setupPlayer runs; each call to setupPlayer releases the old instance and builds a
     * new one, and onDestroy releases it and sets it back to null.
     */
    private var player: ExoPlayer? = null

    // --- PANEL ---
    private lateinit var drawerAdapter: ChannelDrawerAdapter
    private lateinit var drawerContainer: LinearLayout
    private lateinit var channelList: RecyclerView
    private lateinit var companyNameText: TextView

    private lateinit var searchButton: TextView
    private lateinit var searchInput: EditText
    private var searchVisible = false

    private var pendingPlaybackTimeout: Runnable? = null
    /**
     * Index into the full channels list, not into the adapter's list, which may be filtered; it is
     * also the value saved to preferences.
     */
    private var selectedIndex: Int = 0
    private var channels: List<Channel> = emptyList() //lista completa
    /**
     * Shows newList in the drawer and highlights the selected channel by matching its id, since
     * its position in a filtered list differs from selectedIndex.
     */
    private fun updateChannelList(newList: List<Channel>) {
        // mantener índice seleccionado visible aunque filtres
        drawerAdapter.channels = newList
        // Example: channels [A, B, C] with selectedIndex 2 and a filter that leaves [A] gives
        // indexOfFirst -1, so no row is highlighted.
        drawerAdapter.selectedPosition = newList.indexOfFirst { it.id == channels.getOrNull(selectedIndex)?.id }
        drawerAdapter.notifyDataSetChanged()

        // Posted so the scroll runs after the RecyclerView has processed the new data.
        channelList.post {
            channelList.scrollToPosition(0)
        }
    }



    private val handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds the drawer stays on screen after the last interaction before hideDrawerRunnable
     * slides it out.
     */
    private val drawerHideDelay: Long = 6000

    private lateinit var playerLoading: ProgressBar
    private lateinit var reconnectText: TextView
    private val prefsName = "iptv_prefs"
    private val lastChannelKey = "last_channel_index"



    /**
     * Set from the response's ultra_stable field before setupPlayer, which reads it to choose
     * larger buffer sizes.
     */
    private var ultraStable = false
    private var singleChannel = false
    /**
     * URL of the stream last handed to the player; playChannel compares against it and
     * onPlayerError ignores errors while it is still null.
     */
    private var currentUrl: String? = null // ⬅️ evita reiniciar igual


    override fun onDestroy() {
        super.onDestroy()
        // This also stops the self-reposting reconnect loop and any pending retry of the channel
        // request, both of which would otherwise keep re-posting themselves on this handler.
        handler.removeCallbacksAndMessages(null) // Limpia todos los runnables
        player?.release()
        player = null
    }


    /**
     * Checks run in order: single-channel mode exits at once, then an open search box closes, then
     * a shown drawer hides, and only otherwise does the app exit.
     */
    override fun onBackPressed() {

        // Canal único → salida directa
        if (singleChannel) {
            finishAffinity()
            // finishAffinity closes the activity stack and exitProcess then ends the whole
            // process, so nothing after this line runs.
            exitProcess(0)
        }

        // Si el buscador está abierto → ciérralo
        if (searchVisible) {
            searchVisible = false
            searchInput.text.clear()
            searchInput.visibility = View.GONE
            searchButton.visibility = View.VISIBLE
            channelList.requestFocus()
            return
        }

        // Si el panel está visible → ciérralo
        if (drawerContainer.translationX == 0f) {
            hideDrawer()
            return
        }

        //  Si estamos en reproductor fullscreen → salir de la app
        finishAffinity()
        exitProcess(0)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        val isCertifiedTV = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (isCertifiedTV) {
            Log.d("DEVICE_TYPE", "Android TV certificado")
        } else {
            Log.d("DEVICE_TYPE", "TV Box genérico")
        }

        playerView = findViewById(R.id.player_view)
        playerLoading = findViewById(R.id.playerLoading)
        reconnectText = findViewById(R.id.reconnectText)
        // Texto inicial por defecto
        reconnectText.text = "Cargando canal..."
        reconnectText.visibility = View.GONE

        drawerContainer = findViewById(R.id.drawerContainer)
        //  Panel oculto y NO bloquea a los player
        drawerContainer.translationX = -1000f
        drawerContainer.visibility = View.GONE
        channelList = findViewById(R.id.recyclerChannels)
        companyNameText = findViewById(R.id.companyName)
        searchButton = findViewById(R.id.searchButton)
        searchInput = findViewById(R.id.searchInput)

        searchButton.setOnClickListener {
            searchVisible = true
            scheduleDrawerHide() // cancela el temporizador que programó este mismo toque
            searchButton.visibility = View.GONE
            searchInput.visibility = View.VISIBLE
            searchInput.requestFocus()
        }




        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Matches names case-insensitively against the whole list on every keystroke; for
            // example "news" keeps "CNN News" and "NEWS 24", and clearing the box restores every
            // channel.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val filtro = s.toString()

                val filtrados = if (filtro.isEmpty()) {
                    channels
                } else {
                    channels.filter {
                        it.name.contains(filtro, ignoreCase = true)
                    }
                }

                updateChannelList(filtrados)
            }


        })

        channelList.post {
            channelList.scrollToPosition(0)
        }

        channelList.layoutManager = LinearLayoutManager(this)
        // Receives the tapped channel; the position argument is ignored because it refers to the
        // possibly filtered adapter list.
        drawerAdapter = ChannelDrawerAdapter { channel, _ ->

                singleChannel = channels.size <= 1

                // With one channel or none, a tap only resets the adapter to the full list and
                // returns without playing, saving or hiding anything.
                if (singleChannel) {
                    // dependencia real → NO se ordena, NO se filtra, NO panel
                    drawerContainer.visibility = View.GONE
                    searchButton.visibility = View.GONE
                    searchInput.visibility = View.GONE
                    drawerAdapter.channels = channels
                    drawerAdapter.selectedPosition = selectedIndex
                    drawerAdapter.notifyDataSetChanged()
                    return@ChannelDrawerAdapter
                }

            // Example: the filter shows only C at row 0, but C is at index 2 in channels, so
            // selectedIndex becomes 2 and 2 is what gets saved.
            val indexReal = channels.indexOfFirst { it.id == channel.id }
            if (indexReal == -1) return@ChannelDrawerAdapter

            selectedIndex = indexReal


            // Filtrar también al hacer click
            val filtroActual = searchInput.text.toString()
            val listaFiltrada = if (filtroActual.isEmpty()) {
                channels
            } else {
                channels.filter {
                    it.name.contains(filtroActual, ignoreCase = true)
                }
            }

            updateChannelList(listaFiltrada)
            // Plays from the full list, so the stream matches the tapped channel even when the
            // visible list is filtered.
            playChannel(channels[selectedIndex])
            getSharedPreferences(prefsName, MODE_PRIVATE)
                .edit()
                .putInt(lastChannelKey, selectedIndex)
                .apply()


            hideDrawer()
        }

        channelList.adapter = drawerAdapter





        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val api = retrofit.create(ApiService::class.java)

        // enqueue runs the request off the main thread and Retrofit on Android delivers the
        // callbacks on the main thread, so they can touch views directly.
        api.getChannels(API_TOKEN, deviceId = 1)
            .enqueue(object : Callback<ApiResponse> {

                override fun onResponse(
                    call: Call<ApiResponse>,
                    response: Response<ApiResponse>
                ) {
                    // A failed HTTP status or an empty body leaves the screen without channels and
                    // with no retry. Only onFailure (no answer at all) asks again.
                    reconnectText.visibility = View.GONE
                    if (!response.isSuccessful) return

                    val apiResponse = response.body() ?: return

                    // A status other than the four listed here leaves the screen unchanged.
                    when (apiResponse.status) {

                        //  ÚNICO caso que reproduce live
                        "ok" -> {
                            companyNameText.text = apiResponse.company ?: ""
                            ultraStable =
                                apiResponse.ultra_stable == true
                            // Replaces any player that onResume created before the response
                            // arrived, now using the buffer sizes chosen by ultraStable.
                            setupPlayer()

                            //  limpia estado previo SIEMPRE
                            reconnecting = false
                            hasStarted = false

                            channels = apiResponse.channels ?: emptyList()
                            //  DETECCIÓN DE ÚNICO CANAL (DEPENDENCIA REAL)
                            singleChannel = channels.size <= 1

                            if (singleChannel) {
                                //  Ocultar panel y bloquear navegación
                                drawerContainer.visibility = View.GONE
                                searchButton.visibility = View.GONE
                                searchInput.visibility = View.GONE
                            } else {
                                // Mostrar búsqueda SOLO si hay más de un canal
                                searchButton.visibility = View.VISIBLE
                            }
                            updateChannelList(channels)

                            if (channels.isNotEmpty()) {

                                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                                // The saved index refers to the previous list; for example a saved
                                // 7 with 5 channels now falls back to channel 0.
                                var lastIndex = prefs.getInt(lastChannelKey, 0)

                                // seguridad por si el canal ya no existe
                                if (lastIndex >= channels.size) {
                                    lastIndex = 0
                                }

                                selectedIndex = lastIndex

                                playChannel(channels[selectedIndex])
                            }

                            // The drawer becomes visible and its hide timer starts so it slides
                            // away after drawerHideDelay.
                            if (!singleChannel) {
                                drawerContainer.visibility = View.VISIBLE
                                scheduleDrawerHide()
                            }

                        }


                        // Estados NO reproducen
                        "disabled", "expired", "update_required" -> {
                            // The status string goes to StatusActivity as the "status" extra, and
                            // finish removes this activity so back does not return to it.
                            val intent = Intent(this@MainActivity, StatusActivity::class.java)
                            intent.putExtra("status", apiResponse.status)
                            startActivity(intent)
                            finish()
                        }
                    }
                }


                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    t.printStackTrace()
                    if (isDestroyed) return
                    // Sin respuesta (red caída, panel inalcanzable): avisa y vuelve a pedir en 4000 ms.
                    reconnectText.text = "Sin conexión, reintentando..."
                    reconnectText.visibility = View.VISIBLE
                    // A Retrofit Call can be executed only once, so each retry enqueues a clone
                    // and passes this same callback, repeating until some answer arrives.
                    handler.postDelayed({ call.clone().enqueue(this) }, 4000)
                }
            })
    }



    /**
     * Builds a fresh ExoPlayer with buffer limits chosen by ultraStable, attaches the state and
     * error listener, and binds it to the view with on-screen controls turned off.
     */
    private fun setupPlayer() {
        // libera el reproductor anterior si existía
        player?.release()

        // In ultra-stable mode playback waits for 7 s of buffered media instead of 5 s and keeps
        // up to 90 s instead of 50 s, trading a slower start for fewer stalls.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (ultraStable) 30_000 else 15_000,  // min
                if (ultraStable) 90_000 else 50_000,  // max
                if (ultraStable) 7_000 else 5_000,    // cuánto necesita para empezar
                if (ultraStable) 15_000 else 10_000   // cuánto para recuperarse tras rebuffer
            )
            .build()


        player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .build()

        player?.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {

                    Player.STATE_BUFFERING -> {
                        playerLoading.visibility = View.VISIBLE

                        // "Reconectando" is shown only when an error loop is running on a channel
                        // that had already played; a first load or a channel switch shows
                        // "Cargando".
                        if (reconnecting && hasStarted) {
                            reconnectText.text = "Reconectando canal..."
                            reconnectText.visibility = View.VISIBLE
                        } else {
                            reconnectText.text = "Cargando canal..."
                            reconnectText.visibility = View.VISIBLE
                        }

                    }

                    Player.STATE_READY -> {
                        // Cancels the 700 ms timer posted by playChannel once the stream is ready.
                        pendingPlaybackTimeout?.let { handler.removeCallbacks(it) }

                        playerLoading.visibility = View.GONE
                        reconnectText.visibility = View.GONE
                        reconnecting = false
                        // Setting hasStarted lets later buffering caused by errors be labelled as
                        // a reconnect; clearing reconnecting here does not stop an already posted
                        // loop, which ends on its own next check.
                        hasStarted = true

                        // fade-in cuando el canal ya entró
                        playerView.animate()
                            .alpha(1f)
                            .setDuration(250)
                            .start()
                    }

                    // A live stream that reaches its end keeps the spinner and message up until
                    // the error loop or a new channel restarts playback.
                    Player.STATE_ENDED -> {
                        playerLoading.visibility = View.VISIBLE
                        reconnectText.visibility = View.VISIBLE
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (currentUrl == null) return

                playerLoading.visibility = View.VISIBLE

                // The flag keeps a single reconnect loop running however many errors arrive.
                if (reconnecting) return
                reconnecting = true

                // Every 4000 ms the loop stops if the player is gone or ready, re-prepares it if
                // it is idle or ended, asks it to play, and posts itself again.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        val p = player ?: run {
                            reconnecting = false
                            return
                        }

                        if (p.playbackState == Player.STATE_READY) {
                            reconnecting = false
                            playerLoading.visibility = View.GONE
                            return
                        }

                        if (p.playbackState == Player.STATE_ENDED ||
                            p.playbackState == Player.STATE_IDLE
                        ) {
                            p.prepare()
                        }

                        p.playWhenReady = true
                        handler.postDelayed(this, 4000)
                    }
                }, 4000)
            }



        })


        playerView.player = player
        playerView.useController = false
    }


    /**
     * Loads channel's stream into the current player, or only resumes if that URL is already
     * loaded; the player comes from setupPlayer, which runs before the first call.
     */
    private fun playChannel(channel: Channel) {

        // evitar reinicio si es el mismo stream
        if (currentUrl == channel.stream_url) {
            player?.playWhenReady = true
            return
        }
        currentUrl = channel.stream_url
        val mediaItem = MediaItem.fromUri(Uri.parse(channel.stream_url))
        player?.let { p ->
            // fade-out visual antes de cambiar
            playerView.animate()
                .alpha(0.85f)
                .setDuration(150)
                .start()

            // The true argument resets the position, so the new stream starts at its default
            // position instead of the old channel's offset.
            p.setMediaItem(mediaItem, true) // reset limpio
            p.prepare()
            p.playWhenReady = true
            // cancelar timer anterior si existía
            pendingPlaybackTimeout?.let { handler.removeCallbacks(it) }

            pendingPlaybackTimeout = Runnable {
                if (p.playbackState == Player.STATE_READY) {
                    // canal operativo → no se toca más
                }

            }


            // esperar 700ms
            handler.postDelayed(pendingPlaybackTimeout!!, 700)
        }


    }



    override fun onResume() {
        super.onResume()

        // si el player no existe → lo creo
        if (player == null) {
            // onResume runs before the channel response arrives, so the first player is created
            // here and later replaced by setupPlayer in onResponse.
            setupPlayer()
        }

        player?.let { p ->

            // reproductor inactivo → preparar de nuevo
            if (p.playbackState == Player.STATE_IDLE) {
                playerLoading.visibility = View.VISIBLE
                p.prepare()
                p.playWhenReady = true
            } else {
                p.playWhenReady = true
            }
        }

        // panel solo si hay más de un canal
        if (!singleChannel) {
            // singleChannel is still false before the first response, so the drawer slides in on
            // the first resume as well.
            drawerContainer.animate()
                .translationX(0f)
                .setDuration(250)
                .start()

            scheduleDrawerHide()
        }

    }



    override fun onPause() {
        super.onPause()
        // The player is paused but kept, so onResume can continue without rebuilding it.
        player?.playWhenReady = false
    }

    /**
     * Slides the drawer left by its measured width; the view stays VISIBLE, so onUserInteraction
     * can slide it back.
     */
    private fun hideDrawer() {
        drawerContainer
            .animate()
            .translationX(-drawerContainer.width.toFloat())
            .setDuration(250)
            .start()
    }
    private val hideDrawerRunnable = Runnable { hideDrawer() }
    /**
     * Restarts the hide countdown, so repeated interactions keep the drawer open until
     * drawerHideDelay passes without one.
     */
    private fun scheduleDrawerHide() {

        // Only the previous hide timer is cleared; a running reconnect loop keeps going.
        handler.removeCallbacks(hideDrawerRunnable)

        // si el buscador está abierto, no ocultar panel
        if (searchVisible) return

        handler.postDelayed(hideDrawerRunnable, drawerHideDelay)
    }



    /**
     * Cleared on every successful channel response and set once the player reaches STATE_READY.
     */
    private var hasStarted = false // indica si el canal ya funcionó al menos una vez
    /**
     * True while the error loop from onPlayerError is active; it is cleared by the loop itself, by
     * STATE_READY or by a new channel response.
     */
    private var reconnecting: Boolean = false
    /**
     * Runs for every touch or key event before the event is dispatched, so any input slides the
     * drawer in and restarts its hide timer unless single-channel mode is on.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()

        if (singleChannel) return // canal único → NO panel

        drawerContainer.animate()
            .translationX(0f)
            .setDuration(250)
            .start()

        scheduleDrawerHide()
    }


}
