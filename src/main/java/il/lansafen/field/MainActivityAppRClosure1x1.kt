package il.lansafen.field

import kotlinx.coroutines.CoroutineScope

/**
 * Logs in with the stored [Creds] and fetches the matching tenant, as one step.
 */
internal class MainActivityAppRClosure1x1(private val creds: Creds) : suspend (CoroutineScope) -> Result<Pair<Api.Session, Api.Tenant>> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Pair<Api.Session, Api.Tenant>> = runCatching {
        val session = Api.login(creds.username, creds.password, null, creds.org)
        session to Api.tenant(session.token)
    }
}
