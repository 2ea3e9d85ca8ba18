/*
 * Keeps one call-history entry in plain public fields that Gson stores under the names first,
 * second and third.
 */
package com.selroza.fivecarddialeretisalat.data;

/** A history entry: name, number and call time as yyyyMMdd_HHmmss, stored as JSON through Gson. */
public class StringTriple {
    public String first;
    public String second;
    public String third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
