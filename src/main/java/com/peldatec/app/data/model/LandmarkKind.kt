/*
 * Lists three fixed landmark categories: ports, power plants and stations.
 */
package com.peldatec.app.data.model

enum class LandmarkKind {
    PORT,
    POWER_PLANT,
    STATION,
}
