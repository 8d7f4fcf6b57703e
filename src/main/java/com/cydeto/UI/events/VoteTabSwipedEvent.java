/*
 * An empty marker type; its class alone carries the signal.
 */
package com.cydeto.UI.events;

public class VoteTabSwipedEvent {
}
