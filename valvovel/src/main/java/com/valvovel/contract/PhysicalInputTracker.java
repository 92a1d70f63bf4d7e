package com.valvovel.contract;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Follows what a human holds on the device from the lines of an input-event monitor, in the form
 * "/dev/input/event2: EV_KEY KEY_POWER DOWN". Only a verified platform probe makes the state
 * known; from then on a held key or touch contact is ACTIVE and none is IDLE, until dropped events
 * make it UNKNOWN again.
 */
public final class PhysicalInputTracker {
    public enum State { IDLE, ACTIVE, UNKNOWN }

    /** A line that reported physical input, with the state after it. */
    public static final class Event {
        public final State state;
        public Event(State state) { this.state = state; }
    }

    /**
     * False until the verified probe, and false again after SYN_DROPPED.
     */
    private boolean known;
    /** Held keys as "device key". */
    private final Set<String> keys = new HashSet<>();
    /** Touch contacts as "device slot". */
    private final Set<String> contacts = new HashSet<>();
    /** Multitouch slot each device's next ABS_MT_* values apply to; 0 when not yet given. */
    private final Map<String, String> slots = new HashMap<>();

    /**
     * While not known, the held sets are ignored.
     */
    public synchronized State state() {
        if (!known) return State.UNKNOWN;
        return keys.isEmpty() && contacts.isEmpty() ? State.IDLE : State.ACTIVE;
    }

    /** Called once the platform has confirmed that nothing is held. */
    public synchronized void establishKnownIdleForVerifiedPlatformProbe() {
        // Anything recorded before the probe is discarded, since the probe says nothing is held.
        keys.clear();
        contacts.clear();
        known = true;
    }

    /**
     * Applies one monitor line. Returns null for lines that carry no input (slot selection,
     * sync reports, anything unparsable), otherwise the state after the line.
     */
    public synchronized Event feed(String line) {
        // Lines without ": " are not event lines.
        int colon = line.indexOf(": ");
        if (colon < 0) return null;
        String device = line.substring(0, colon).trim();
        String[] parts = line.substring(colon + 2).trim().split("\\s+");
        // Exactly type, code and value. Any other field count is ignored.
        if (parts.length != 3) return null;
        String type = parts[0], code = parts[1], value = parts[2];
        if ("EV_SYN".equals(type)) {
            if (!"SYN_DROPPED".equals(code)) return null;
            // The kernel discarded events, so what is held can no longer be told.
            known = false;
            keys.clear();
            contacts.clear();
        } else if ("EV_KEY".equals(type)) {
            // Values are DOWN, UP and REPEAT; a repeat leaves the key held.
            if ("DOWN".equals(value)) keys.add(device + " " + code);
            else if ("UP".equals(value)) keys.remove(device + " " + code);
        } else if ("EV_ABS".equals(type)) {
            // Choosing a slot changes nothing held, so no state is reported.
            if ("ABS_MT_SLOT".equals(code)) { slots.put(device, value); return null; }
            if ("ABS_MT_TRACKING_ID".equals(code)) {
                // Slot values are kept as the monitor prints them. A contact's add and remove
                // match only when both use the same spelling.
                String contact = device + " " + slots.getOrDefault(device, "00000000");
                // Tracking id ffffffff (-1) releases the contact in the current slot.
                if ("ffffffff".equalsIgnoreCase(value)) contacts.remove(contact);
                else contacts.add(contact);
            }
        } else if (!"EV_REL".equals(type)) {
            return null;
        }
        // Key, absolute and relative lines report the state even when nothing held changed, as on
        // a REPEAT or relative motion.
        return new Event(state());
    }
}
