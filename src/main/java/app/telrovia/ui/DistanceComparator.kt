/*
 * Orders route markers by ascending distanceKm, so sorting with it places nearer markers first.
 */
package app.telrovia.ui

import app.telrovia.data.RouteMarker

internal class DistanceComparator : Comparator<RouteMarker> {
    override fun compare(a: RouteMarker, b: RouteMarker): Int =
        compareValues(a.distanceKm, b.distanceKm)
}
