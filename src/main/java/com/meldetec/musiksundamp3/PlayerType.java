/*
 * Holds one constant, so every PlayerType value is STREAM.
 */
package com.meldetec.musiksundamp3;

/** How the audio screens play their tracks; streaming through AudioService is the one kind. */
public enum PlayerType {
   STREAM
}
