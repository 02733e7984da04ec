/*
 * The app's start screen on phones and TVs. Its state says which screen is open; setContent shows
 * the top one over the home (the catalog). Back closes the top screen; on the home a TV asks
 * before leaving and a phone leaves. The intent may carry a shared voice-over link or a film link.
 * A fresh start also runs one automatic pass of the offline sync of the user's films («Скачивать
 * моё само»; the pass itself checks that setting and Wi-Fi).
 */
package pro.lorsavel.app.phone

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pro.lorsavel.app.CatalogViewModel
import pro.lorsavel.app.blog.BlogArticleScreen
import pro.lorsavel.app.blog.BlogListScreen
import pro.lorsavel.app.data.Film
import pro.lorsavel.app.favorites.FavoritesScreen
import pro.lorsavel.app.data.Frame
import pro.lorsavel.app.data.Offline
import pro.lorsavel.app.cabinet.AboutScreen
import pro.lorsavel.app.cabinet.CabinetScreen
import pro.lorsavel.app.cabinet.PlusScreen
import pro.lorsavel.app.colorings.FilmColoringsSection
import pro.lorsavel.app.discussion.DiscussionPolicy
import pro.lorsavel.app.discussion.DiscussionScreen
import pro.lorsavel.app.discussion.TvDiscussionScreen
import pro.lorsavel.app.filmcard.FilmCardScreen
import pro.lorsavel.app.filmcard.PreviewSize
import pro.lorsavel.app.promos.GlobeScreen
import pro.lorsavel.app.promos.PromoTarget
import pro.lorsavel.app.promos.PromoWebSession
import pro.lorsavel.app.promos.VoiceGuideScreen
import pro.lorsavel.app.reader.ReaderScreen
import pro.lorsavel.app.promos.TELEGRAM_CHANNEL
import pro.lorsavel.app.remote.RemoteScreen
import pro.lorsavel.app.tales.TalesScreen
import pro.lorsavel.app.ui.ExitDialog
import pro.lorsavel.app.ui.RemoteClick
import pro.lorsavel.app.ui.RemoteMedia
import pro.lorsavel.app.ui.bg
import pro.lorsavel.app.video.VideoScreen
import pro.lorsavel.app.voice.VoiceScreen

/**
 * All screen state sits in Compose mutable state fields on the activity. The composables here and
 * the extension functions startRemoteReceiver and pushRemoteState read and write these fields
 * directly. Any write recomposes the content set in onCreate.
 */
class MainActivity : ComponentActivity() {
    /** Открытый читатель: диафильм, кадр, насыщенность, шрифт и т. д. */
    data class ReaderState(
        val film: Film,
        val index: Int = 0,
        val total: Int = 0,
        val frames: List<Frame> = emptyList(),
        val sat: Int = 100,
        val fontFamily: Int = 0,
        val preview: Boolean = false,
        val source: String = "",
        val cta: String = "",
        val discussionOffered: Boolean = false,
    )

