package org.fenberex.dialmyapp.services;

/**
 * Posted on the event bus once the profile activity is up, so StartActivityWorker stops starting
 * it again.
 */
public class ActivityStarted {
}
