/*
 * Builds one shared Retrofit client for the SmartOBD server and exposes one wrapper per endpoint
 * of RestAPIInterface. The object's init block runs once, on first access. It sets up OkHttp with
 * 90-second timeouts and basic logging, a Gson converter that ignores RealmObject's own fields and
 * parses VehiclesResponse with VehiclesDeserializerJson, and a base URL. Each wrapper only
 * forwards its request to mService and returns an unsent Call, leaving execution to the caller.
 */
package com.sollatec.smartobd.helper

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.sollatec.smartobd.common.VehiclesDeserializerJson
import com.sollatec.smartobd.constants.UrlConstants
import com.sollatec.smartobd.intf.RestAPIInterface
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

import io.realm.RealmObject

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestAPIHelper{
    /**
     * Assigned once at the end of init; every wrapper dereferences it with !!, relying on init
     * having completed before any wrapper runs.
     */
    internal var mService: RestAPIInterface? = null

    /**
     * The value is in seconds and applies separately to the connect, write and read timeouts.
     */
    private const val TIMEOUT_SECONDS = 90

    init {
        val logging = HttpLoggingInterceptor()

        // Request and response bodies carry OTPs and user data, so only log the request line
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // create OkHttp client
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()

        val gsonBuilder = GsonBuilder()

        // Skip fields declared by RealmObject itself when converting to and from Json
        gsonBuilder.setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipClass(clazz: Class<*>): Boolean {
                return false
            }

            override fun shouldSkipField(f: FieldAttributes): Boolean {
                return f.declaringClass == RealmObject::class.java
            }
        })

        // Custom parser for the VehiclesResponse json
        gsonBuilder.registerTypeAdapter(VehiclesResponse::class.java, VehiclesDeserializerJson())

        val gson = gsonBuilder.create()
        var convertFactory = GsonConverterFactory.create(gson)

        // Retrofit
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("smartobd.server.url", UrlConstants.SERVER_BASE_URL))
            .addConverterFactory(convertFactory)
            .client(client)
            .build()

        // Retrofit generates the interface implementation here, and the Gson converter built above
        // handles conversion to and from Json for its calls.
        mService = retrofit.create(RestAPIInterface::class.java)
    }

    /**
     * Like every wrapper below, this returns a Call that has not been sent yet; a Retrofit Call
     * runs only once, so a retry needs clone().
     */
    fun getVehicles(request: VehicleRequest) : Call<VehiclesResponse> {
        return mService!!.getVehicles(request)
    }

    fun getProductDetails(request: ProductRequest) : Call<ProductDetailsResponse> {
        return mService!!.getProductDetails(request)
    }

    fun registerUser(request: UserRegisterRequest) : Call<UserRegisterResponse> {
        return mService!!.registerUser(request)
    }

    fun requestOTP(request: OTPRequest) : Call<UserRegisterResponse> {
        return mService!!.requestOTP(request)
    }

    fun validateOTP(request: ValidateOTPRequest) : Call<ValidateOTPResponse> {
        return mService!!.validateOTP(request)
    }

    fun getOBDCommands(request: CommandOBDRequest) : Call<CommandOBDResponse> {
        return mService!!.getOBDCommands(request)
    }

    fun postOBDData(request: OBDDataPostRequest) : Call<BasicResponse> {
        return mService!!.postOBDData(request)
    }

}
