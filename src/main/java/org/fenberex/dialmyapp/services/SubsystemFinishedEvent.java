package org.fenberex.dialmyapp.services;

/**
 * Posted on the event bus when a reporting subsystem ends a run; the workers waiting for it match
 * the name.
 */
public class SubsystemFinishedEvent {
    private final String subsystemName;

    public SubsystemFinishedEvent(final String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public String getSubsystemName() {
        return subsystemName;
    }
}
