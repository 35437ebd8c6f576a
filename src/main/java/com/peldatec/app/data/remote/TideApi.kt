/*
 * Declares the backend's HTTP endpoints as suspend functions that Retrofit turns into calls,
 * covering tides, weather, satellite tiles, sign-in, user marks, fishing scores, feedback and
 * event collection. NetworkModule builds the Retrofit instance behind them. It supplies the base
 * URL that these relative paths resolve against, the Gson used for every JSON body, and an OkHttp
 * client whose interceptor adds the device id and any stored bearer token to each request. None of
 * these methods declare headers.
 */
package com.peldatec.app.data.remote

import com.peldatec.app.data.model.AuthResponse
import com.peldatec.app.data.model.CheckUsernameResponse
import com.peldatec.app.data.model.FeedbackListResponse
import com.peldatec.app.data.model.FeedbackSubmitResponse
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.ForecastResponse
import com.peldatec.app.data.model.GenericOkResponse
import com.peldatec.app.data.model.MeResponse
import com.peldatec.app.data.model.OtpSendResponse
import com.peldatec.app.data.model.PortsResponse
import com.peldatec.app.data.model.SatelliteOfflineDatesResponse
import com.peldatec.app.data.model.StationsResponse
import com.peldatec.app.data.model.SunmoonResponse
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.data.model.UserMarksResponse
import com.peldatec.app.data.model.WeatherDailyResponse
import com.peldatec.app.data.model.WeatherHourlyResponse
import com.peldatec.app.data.model.WeatherNowResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface TideApi {

    // ── 潮汐接口 ──────────────────────────────────────
    @GET("api/ports")
    suspend fun fetchPorts(): PortsResponse

    @GET("api/stations")
    suspend fun fetchStations(): StationsResponse

    /**
     * lat and lon go out in their toString form, so 22.5 becomes lat=22.5. date is sent exactly as
     * passed, since nothing here formats or checks it.
     */
    @GET("api/tides")
    suspend fun fetchTide(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("date") date: String
    ): TideResponse

    @GET("api/sunmoon")
    suspend fun fetchSunmoon(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("date") date: String
    ): SunmoonResponse

    /**
     * Callers that omit days send days=35. Kotlin fills in the default before Retrofit builds the
     * request, so the query always carries a days value.
     */
    @GET("api/tides/forecast")
    suspend fun fetchForecast(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("date") date: String,
        @Query("days") days: Int = 35
    ): ForecastResponse

    // ── 天气接口 ──────────────────────────────────────
    @GET("api/weather/now")
    suspend fun fetchWeatherNow(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): WeatherNowResponse

    @GET("api/weather/hourly")
    suspend fun fetchWeatherHourly(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): WeatherHourlyResponse

    @GET("api/weather/daily")
    suspend fun fetchWeatherDaily(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): WeatherDailyResponse

    // ── 钓点标记 ──────────────────────────────────────
    @POST("api/spots")
    suspend fun submitSpot(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): GenericOkResponse

    // ── 卫星图（返回二进制，绕过 Gson） ───────────────
    @Streaming
    @GET("api/satellite-tile/{date}/14/{x}/{y}")
    suspend fun fetchSatelliteTile(
        @Path("date") date: String,
        @Path("x") x: Int,
        @Path("y") y: Int,
        @Query("q") q: Int = 92
    ): Response<ResponseBody>

    @GET("api/satellite-offline-dates")
    suspend fun fetchSatelliteDates(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): SatelliteOfflineDatesResponse

    // ── 认证 ──────────────────────────────────────────
    @POST("api/auth/wechat")
    suspend fun loginWechat(
        @Body body: Map<String, String>
    ): AuthResponse

    /**
     * verifyOtp, not sendOtp, returns an AuthResponse, the same type as every login and register
     * call here.
     */
    @POST("api/auth/send-otp")
    suspend fun sendOtp(
        @Body body: Map<String, String>
    ): OtpSendResponse

    @POST("api/auth/verify-otp")
    suspend fun verifyOtp(
        @Body body: Map<String, String>
    ): AuthResponse

    /**
     * Retrofit URL-encodes the username as a query value, so the caller passes it unescaped.
     */
    @GET("api/auth/account/check-username")
    suspend fun checkUsername(@Query("username") username: String): CheckUsernameResponse

    @POST("api/auth/account/register")
    suspend fun registerAccount(
        @Body body: Map<String, String>
    ): AuthResponse

    @POST("api/auth/account/login")
    suspend fun loginAccount(
        @Body body: Map<String, String>
    ): AuthResponse

    @POST("api/auth/aliyun-phone")
    suspend fun loginAliyunPhone(
        @Body body: Map<String, String>
    ): AuthResponse

    // ── 用户数据 ──────────────────────────────────────
    @GET("api/user/me")
    suspend fun fetchMe(): MeResponse

    /**
     * This relies on the Authorization header that the NetworkModule interceptor adds only when a
     * token is stored. After any 401, the authenticator there clears the token, so later calls go
     * out without it.
     */
    @GET("api/user/marks")
    suspend fun fetchUserMarks(): UserMarksResponse

    @POST("api/user/marks/sync")
    suspend fun syncUserMarks(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): GenericOkResponse

    // ── 钓获评分 ──────────────────────────────────────
    @GET("api/fishing-score/24h")
    suspend fun fetchFishingScore(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("date") date: String
    ): FishingScoreResponse

    // ── 反馈 ──────────────────────────────────────────
    @GET("api/feedback")
    suspend fun fetchFeedbackTickets(): FeedbackListResponse

    @POST("api/feedback")
    suspend fun submitFeedback(
        @Body body: Map<String, String>
    ): FeedbackSubmitResponse

    /**
     * id is written into the path as decimal text, so 42 gives api/feedback/42/reply.
     */
    @POST("api/feedback/{id}/reply")
    suspend fun sendFeedbackReply(
        @Path("id") id: Int,
        @Body body: Map<String, String>
    ): GenericOkResponse

    // ── 数据采集/追踪 ──────────────────────────────────
    @GET("api/config/sdk-key")
    suspend fun fetchAliyunSdkKey(): Map<String, String>

    @POST("api/v1/collect")
    suspend fun collectEvent(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): GenericOkResponse

    /**
     * These map bodies are serialized by the same Gson that NetworkModule builds, so each map
     * becomes a JSON object keyed by its entries.
     */
    @POST("api/track/install")
    suspend fun trackInstall(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): GenericOkResponse

    @POST("api/user/behavior")
    suspend fun logBehavior(
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): GenericOkResponse

    /**
     * The request has no body. The only identity it carries is the device id and bearer token that
     * the client interceptor adds.
     */
    @DELETE("api/user/account")
    suspend fun deleteAccount(): GenericOkResponse
}
