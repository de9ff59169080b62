/*
 * A marker event with no fields; its type alone is the message.
 */
package com.dorbefen.locationmanager.event;

public class StopDetectionEvent {
}
