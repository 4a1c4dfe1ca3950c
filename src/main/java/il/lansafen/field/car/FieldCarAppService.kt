package il.lansafen.field.car

import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.R
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * Car app entry point. Debuggable builds accept any host; other builds only
 * the hosts in the sample allowlist.
 */
class FieldCarAppService : CarAppService() {
    /**
     * FLAG_DEBUGGABLE is a bit in the flags mask, so it is tested with "and" rather than equality.
     */
    override fun createHostValidator(): HostValidator =
        if (applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(R.array.hosts_allowlist_sample).build()

    /**
     * Each session the host opens gets a new FieldSession.
     */
    override fun onCreateSession(): Session = FieldSession()
}
