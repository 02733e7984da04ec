/*
 * Declares the Retrofit endpoints the app uses to reach its backend: sign-in, TV pairing, family
 * sharing, devices, the film and tale catalogue, music uploads, payments, voiceover recording and
 * sharing, the TV remote channel, error reports and the blog. Every call is a suspend function, so
 * it must run inside a coroutine. Paths are relative to the base URL of the Retrofit instance,
 * except in coloringMedia, which takes a full URL. Methods returning a plain model throw on a
 * non-2xx status, while those returning Response leave status checks to the caller. The interface
 * keeps no state, so every id, code or token is passed in on each call.
 */
package pro.lorsavel.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import pro.lorsavel.app.colorings.ColoringLibrary
import pro.lorsavel.app.colorings.ColoringRequestResult
import pro.lorsavel.app.tales.TaleMeta
import pro.lorsavel.app.tales.TalePurchase
import pro.lorsavel.app.tales.TaleSection
import pro.lorsavel.app.tales.TaleSummary
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Retrofit builds the implementation at runtime from these annotations. A Kotlin default on a
 * parameter is filled in at the call site, so a caller that omits limit in films still sends
 * limit=60. A null query argument is left out of the URL entirely.
 */
interface LorsavelApi {

    // ── auth ────────────────────────────────────────────────────────────────────
    @POST("api/auth/guest")
    suspend fun authGuest(): GuestAuthResponse

    /**
     * The reply is decoded as a bare map of string keys to booleans, so callers look flags up by
     * key instead of reading typed fields.
     */
    @POST("api/auth/email/request")
    suspend fun authEmailRequest(@Body body: EmailRequestBody): Map<String, Boolean>

    @POST("api/auth/email/verify")
    suspend fun authEmailVerify(@Body body: EmailVerifyBody): AuthResponse

    @GET("api/me")
    suspend fun me(): MeEnvelope

    // ── TV pairing ─────────────────────────────────────────────────────────────
    @POST("api/auth/tv/start")
    suspend fun tvStart(@Query("device_id") deviceId: String? = null): TvStartResponse

    /**
     * Only the code is sent here. In tvStart the device_id is optional, and when it is null no
     * device_id parameter appears in the request.
     */
    @GET("api/auth/tv/poll")
    suspend fun tvPoll(@Query("code") code: String): TvPollResponse

    // ── family ─────────────────────────────────────────────────────────────────
    @GET("api/family")
    suspend fun family(): FamilyState

    @POST("api/family/invite")
    suspend fun familyInvite(): FamilyInviteResponse

    @POST("api/family/revoke")
    suspend fun familyRevoke(): Map<String, Boolean>

    /**
     * Unlike familyInvite and familyRevoke, which post with no body, this call needs a
     * FamilyRemoveBody to name its target.
     */
    @POST("api/family/remove")
    suspend fun familyRemove(@Body body: FamilyRemoveBody): Map<String, Boolean>

    @POST("api/family/slot")
    suspend fun familySlotBuy(): FamilySlotResponse

    /**
     * The cancel call needs a FamilySlotCancelBody, while familySlotBuy above posts with no body.
     */
    @POST("api/family/slot/cancel")
    suspend fun familySlotCancel(@Body body: FamilySlotCancelBody): Map<String, Boolean>

    // ── devices ─────────────────────────────────────────────────────────────────
    /** Список устройств аккаунта. */
    @GET("api/me/devices")
    suspend fun meDevices(): DevicesResponse

    /** Забыть одно устройство. */
    @POST("api/me/devices/{deviceId}/forget")
    suspend fun forgetDevice(@Path("deviceId") deviceId: String): Map<String, Boolean>

    // ── catalogue ──────────────────────────────────────────────────────────────
    @GET("api/globe")
    suspend fun filmOrigins(): FilmOriginIndex

    @GET("api/categories")
    suspend fun categories(): Categories

    @GET("api/tales")
    suspend fun tales(): List<TaleSummary>

    @GET("api/tales/{tid}/meta")
    suspend fun taleMeta(@Path("tid") tid: String): TaleMeta

    /**
     * sid is an Int written into the path as its decimal text, so section 3 of tale "x" requests
     * api/tales/x/section/3.
     */
    @GET("api/tales/{tid}/section/{sid}")
    suspend fun taleSection(
        @Path("tid") tid: String,
        @Path("sid") sid: Int,
    ): TaleSection

