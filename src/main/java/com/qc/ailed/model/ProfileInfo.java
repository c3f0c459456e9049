/*
 * Serializable bean of four independent strings (name, label, code, note), each with a plain
 * getter and setter. No constructor is declared, so the default one leaves every field null until
 * it is set.
 */
package com.qc.ailed.model;

import java.io.Serializable;

public final class ProfileInfo implements Serializable {

    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final String getLabel() {
        return this.label;
    }

    public final void setLabel(String value) {
        this.label = value;
    }

    public final String getCode() {
        return this.code;
    }

    public final void setCode(String value) {
        this.code = value;
    }

    public final String getNote() {
        return this.note;
    }

    public final void setNote(String value) {
        this.note = value;
    }


    private String name;
    private String label;
    private String code;
    private String note;
}
