/*
 * Keeps a favourite in plain public fields so Gson can write and read it.
 */
package com.selroza.fivecarddialeretisalat.data;

/** A favourite contact: name and number, stored as JSON through Gson. */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
