/*
 * Fetches an image by URL on the IO dispatcher and decodes it to a Bitmap, wrapping every failure
 * in a Result instead of throwing.
 */
package com.example.furumi_android.data.repository

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads covers and artist images through the app's OkHttpClient, so they carry the session's
 * Authorization header.
 */
class MediaImageLoader @Inject constructor(
    private val okHttpClient: OkHttpClient,
) {
    suspend fun load(url: String): Result<Bitmap> = withContext(Dispatchers.IO) {
        try {
            // The call blocks, hence the IO dispatcher above. The use block closes the response
            // whether decoding succeeds or throws.
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Image request failed: ${response.code}")
                // A missing body, or bytes BitmapFactory cannot decode (it returns null), both end
                // as a failed Result through the catch below.
                val bitmap = response.body?.byteStream()?.let(BitmapFactory::decodeStream)
                    ?: throw IllegalStateException("Image could not be decoded")
                Result.success(bitmap)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine actually stops it instead of
            // turning into a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