    @POST("api/tales/{tid}/buy")
    suspend fun taleBuy(@Path("tid") tid: String): TalePurchase

    /**
     * Every filter is nullable and dropped when null, so a bare films() requests only limit=60 and
     * offset=0. To page, advance offset by limit: the third page of 60 uses offset=120. hashes is
     * a single string value, so any list format is built by the caller.
     */
    @GET("api/films")
    suspend fun films(
        @Query("q") q: String? = null,
        @Query("genre") genre: String? = null,
        @Query("collection") collection: String? = null,
        @Query("age") age: String? = null,
        @Query("edition") edition: String? = null,
        @Query("limit") limit: Int = 60,
        @Query("offset") offset: Int = 0,
        @Query("hashes") hashes: String? = null,
        @Query("origin") origin: String? = null,
    ): FilmsResponse

    /**
     * Here hashes is required, unlike in films, so the query is always sent.
     */
    @GET("api/films/revs")
    suspend fun filmsRevs(@Query("hashes") hashes: String): RevsResponse

    /**
     * A caller that omits relatedLimit sends related_limit=24.
     */
    @GET("api/films/{hash}")
    suspend fun filmDetail(
        @Path("hash") hash: String,
        @Query("related_limit") relatedLimit: Int = 24,
    ): FilmDetail

    /**
     * vtoken is optional and omitted when null.
     */
    @GET("api/films/{hash}/frames")
    suspend fun frames(
        @Path("hash") hash: String,
        @Query("vtoken") vtoken: String? = null,
    ): FramesResponse

    @GET("api/films/{hash}/related_video")
    suspend fun relatedVideo(
        @Path("hash") hash: String,
        @Query("limit") limit: Int = 9,
    ): RelatedVideoResponse

    @GET("api/films/{hash}/questions")
    suspend fun discussion(@Path("hash") hash: String): DiscussionResponse

    @GET("api/films/{hash}/colorings")
    suspend fun filmColorings(@Path("hash") hash: String): ColoringLibrary

    /**
     * The X-Coloring-Guest header is non-nullable here, so it is sent on every coloring request.
     */
    @POST("api/films/{hash}/coloring-request")
    suspend fun requestColorings(
        @Path("hash") hash: String,
        @Header("X-Coloring-Guest") guestId: String,
    ): ColoringRequestResult

    @GET("api/music")
    suspend fun musicList(): MusicList

    /** multipart: file=<аудиофайл> + title=название. */
    @Multipart
    @POST("api/music/mine")
    suspend fun musicMineUpload(
        @Part file: MultipartBody.Part,
        @Part("title") title: RequestBody,
    ): MusicMine

    /** Список своих загрузок. */
    @GET("api/music/mine")
    suspend fun musicMine(): MusicMineList

    /**
     * The id is an Int here, while voice version ids below are Long.
     */
    @DELETE("api/music/mine/{id}")
    suspend fun musicMineDelete(@Path("id") id: Int): OkResp

    // ── favorites & purchase ───────────────────────────────────────────────────
    @POST("api/favorites/{hash}")
    suspend fun toggleFavorite(@Path("hash") hash: String): FavToggleResponse

    @POST("api/purchase/{hash}")
    suspend fun purchase(@Path("hash") hash: String): PurchaseResponse

    /**
     * The rating travels as a JSON RateBody, and the film is named only by the path hash.
     */
    @POST("api/films/{hash}/rate")
    suspend fun rateFilm(
        @Path("hash") hash: String,
        @Body body: RateBody,
    ): RateResponse

    // ── money ──────────────────────────────────────────────────────────────────
    @POST("api/topup")
    suspend fun topup(@Body body: TopupBody): PayLinkResponse

    @POST("api/subscribe")
    suspend fun subscribe(@Body body: SubscribeBody): PayLinkResponse

    /**
     * This call takes the same SubscribeBody and returns the same PayLinkResponse as subscribe.
     * Only the path separates the recurring variant.
     */
    @POST("api/subscribe/recurring")
    suspend fun subscribeRecurring(@Body body: SubscribeBody): PayLinkResponse

    @POST("api/subscribe/cancel")
    suspend fun subscribeCancel(): CancelSubResponse

