/*
 * Reply of getOBDCommands: status, description and the list of CommandModel entries read from the
 * commands key.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class CommandOBDResponse {


    @SerializedName("status")
    var status: String? = null

    @SerializedName("description")
    var description: String? = null

    @SerializedName("commands")
    var commandModels: List<CommandModel>? = null

    constructor()
    /**
     * Sets only the list; status and description stay null.
     */
    constructor(commandModels: List<CommandModel>) {
        this.commandModels = commandModels
    }


}
