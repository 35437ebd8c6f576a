/*
 * Checks the Gson setup inside NetworkModule's Retrofit converter. JSON is parsed through
 * responseBodyConverter, just as a reply body would be.
 */
package com.peldatec.app.di

import com.peldatec.app.data.model.FeedbackReply
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.data.model.TideUser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The Gson that Retrofit's converter gets from NetworkModule: the TidePoint and null adapters. */
class NetworkModuleTest {
    private val retrofit = NetworkModule.provideRetrofit(OkHttpClient())

    private inline fun <reified T> parse(json: String): T =
        retrofit.responseBodyConverter<T>(T::class.java, arrayOf())
            .convert(json.toResponseBody("application/json".toMediaType()))!!

    @Test fun tidePointReadsEitherMinutesSpelling() {
        assertEquals(TidePoint(35, 1.5, 0.0), parse<TidePoint>("""{"minuts":35,"height":1.5}"""))
        // When both spellings are present, minutes wins over minuts.
        assertEquals(35, parse<TidePoint>("""{"minutes":35,"minuts":99,"height":1}""").minutes)
        assertEquals(0, parse<TidePoint>("""{"height":1}""").minutes)
    }

    @Test fun nullsBecomeEmptyOrZeroAndFractionsTruncate() {
        val reply = parse<FeedbackReply>("""{"id":3.7,"content":null,"is_admin":null}""")
        // 3.7 is truncated to 3, a null string becomes empty and a null Boolean becomes false. Yet
        // the null is_vip on TideUser stays null.
        assertEquals(3, reply.id); assertEquals("", reply.content); assertFalse(reply.isAdmin)
        assertEquals(null, parse<TideUser>("""{"id":1,"nickname":"a","is_vip":null}""").isVip)
        assertEquals(TidePoint(0, 0.0, 0.0), parse<TidePoint>("""{"minutes":null,"height":null,"speed":null}"""))
    }
}