    // ── voice ──────────────────────────────────────────────────────────────────
    @GET("api/voiceover/{hash}")
    suspend fun voiceStatus(@Path("hash") hash: String): VoiceStatus

    /** Слоты озвучивания. */
    @GET("api/voice/slots")
    suspend fun voiceSlots(): VoiceQuota

    @POST("api/voice/slots/buy")
    suspend fun voiceBuy(@Body body: VoiceBuyBody): VoiceBuyResult

    /**
     * This is a PUT with no body: the choice travels as a query parameter next to the hash in the
     * path.
     */
    @PUT("api/voice-pref/{hash}")
    suspend fun voicePref(
        @Path("hash") hash: String,
        @Query("choice") choice: String,
    ): RemoteOk

    @GET("api/voiceover-mine")
    suspend fun voiceMine(): VoiceMine

    /**
     * The call mixes path, query and one multipart file part. Retrofit places each argument by its
     * annotation, so putting strength after file in the list does not change the request. Callers
     * that omit k and strength send k=0 and strength=100.
     */
    @Multipart
    @POST("api/voiceover/{hash}/frame/{n}")
    suspend fun voiceUpload(
        @Path("hash") hash: String,
        @Path("n") n: Int,
        @Query("effect") effect: String,
        @Query("k") k: Int = 0,
        @Query("mode") mode: String,
        @Part file: MultipartBody.Part,
        @Query("strength") strength: Int = 100,
    ): VoiceClipResponse

    /** Смена порядка фрагментов кадра. */
    @POST("api/voiceover/{hash}/frame/{n}/reorder")
    suspend fun voiceReorderFragments(
        @Path("hash") hash: String,
        @Path("n") n: Int,
        @Query("order") order: String,
    ): VoiceClipResponse

    /**
     * This posts to the same path as voiceFinishMusic but with no body. Which of the two is called
     * is the only thing that decides whether a FinishBody reaches the server.
     */
    @POST("api/voiceover/{hash}/finish")
    suspend fun voiceFinish(
        @Path("hash") hash: String,
    ): VoiceStatus

    @POST("api/voiceover/{hash}/finish")
    suspend fun voiceFinishMusic(
        @Path("hash") hash: String,
        @Body body: FinishBody,
    ): VoiceStatus

    /**
     * A keep, an activate or a delete of a version each return a VoiceVersionsResponse.
     */
    @POST("api/voiceover/{hash}/versions")
    suspend fun voiceVersionKeep(
        @Path("hash") hash: String,
        @Body body: VoiceVersionName,
    ): VoiceVersionsResponse

    /** Включить сохранённую версию. */
    @POST("api/voiceover/{hash}/versions/{id}/activate")
    suspend fun voiceVersionUse(
        @Path("hash") hash: String, @Path("id") id: Long,
    ): VoiceVersionsResponse

    /** Удалить сохранённую версию. */
    @DELETE("api/voiceover/{hash}/versions/{id}")
    suspend fun voiceVersionDelete(
        @Path("hash") hash: String, @Path("id") id: Long,
    ): VoiceVersionsResponse

    // ── voiceover video: generation + status ─────────────────────────────
    @GET("api/voiceover/{hash}/video")
    suspend fun voiceVideoStatus(@Path("hash") hash: String): VideoStatus

    @POST("api/voiceover/{hash}/video")
    suspend fun voiceVideoStart(@Path("hash") hash: String): VideoStatus

    // ── сохранённые версии ───────────────────────────────────────────────
    @GET("api/voice-saved")
    suspend fun voiceSaved(): VoiceSavedResponse

    // ── family voiceovers ────────────────────────────────────────────────
    @GET("api/voiceover-family/{hash}")
    suspend fun voiceFamilyList(@Path("hash") hash: String): FamilyVoiceList

    @GET("api/voiceover-family/{hash}/{uid}")
    suspend fun voiceFamilyGet(
        @Path("hash") hash: String,
        @Path("uid") uid: String,
    ): FamilyVoiceData

    // ── свои озвучки ─────────────────────────────────────────────────────
    @GET("api/voice/mine")
    suspend fun voiceMineList(): VoiceMineList

