package com.syvonix.mop.plugins.modules.location

import android.location.Location

object LocationUtils {

    private const val TWO_MINUTES = 2 * 60 * 1000L

    /**
     * A fix more than two minutes newer than the current best wins, one more than two minutes
     * older loses; otherwise it wins when it is more accurate, or newer and as accurate, or newer,
     * from the same provider and at most 200 m less accurate.
     */
    fun isBetterLocation(location: Location, currentBest: Location?): Boolean {
        if (currentBest == null) return true
        val timeDelta = location.time - currentBest.time
        if (timeDelta > TWO_MINUTES) return true
        if (timeDelta < -TWO_MINUTES) return false
        val isNewer = timeDelta > 0
        val accuracyDelta = (location.accuracy - currentBest.accuracy).toInt()
        return when {
            accuracyDelta < 0 -> true
            isNewer && accuracyDelta == 0 -> true
            isNewer && accuracyDelta <= 200 && location.provider == currentBest.provider -> true
            else -> false
        }
    }
}
