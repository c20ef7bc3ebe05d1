package app.telrovia.ui

// 1.609344 km per mile and 3.28084 ft per metre.
fun formatDistance(distanceKm: Float, imperial: Boolean): String =
    if (imperial) "%.1f mi".format(distanceKm / 1.609344f) else "%.1f km".format(distanceKm)

fun formatAltitude(altitudeMeters: Int, imperial: Boolean): String =
    if (imperial) "%d ft".format(Math.round(altitudeMeters * 3.28084f)) else "%d m".format(altitudeMeters)

fun formatGrade(gradePercent: Float): String = "%.1f %%".format(gradePercent)
