/*
 * Declares the server calls as Retrofit POST endpoints. Each method sends its one model argument
 * as the JSON request body and returns a Call that has not run yet. The caller must execute or
 * enqueue it to get the reply, parsed into the named response type. The paths are relative, so
 * they resolve against the base URL of the Retrofit instance that creates this interface.
 */
package com.sollatec.smartobd.intf

import com.sollatec.smartobd.model.BasicResponse
import com.sollatec.smartobd.model.CommandOBDRequest
import com.sollatec.smartobd.model.CommandOBDResponse
import com.sollatec.smartobd.model.OBDDataPostRequest
import com.sollatec.smartobd.model.OTPRequest
import com.sollatec.smartobd.model.ProductDetailsResponse
import com.sollatec.smartobd.model.ProductRequest
import com.sollatec.smartobd.model.UserRegisterRequest
import com.sollatec.smartobd.model.UserRegisterResponse
import com.sollatec.smartobd.model.ValidateOTPRequest
import com.sollatec.smartobd.model.ValidateOTPResponse
import com.sollatec.smartobd.model.VehicleRequest
import com.sollatec.smartobd.model.VehiclesResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit REST APIs list
 */
interface RestAPIInterface {
    @POST("sspl.svc/getProductDetails")
    abstract fun getProductDetails(@Body request: ProductRequest): Call<ProductDetailsResponse>


    @POST("sspl.svc/requestOTP")
    abstract fun requestOTP(@Body request: OTPRequest): Call<UserRegisterResponse>

    @POST("sspl.svc/validateOTP")
    abstract fun validateOTP(@Body request: ValidateOTPRequest): Call<ValidateOTPResponse>


    @POST("sspl.svc/registerUser")
    abstract fun registerUser(@Body request: UserRegisterRequest): Call<UserRegisterResponse>

    @POST("sspl.svc/getVehicles")
    fun getVehicles(@Body request: VehicleRequest): Call<VehiclesResponse>

    /**
     * The Kotlin name differs from the path: the request goes to getVehicleOBDMaster, and the
     * reply holds the command list.
     */
    @POST("sspl.svc/getVehicleOBDMaster")
    abstract fun getOBDCommands(@Body request: CommandOBDRequest): Call<CommandOBDResponse>

    @POST("sspl.svc/postOBDData")
    abstract fun postOBDData(@Body request : OBDDataPostRequest):Call<BasicResponse>

}
