/*
 * Holds a date string and an integer gender code as public fields.
 */
package com.cydeto.UI.events;

public class UpdateUserDetailsEvent {

    public String date;
    public int gender;

    public UpdateUserDetailsEvent(String date, int gender) {
        this.date = date;
        this.gender = gender;
    }
}
