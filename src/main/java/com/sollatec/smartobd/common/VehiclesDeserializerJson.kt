/*
 * Gson deserializer that turns a JSON array into a VehiclesResponse, converting each element into
 * a VehicleModel and appending it in array order.
 */
package com.sollatec.smartobd.common

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.sollatec.smartobd.model.VehicleModel
import com.sollatec.smartobd.model.VehiclesResponse

import java.lang.reflect.Type

class VehiclesDeserializerJson : JsonDeserializer<VehiclesResponse> {

    override fun deserialize(je: JsonElement, type: Type, jdc: JsonDeserializationContext): VehiclesResponse {
        var vehicleList:VehiclesResponse=VehiclesResponse()
        // asJsonArray throws if the root is not an array, and an empty array yields an empty
        // response.
        val json = je.asJsonArray
        // A plain Gson is used instead of jdc, so adapters registered on the caller's Gson do not
        // reach VehicleModel.
        val gson=Gson()
        for(entry:JsonElement in json){
            var vehicleData:VehicleModel=gson.fromJson(entry.asJsonObject, VehicleModel::class.java)
            vehicleList.add(vehicleData)
        }
        return vehicleList
    }
}