    /**
     * The call returns Response so that a failing status comes back as a value instead of an
     * exception. Callers must check isSuccessful themselves.
     */
    @DELETE("api/voiceover/{hash}")
    suspend fun voiceDeleteAll(
        @Path("hash") hash: String,
    ): Response<Unit>

    // ── fragments ────────────────────────────────────────────────────────
    /** Удаляет один фрагмент кадра. */
    @DELETE("api/voiceover/{hash}/frame/{n}/fragment/{k}")
    suspend fun voiceDeleteFragment(
        @Path("hash") hash: String,
        @Path("n") n: Int,
        @Path("k") k: Int,
    ): VoiceClipResponse

    /** Меняет эффект одного фрагмента. */
    @POST("api/voiceover/{hash}/frame/{n}/fragment/{k}/effect")
    suspend fun voiceFragmentEffect(
        @Path("hash") hash: String,
        @Path("n") n: Int,
        @Path("k") k: Int,
        @Query("effect") effect: String,
        @Query("strength") strength: Int = 100,
    ): VoiceClipResponse

    @GET("api/plus/stats")
    suspend fun plusStats(): PlusStats

    // ── voice share ──────────────────────────────────────────────────────
    @POST("api/voiceover/{hash}/share")
    suspend fun voiceShareCreate(
        @Path("hash") hash: String,
        @Query("name") name: String,
    ): VoiceShareInfo

    /**
     * This uses the same path as voiceShareCreate, and the HTTP verb alone decides between
     * creating and revoking a share.
     */
    @DELETE("api/voiceover/{hash}/share")
    suspend fun voiceShareRevoke(@Path("hash") hash: String): RemoteOk

    @GET("api/voice-share/{token}")
    suspend fun voiceShareGet(@Path("token") token: String): VoiceShareData

    @POST("api/voice-share/{token}/report")
    suspend fun voiceShareReport(
        @Path("token") token: String,
        @Query("reason") reason: String,
    ): RemoteOk

    /**
     * Save and unsave share one path and differ only by POST or DELETE.
     */
    @POST("api/voice-share/{token}/save")
    suspend fun voiceShareSave(@Path("token") token: String): RemoteOk

    @DELETE("api/voice-share/{token}/save")
    suspend fun voiceShareUnsave(@Path("token") token: String): RemoteOk

    // ── remote channel (TV ↔ controller) ──────────────────────────────
    @POST("api/remote/tv/register")
    suspend fun remoteRegister(): RemoteReg

    /**
     * The client keeps no cursor here. Each call must pass the room and the after value that the
     * caller tracks between polls.
     */
    @GET("api/remote/tv/poll")
    suspend fun remotePoll(
        @Query("room") room: String,
        @Query("after") after: Int,
    ): RemotePoll

    @POST("api/remote/tv/state")
    suspend fun remoteState(@Body body: RemoteStateIn): RemoteOk

    @POST("api/remote/send")
    suspend fun remoteSend(@Body body: RemoteSend): RemoteOk

    /**
     * The code is optional, and a null code sends no query parameter.
     */
    @GET("api/remote/status")
    suspend fun remoteStatus(@Query("code") code: String? = null): RemoteStatus

    /**
     * Like voiceDeleteAll, this returns Response<Unit>, so a rejected report does not throw.
     */
    @POST("api/report_text")
    suspend fun reportText(@Body body: TextReportBody): Response<Unit>

    // ── client error reporter ─────────────────────────────────────────
    @POST("api/client-error")
    suspend fun clientError(@Body body: ClientErrorIn): RemoteOk

    // ── blog ──────────────────────────────────────────────────────────

    @GET("api/blog")
    suspend fun blogList(@Query("offset") offset: Int = 0): BlogListResponse

    @GET("api/blog/{slug}")
    suspend fun blogArticle(@Path("slug") slug: String): BlogArticle

    /**
     * This posts with no body, so the slug in the path is the only input.
     */
    @POST("api/blog/{slug}/view")
    suspend fun blogView(@Path("slug") slug: String): BlogViewResult

    @GET
    @Streaming
    suspend fun coloringMedia(@Url url: String): Response<ResponseBody>

    /** Admin: delete one coloring sheet of a film. */
    @DELETE("api/admin/films/{hash}/colorings/{sheet}")
    suspend fun deleteColoring(
        @Path("hash") hash: String,
        @Path("sheet") sheet: String,
    ): Response<Unit>
}
