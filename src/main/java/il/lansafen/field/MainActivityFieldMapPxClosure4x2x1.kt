package il.lansafen.field

import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** Projects a unit's position to screen pixels on the map. */
internal class MainActivityFieldMapPxClosure4x2x1(private val mapView: MapView) : (FieldUnit) -> Point {
    override fun invoke(u: FieldUnit) = mapView.projection.toPixels(GeoPoint(u.lat, u.lng), null)
}
