/*
 * Holds the server base URL and the service paths joined to it; the base ends with a slash and
 * each path has no leading slash, so paths resolve beneath it.
 */
package com.sollatec.smartobd.constants

object UrlConstants {

    //Base Url
    const val SERVER_BASE_URL = "https://api.server.example/"

    //Urls method name
    const val GET_VEHICLES = "sspl.svc/getVehicles"
    const val REGISTER_USER = "sspl.svc/registerUser"
    const val REQUEST_OTP = "sspl.svc/requestOTP"
    const val VALIDATE_OTP = "sspl.svc/validateOTP"
    const val POST_OBD_DATA = "sspl.svc/postOBDData"
    const val VEHICLE_OBD_MASTER = "sspl.svc/getVehicleOBDMaster"
    const val PRODUCT_DETAILS = "sspl.svc/getProductDetails"


}
