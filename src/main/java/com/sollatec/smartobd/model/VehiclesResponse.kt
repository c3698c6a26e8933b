/*
 * Wraps a list of VehicleModel entries. The list has no @SerializedName, so Gson maps it by its
 * property name.
 */
package com.sollatec.smartobd.model

import java.util.LinkedList

class VehiclesResponse {
    var vehicleModels: MutableList<VehicleModel>? = null

    constructor() {}
    constructor(vehicleModels: MutableList<VehicleModel>) {
        this.vehicleModels = vehicleModels
    }

    /**
     * Creates a LinkedList on first use, so add works even after the empty constructor.
     */
    fun add(vehicleModel: VehicleModel) {
        if (vehicleModels == null) vehicleModels = LinkedList()
        vehicleModels!!.add(vehicleModel)
    }
}
