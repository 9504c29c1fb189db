/*
 * Declares an empty class with no fields or methods.
 */
package app.events.marker;

public class ReservedMarker {}
