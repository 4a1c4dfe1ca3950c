package il.lansafen.field

import kotlinx.coroutines.CoroutineScope

/**
 * Fetches suggestions for [q]; any failure yields an empty list.
 */
internal class MainActivityOperationalGotClosure9x1x1(
    private val token: String,
    private val q: String,
) : suspend (CoroutineScope) -> List<Api.Suggest> {
    override suspend fun invoke(scope: CoroutineScope): List<Api.Suggest> =
        runCatching { Api.suggest(token, q) }.getOrElse { emptyList() }
}
