/*
 * Empty marker event; its type alone carries the signal.
 */
package com.cydeto.Server.Events;

public class CouponCountChangedEvent {
}
