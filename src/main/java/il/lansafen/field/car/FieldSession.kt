package il.lansafen.field.car

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/** The car session of [FieldCarAppService]: its first and only screen is the in-car map. */
class FieldSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen = FieldMapScreen(carContext)
}
