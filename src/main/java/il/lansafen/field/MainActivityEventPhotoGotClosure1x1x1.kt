/*
 * Suspend function that builds a request for abs, runs it blocking on the shared Api.http client,
 * and decodes the response body into a Bitmap; a non-success status also gives null.
 */
package il.lansafen.field

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import kotlinx.coroutines.CoroutineScope

import okhttp3.Request

/** Downloads and decodes the photo; any failure is logged and yields null. */
internal class MainActivityEventPhotoGotClosure1x1x1(private val abs: String) : suspend (CoroutineScope) -> Bitmap? {
    override suspend operator fun invoke(scope: CoroutineScope): Bitmap? {
        try {
            val req = Request.Builder().url(abs).build()
            // use closes the response on every exit, including both early returns.
            Api.http.newCall(req).execute().use { r ->
                val src = if (!r.isSuccessful) {
                    null
                } else { r.body?.byteStream() }
                // decodeStream itself returns null when the bytes do not decode as an image.
                return if (src == null) null else BitmapFactory.decodeStream(src)
            }
        } catch (e: Throwable) {
            Log.w("photo", "load failed: $abs", e)
            return null
        }
    }
}
