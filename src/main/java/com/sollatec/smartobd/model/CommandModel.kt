/*
 * Describes one OBD command entry from the commands list of CommandOBDResponse. Every field is
 * nullable, so any JSON key the server omits stays null.
 */
package com.sollatec.smartobd.model

import com.google.gson.annotations.SerializedName

class CommandModel {
    @SerializedName("no")
    var no: Int? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("command_key")
    var commandKey: Int? = null

    @SerializedName("command")
    var command: String? = null

    @SerializedName("c_type")
    var cType: String? = null

    @SerializedName("offset")
    var offset: String? = null

    @SerializedName("formula")
    var formula: String? = null

    @SerializedName("q_type")
    var qType: String? = null

    @SerializedName("on")
    var on: String? = null

    @SerializedName("off")
    var off: String? = null

    /**
     * No-arg constructor lets Gson build instances through it, so the null defaults above are
     * applied.
     */
    constructor()
    constructor(
        no: Int?,
        name: String?,
        commandKey: Int?,
        command: String?,
        cType: String?,
        offset: String?,
        formula: String?,
        qType: String?,
        on: String?,
        off: String?
    ) {
        this.no = no
        this.name = name
        this.commandKey = commandKey
        this.command = command
        this.cType = cType
        this.offset = offset
        this.formula = formula
        this.qType = qType
        this.on = on
        this.off = off
    }

    /**
     * Null fields print as the word null, e.g. "Command=null No=3 Name=null ...", and off has a
     * space after its equals sign.
     */
    override fun toString(): String {
        return "Command=$command No=$no Name=$name key=$commandKey cType=$cType offset=$offset formula=$formula qType=$qType on=$on off= $off"
    }


}
