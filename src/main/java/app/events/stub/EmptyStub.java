/*
 * Declares an empty class with no fields or methods.
 */
package app.events.stub;

public class EmptyStub {}