    /**
     * Computed once, on first access. If the service is missing or is not a UiModeManager, the
     * comparison is null against the TV mode, so the device counts as a phone.
     */
    val isTv: Boolean by lazy {
        (getSystemService(UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Non-null means the reader is open. Every change replaces the whole value through copy, so
     * Compose sees a new value and recomposes.
     */
    var reader by mutableStateOf<ReaderState?>(null)
    /**
     * The second value is a mode string. The film card's record action sets "record", favourites
     * set "share:<token>", and onListenVoice passes its own mode. The remote's voice search is
     * skipped while the mode is "record".
     */
    var voiceScreen by mutableStateOf<Pair<Film, String>?>(null)
    /**
     * Written by PhoneHome after each composition. It is the only route the remote's text queries
     * have into the catalog search.
     */
    var catalogVmRef by mutableStateOf<CatalogViewModel?>(null)
    /**
     * Set when the video player reports a Plus-only cartoon. SubscriptionNotice is then drawn
     * above whatever screen is open.
     */
    var cartoonLocked by mutableStateOf(false)
    /** (url, title) of the video being played. */
    var videoPlay by mutableStateOf<Pair<String, String>?>(null)
    var filmCard by mutableStateOf<Film?>(null)
    /** Film whose colorings are open (from the card's «Раскраски» tile). */
    var colorings by mutableStateOf<Film?>(null)
    var blogSlug by mutableStateOf<String?>(null)
    var showBlog by mutableStateOf(false)
    var showFavorites by mutableStateOf(false)
    /** Favourites opened from the cabinet's «Куплено»: scroll to that section. */
    var favoritesToPurchased by mutableStateOf(false)
    var showCabinet by mutableStateOf(false)
    var showPlus by mutableStateOf(false)
    var showAbout by mutableStateOf(false)
    var showTales by mutableStateOf(false)
    /** Film whose discussion questions are open (set through setDiscussionFilm). */
    var discussion by mutableStateOf<Film?>(null)
    /** Globe or voice guide opened from a promo. */
    var promoScreen by mutableStateOf<PromoTarget?>(null)
    /** The globe's page stays loaded between openings. */
    private val globeSession by lazy { PromoWebSession(this, "globe") }
    /** The phone as the TV's remote (remote.RemoteScreen). */
    var showRemote by mutableStateOf(false)
    /** TV exit question: null when closed, else the focused button. */
    var exitAsk by mutableStateOf<Int?>(null)

    /**
     * PreviewSize.tv is set before setContent, so the first composition already sees the device
     * type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreviewSize.tv = isTv
        // The remote receiver and the state push start only on a TV. Both run in lifecycleScope
        // and stop with the activity.
        if (isTv) {
            startRemoteReceiver()
            pushRemoteState()
        }
        setContent {
            // Children of the Box draw in order: the home first, then at most one screen, then the
            // notice, and the exit dialog last on top.
            Box(Modifier.fillMaxSize().background(bg)) {
                // The home stays composed under any open screen, so its scroll position and view
                // model survive while screens come and go.
                if (isTv) TvHome(this@MainActivity) else PhoneHome(this@MainActivity)
                // One open screen over the home, top screen first: each screen's issue adds its
                // branch here (and its line in onBack).
                when {
                    discussion != null -> discussion?.let { f ->
                        if (isTv) TvDiscussionScreen(f, onClose = { discussion = null }, onOpenPlus = { showPlus = true })
                        else DiscussionScreen(f, onClose = { discussion = null }, onOpenPlus = { showPlus = true })
                    }
                    // onFrames applies only while the open reader still shows the same film id;
                    // otherwise it keeps the current reader. total becomes frames.size, so a list
                    // of 24 frames gives total 24. onIndexChange stores the index and then checks
                    // for the end-of-film offer. onHome also clears filmCard to return to the
                    // catalog.
                    reader != null -> reader?.let { r ->
                        ReaderScreen(
                            r,
                            onFrames = { fr -> reader = reader?.takeIf { it.film.id == r.film.id }?.copy(frames = fr, total = fr.size) ?: reader },
                            onIndexChange = { i -> reader = reader?.copy(index = i); offerReaderDiscussion() },
                            onFinished = ::offerReaderDiscussion,
                            onSat = { v -> reader = reader?.copy(sat = v) },
                            onFontFamily = { v -> reader = reader?.copy(fontFamily = v) },
                            onClose = { reader = null },
                            onHome = { reader = null; filmCard = null },
                        )
                    }
                    // onPlayOther swaps in another film's url and title without closing the
                    // player. onPlusLocked closes the player and raises the subscription notice.
                    videoPlay != null -> videoPlay?.let { (url, title) ->
                        VideoScreen(url, title, onClose = { videoPlay = null },
                            onPlayOther = { f -> videoPlay = f.videoUrl to f.title },
                            onPlusLocked = { videoPlay = null; cartoonLocked = true })
                    }
                    showAbout -> AboutScreen(onClose = { showAbout = false })
                    // onOpenCabinet clears showPlus first, because Plus sits above the cabinet in
                    // this when and would otherwise keep covering it. About sits above Plus, so
                    // closing About returns to Plus.
                    showPlus -> PlusScreen(
                        onClose = { showPlus = false },
                        onOpenCabinet = { showPlus = false; showCabinet = true },
                        onOpenAbout = { showAbout = true },
                    )
                    // When the voice screen finishes, offerVoiceDiscussion runs in lifecycleScope
                    // with the same film and mode pair.
                    voiceScreen != null -> voiceScreen?.let { vs ->
                        VoiceScreen(vs.first, vs.second, onClose = { voiceScreen = null }, onOpenPlus = { showPlus = true },
                            onFinished = { lifecycleScope.launch { offerVoiceDiscussion(vs) } })
                    }
                    colorings != null -> colorings?.let { f ->
                        FilmColoringsSection(f, isTv, onClose = { colorings = null }, onOpenPlus = { showPlus = true })
                    }
                    // onWatch sets total to the supplied frame count when it is above 0, and
                    // otherwise to the film's framesCount. With no frames, total is f.framesCount
                    // and preview is false. With 5 frames, total is 5 and preview is true.
                    // Recording goes through withFilmAccess first; listening sets voiceScreen
                    // directly.
                    filmCard != null -> filmCard?.let { f ->
                        FilmCardScreen(
                            f, isTv, onClose = { filmCard = null },
                            onWatch = { startAt, frames, source, cta ->
                                reader = ReaderState(f, startAt, frames.size.takeIf { it > 0 } ?: f.framesCount, frames, preview = frames.isNotEmpty(), source = source, cta = cta)
                            },
                            onPlayVideo = { url, title -> videoPlay = url to title },
                            onOpenPlus = { showPlus = true },
                            onRecordVoice = { withFilmAccess(f) { voiceScreen = it to "record" } },
                            onOpenDiscussion = { setDiscussionFilm(f) },
                            onOpenColorings = { colorings = f },
                            onOpenFilm = ::openFilm,
                            onListenVoice = { mode -> voiceScreen = f to mode },
                        )
                    }
                    // The same globeSession object is passed on every opening.
                    promoScreen == PromoTarget.Globe ->
                        GlobeScreen(globeSession, onClose = { promoScreen = null }, onTarget = GlobeOpenPromoAction(this@MainActivity))
                    // onCabinet clears promoScreen first, because the promo branch sits above the
                    // cabinet in this when.
                    promoScreen == PromoTarget.VoiceGuide -> VoiceGuideScreen(
                        onClose = { promoScreen = null },
                        onCatalog = ::closeScreensOverCatalog,
                        onCabinet = { promoScreen = null; showCabinet = true },
                    )
                    // Film links inside an article go through FilmByHashOpener, the same path as a
                    // /d/ deep link.
                    blogSlug != null -> BlogArticleScreen(blogSlug!!, onClose = { blogSlug = null }, onOpenFilm = { hash ->
                        lifecycleScope.launch { FilmByHashOpener(this@MainActivity, hash).open() }
                    })
                    // Picking an article sets blogSlug, which sits above the list in this when.
                    // Closing the article therefore returns to the list.
                    showBlog -> BlogListScreen(onOpen = { blogSlug = it.slug }, onClose = { showBlog = false })
                    // A shared voice-over opens the voice screen in "share:<token>" mode.
                    showFavorites -> FavoritesScreen(onOpenFilm = ::openFilm, onClose = { showFavorites = false },
                        scrollToPurchased = favoritesToPurchased,
                        onOpenSharedVoice = { film, token -> voiceScreen = film to "share:$token" })
                    // onOpenPurchased clears the cabinet before raising favourites, so favourites
                    // are what shows.
                    showCabinet -> CabinetScreen(
                        onClose = { showCabinet = false },
                        onOpenFilm = ::openFilm,
                        onOpenPurchased = { showCabinet = false; showFavorites = true },
                        onOpenAbout = { showAbout = true },
                    )
                    // onLogin leaves the tales open. The cabinet sits above them in this when, so
                    // it covers the tales, and back returns to them.
                    showTales -> TalesScreen(onClose = { showTales = false }, onOpenPlus = { showPlus = true },
                        onLogin = { showCabinet = true }, onPlayVideo = { url, title -> videoPlay = url to title }, onOpenFilm = ::openFilm)
                    showRemote -> RemoteScreen(onClose = { showRemote = false })
                }
                if (cartoonLocked) SubscriptionNotice(this@MainActivity)
                // 0 is «Да» and 1 is «Нет», matching dispatchKeyEvent, where 0 finishes the
                // activity.
                exitAsk?.let { sel ->
                    ExitDialog(selected = sel, onYes = { finish() }, onNo = { exitAsk = null })
                }
            }
            // The handler is enabled unconditionally, so every system back goes to onBack, which
            // itself finishes the activity on a phone home.
            BackHandler { onBack() }
        }
        // savedInstanceState is null only on a fresh start. A recreated activity therefore neither
        // handles its launch intent again nor runs another sync pass.
        if (savedInstanceState == null) {
            handleIntent(intent)
            Offline.syncMine(false)
        }
    }

    /**
     * A link delivered to the running activity takes the same path as one at launch, but without a
     * sync pass.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** The exit question on a TV: left/right move between «Да» and «Нет», OK chooses. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // With no exit question open, keys follow normal dispatch.
        val sel = exitAsk ?: return super.dispatchKeyEvent(event)
        // Only key-down events act. Key-up events are consumed so they do not reach the focused
        // element behind the dialog.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        when (event.keyCode) {
            // Both directions toggle, so 1 becomes 0 and 0 becomes 1.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> exitAsk = 1 - sel
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> if (sel == 0) finish() else exitAsk = null
            // Back falls through to normal dispatch, which reaches the BackHandler; onBack then
            // clears exitAsk.
            KeyEvent.KEYCODE_BACK -> return super.dispatchKeyEvent(event)
        }
        // Every other key is consumed, so focus behind the dialog does not move.
        return true
    }

    /** Back: closes the top screen; on the home a TV asks, a phone leaves. */
    fun onBack() {
        // The first match wins: the dialog, then the notice, then the screens from the top down.
        when {
            exitAsk != null -> exitAsk = null
            cartoonLocked -> cartoonLocked = false
            showAbout -> showAbout = false
            showPlus -> showPlus = false
            showRemote -> showRemote = false
            discussion != null -> discussion = null
            videoPlay != null -> videoPlay = null
            reader != null -> reader = null
            voiceScreen != null -> voiceScreen = null
            colorings != null -> colorings = null
            filmCard != null -> filmCard = null
            promoScreen != null -> promoScreen = null
            blogSlug != null -> blogSlug = null
            showBlog -> showBlog = false
            showFavorites -> showFavorites = false
            showCabinet -> showCabinet = false
            showTales -> showTales = false
            // The TV exit question opens with focus on «Нет», so a stray OK does not leave the
            // app.
            isTv -> exitAsk = 1
            else -> finish()
        }
    }

    /**
     * Deep links: /v/<token> a shared voice-over, /d/<hash> or /d/<slug>-<hash> a film.
     */
    private fun handleIntent(intent: Intent?) {
        // An intent with no data URI does nothing.
        val seg = intent?.data?.pathSegments ?: return
        // Links such as /v or /d/ with a blank second segment are ignored. Segments after the
        // second are not read.
        if (seg.size < 2 || seg[1].isBlank()) return
        // Any other first segment is ignored.
        when (seg[0]) {
            "v" -> lifecycleScope.launch { SharedVoiceOpener(seg[1], this@MainActivity).open() }
            "d" -> {
                // For /d/some-title-0a1b2c3d4e, the text after the last '-' is lowercased and
                // matches ten hex digits, so 0a1b2c3d4e is used. With no '-', the whole segment is
                // checked. If the check fails, the segment is used as given, not lowercased.
                val hash = seg[1].substringAfterLast('-').lowercase()
                    .takeIf { Regex("[0-9a-f]{10}").matches(it) } ?: seg[1]
                lifecycleScope.launch { FilmByHashOpener(this@MainActivity, hash).open() }
            }
        }
    }

    /**
     * The card opens only when FilmAccessChecker calls the action, which sets filmCard to the Film
     * it is handed.
     */
    fun openFilm(film: Film) {
        withFilmAccess(film) { filmCard = it }
    }

    /**
     * Telegram and Web targets open through ACTION_VIEW inside runCatching, so a missing handler
     * throws nothing here. Targets not listed go to promoScreen.
     */
    fun openPromo(target: PromoTarget) {
        when (target) {
            is PromoTarget.Film -> lifecycleScope.launch { PromoFilmOpener(target, this@MainActivity).open() }
            PromoTarget.Telegram -> runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_CHANNEL)))
            }
            is PromoTarget.Web -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url))) }
            else -> promoScreen = target
        }
    }

    /**
     * The check runs in a coroutine. State set by the action has not changed yet when this
     * returns.
     */
    fun withFilmAccess(film: Film, action: (Film) -> Unit) {
        lifecycleScope.launch { FilmAccessChecker(film, this@MainActivity, action).check() }
    }

    fun setDiscussionFilm(film: Film) {
        discussion = film
    }

    /** The reader reached a slide: at the end (not a preview, not yet offered) offers the questions. */
    fun offerReaderDiscussion() {
        // With no reader open, nothing is offered.
        val open = reader ?: return
        if (!DiscussionPolicy.offerAtEnd(isTv, open.preview, open.total, open.index, open.discussionOffered)) return
        // The flag is set before the fetch starts, so further index changes at the end do not
        // launch a second fetch.
        reader = open.copy(discussionOffered = true)
        lifecycleScope.launch { fetchReaderDiscussion(open) }
    }

    /** A key from the phone remote: the video player, the focused element or the focus system. */
    fun injectRemoteKey(code: String) {
        // At the end of a video with no focused click handler, any code runs endFocus and the key
        // is dropped.
        if (RemoteMedia.videoEndActive && RemoteClick.current == null) RemoteMedia.endFocus?.let { it(); return }
        // While the player's key handler is set, ok, left and right go to it; other codes continue
        // below.
        RemoteMedia.videoKey?.takeIf { !RemoteMedia.videoEndActive }?.let { vk ->
            if (code == "ok" || code == "left" || code == "right") { vk(code); return }
        }
        // Plain direction codes map to D-pad keys. ok and menu prefer the registered handlers, and
        // unknown codes are ignored.
        val key = when (code) {
            "ok" -> RemoteClick.current?.let { it(); return } ?: KeyEvent.KEYCODE_DPAD_CENTER
            "up" -> KeyEvent.KEYCODE_DPAD_UP
            "down" -> KeyEvent.KEYCODE_DPAD_DOWN
            "left" -> KeyEvent.KEYCODE_DPAD_LEFT
            "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "menu" -> RemoteMedia.menuToggle?.let { it(); return } ?: KeyEvent.KEYCODE_MENU
            "back" -> { onBack(); return }
            else -> return
        }
        // A down-up pair goes through this activity's dispatchKeyEvent, so an open exit question
        // handles these keys too.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    /** Closes every screen over the catalog (the remote's voice search shows results there). */
    fun closeScreensOverCatalog() {
        reader = null
        voiceScreen = null
        videoPlay = null
        filmCard = null
        colorings = null
        blogSlug = null
        showBlog = false
        showFavorites = false
        favoritesToPurchased = false
        showCabinet = false
        showPlus = false
        showAbout = false
        showTales = false
        discussion = null
        promoScreen = null
        cartoonLocked = false
    }
}
