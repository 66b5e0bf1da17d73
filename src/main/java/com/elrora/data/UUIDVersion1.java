package com.elrora.data;

import android.content.Context;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;

/**
 * Time-based (version 1) UUIDs in their lower-case 36-character form. The node is a random
 * multicast address chosen once per process, and the shared clock keeps the ids unique and
 * ordered in time across threads.
 */
public final class UUIDVersion1 {

    private static final TimeBasedGenerator GENERATOR = Generators.timeBasedGenerator();

    private UUIDVersion1() {
    }

    public static String getUUID(Context context) {
        return GENERATOR.generate().toString();
    }
}
