/*
 * Holds one OBD command definition as a Realm object with ten nullable fields. The full
 * constructor fills every field, and the no-argument constructor leaves them all null. Each field
 * is read and written only through its own getter and setter.
 */
package com.sollatec.smartobd.rlmModel

import io.realm.RealmModel
import io.realm.annotations.RealmClass

@RealmClass
open class CommandOBD : RealmModel {
    private var no : Int? = null
    private var name : String? = null
    private var commandKey : Int? = null
    private var command : String? = null

    private var cType : String? = null
    private var offset : String? = null
    private var formula : String? = null
    private var qType : String? = null

    private var on : String? = null
    private var off : String? = null

    /**
     * Copies every argument as given, nulls included, with no checks or conversions.
     */
    constructor(
            no : Int?,
            name : String?,
            commandKey : Int?,
            command : String?,

            cType : String?,
            offset : String?,
            formula : String?,
            qType : String?,
            on : String?,
            off : String?
            ){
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
     * Leaves all ten fields null. Realm needs this no-argument constructor to create objects it
     * reads back.
     */
    constructor()

    fun getNo(): Int? {
        return no
    }

    fun setNo(no: Int?) {
        this.no = no
    }

    fun getName(): String? {
        return name
    }

    fun setName(name: String?) {
        this.name = name
    }

    fun getCommandKey(): Int? {
        return commandKey
    }

    fun setCommandKey(commandKey: Int?) {
        this.commandKey = commandKey
    }

    fun getCommand(): String? {
        return command
    }

    fun setCommand(command: String?) {
        this.command = command
    }

    fun getCType(): String? {
        return cType
    }

    fun setCType(cType: String?) {
        this.cType = cType
    }

    fun getOffset(): String? {
        return offset
    }

    fun setOffset(offset: String?) {
        this.offset = offset
    }

    fun getFormula(): String? {
        return formula
    }

    fun setFormula(formula: String?) {
        this.formula = formula
    }

    fun getQType(): String? {
        return qType
    }

    fun setQType(qType: String?) {
        this.qType = qType
    }

    fun getOn(): String? {
        return on
    }

    fun setOn(on: String?) {
        this.on = on
    }

    fun getOff(): String? {
        return off
    }

    fun setOff(off: String?) {
        this.off = off
    }

}
