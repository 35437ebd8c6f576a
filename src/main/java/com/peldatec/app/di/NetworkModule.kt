/*
 * Wires the networking stack for Hilt as singletons. provideDeviceId feeds provideOkHttp, which
 * feeds provideRetrofit, which feeds provideTideApi, so one client and one Gson serve every call.
 * The client stamps each request with the persisted device id and the current token, and on a 401
 * it wipes the stored login fields instead of retrying. The Gson turns JSON nulls in String and
 * primitive fields into empty or zero defaults. It also reads tide points under either spelling of
 * the minutes key.
 */
package com.peldatec.app.di

import android.content.Context
import android.provider.Settings

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.data.remote.TideApi

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Retrofit needs the base URL to end with a slash, or the relative paths in TideApi will not
     * resolve. The JVM system property tide.baseUrl, when set, points the app at another server.
     */
    private const val BASE_URL = "https://www.harbor-data.example/"

    // API 返回 "minutes" 或 "minuts" 两种字段名，统一处理
    private val tidePointDeserializer = JsonDeserializer<TidePoint> { json, _, _ ->
        // A field sent as JSON null counts as absent.
        val obj = JsonObject().apply { json.asJsonObject.entrySet().filterNot { it.value.isJsonNull }.forEach { add(it.key, it.value) } }
        // If both keys are present, "minutes" wins, and if neither is, minutes is 0. For example,
        // {"minuts":90,"height":null} yields minutes 90, height 0.0 and speed 0.0.
        val minutes = when {
            obj.has("minutes") -> obj.get("minutes").asInt
            obj.has("minuts")  -> obj.get("minuts").asInt
            else -> 0
        }
        // Only these three fields are read, and any other key in the object is ignored.
        TidePoint(
            minutes = minutes,
            height  = obj.get("height")?.asDouble ?: 0.0,
            speed   = obj.get("speed")?.asDouble  ?: 0.0
        )
    }

    /**
     * Built once and passed to the Retrofit converter, so these adapters apply to every JSON
     * request and response in TideApi.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(TidePoint::class.java, tidePointDeserializer)
        // 防止 API 返回 null 时 Gson 把原始类型字段设为 null 导致 NPE
        .registerTypeAdapter(String::class.java, object : TypeAdapter<String>() {
            override fun write(out: JsonWriter, value: String?) { out.value(value) }
            override fun read(reader: JsonReader): String {
                // Null becomes the empty string. Any other token goes through nextString, which
                // also accepts bare numbers, so 12 becomes "12".
                if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return "" }
                return reader.nextString()
            }
        })
        .registerTypeAdapter(Int::class.javaPrimitiveType!!, object : TypeAdapter<Int>() {
            override fun write(out: JsonWriter, value: Int?) { out.value(value) }
            // This is registered for primitive int only, which is what a non-null Kotlin Int
            // property compiles to. Nullable Int? properties are boxed and keep Gson's default
            // handling.
            override fun read(reader: JsonReader): Int {
                if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return 0 }
                // nextInt throws on a fractional number without consuming it, so nextDouble
                // rereads the same token and the result is truncated: 12.7 becomes 12 and -3.9
                // becomes -3.
                return try { reader.nextInt() } catch (_: Exception) { reader.nextDouble().toInt() }
            }
        })
        .registerTypeAdapter(Double::class.javaPrimitiveType!!, object : TypeAdapter<Double>() {
            override fun write(out: JsonWriter, value: Double?) { out.value(value) }
            override fun read(reader: JsonReader): Double {
                // Null becomes 0.0, and nextDouble also accepts a quoted numeric string such as
                // "3.5".
                return if (reader.peek() == JsonToken.NULL) { reader.nextNull(); 0.0 } else reader.nextDouble()
            }
        })
        .registerTypeAdapter(Boolean::class.javaPrimitiveType!!, object : TypeAdapter<Boolean>() {
            override fun write(out: JsonWriter, value: Boolean?) { out.value(value) }
            override fun read(reader: JsonReader): Boolean {
                // Null becomes false. nextBoolean accepts only true and false tokens, so 1 or
                // "true" still throw.
                if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return false }
                return reader.nextBoolean()
            }
        })
        .create()

    // 优先使用 ANDROID_ID，无效时生成随机 UUID，结果持久化保存
    @Provides @Singleton
    fun provideDeviceId(@ApplicationContext ctx: Context): String {
        val prefs = ctx.getSharedPreferences("tide_device", Context.MODE_PRIVATE)
        // Once stored, this value is returned on every later launch, so the id stays fixed even if
        // ANDROID_ID changes.
        prefs.getString("device_id", null)?.let { return it }
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        val id = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c")
            androidId else UUID.randomUUID().toString()
        // apply() writes asynchronously. The @Singleton scope means this runs at most once per
        // process, so the returned id is used even before the write finishes.
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    @Provides @Singleton
    fun provideOkHttp(deviceId: String, prefs: PrefsManager): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC：只打印请求行+响应码，不打印响应体（satellite-tile 是二进制会乱码）
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // prefs.token is read on every request, so signing in or out changes the next call's
        // Authorization header without rebuilding this client. With no token, only x-device-id is
        // added.
        return OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .addHeader("x-device-id", deviceId)
                    .apply { prefs.token?.let { addHeader("Authorization", "Bearer $it") } }
                    .build()
                chain.proceed(req)
            }
            .authenticator { _, response ->
                if (response.code == 401) {
                    // token 失效，清除登录状态
                    prefs.token = null
                    // The VIP flag and nickname are reset along with the token, so no signed-in
                    // state remains.
                    prefs.isVipUser = false
                    prefs.nickname = ""
                    prefs.mark401()   // 置 401 标志
                }
                // OkHttp calls this authenticator on 401 responses. Returning null ends the
                // attempt, and the 401 reaches the TideApi caller as an HttpException.
                null  // 401 不重试
            }
            .addInterceptor(logging)
            .build()
    }

    @Provides @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(System.getProperty("tide.baseUrl") ?: BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    /**
     * retrofit.create returns a proxy that parses each TideApi method on its first call, so an
     * invalid annotation surfaces there rather than here.
     */
    @Provides @Singleton
    fun provideTideApi(retrofit: Retrofit): TideApi =
        retrofit.create(TideApi::class.java)
}
