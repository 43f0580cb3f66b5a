/*
 * Describes a three-level region tree: regions hold cities, and cities hold areas. Each level has
 * a name, a postal code and an area code, which Gson binds to short JSON keys through
 * @SerializedName. At each level, copy() rebuilds the child list from copies of the children.
 */
package com.syvonix.lib.applet.region

import com.google.gson.annotations.SerializedName

internal data class RegionModel(
    @SerializedName("n") val name: String = "",
    @SerializedName("pc") val postalCode: String = "",
    @SerializedName("ac") val areaCode: String = "",
    @SerializedName("c") val city: MutableList<City> = ArrayList()
) {

    fun copy(): RegionModel {
        // The copy gets new lists, so adding or removing cities on it leaves the original's city
        // list unchanged.
        return RegionModel(name, postalCode, areaCode, city.map { it.copy().run { this } }.toMutableList())
    }

    data class City(
        @SerializedName("n") val name: String = "",
        @SerializedName("pc") val postalCode: String = "",
        @SerializedName("ac") val areaCode: String = "",
        @SerializedName("a") val area: MutableList<Area> = ArrayList()
    ) {

        fun copy(): City {
            return City(name, postalCode, areaCode, area.map { it.copy().run { this } }.toMutableList())
        }

        data class Area(
            @SerializedName("n") val name: String = "",
            @SerializedName("pc") val postalCode: String = "",
            @SerializedName("ac") val areaCode: String = ""
        ) {

            fun copy(): Area {
                return Area(name, postalCode, areaCode)
            }
        }
    }
}
