/*
 * Names each screen AppViewModel can show or keep on its back stack.
 */
package com.peldatec.app.ui

enum class Screen {
    HOME, DETAIL, PROFILE, VIP, LOGIN, ACCOUNT_LOGIN, MAP_PICKER,
    FEEDBACK, TICKET_DETAIL,
    SATELLITE_HISTORY,
    OFFLINE_MAP_SETTINGS,
    APP_SETTINGS,
}
