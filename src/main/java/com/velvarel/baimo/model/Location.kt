/*
 * Mutable holder of coordinates and city fields, defaulting to zero and empty.
 */
package com.velvarel.baimo.model

class Location {
    var lat = 0.0
    var lng = 0.0
    var cityCode=""
    var cityName=""
}
