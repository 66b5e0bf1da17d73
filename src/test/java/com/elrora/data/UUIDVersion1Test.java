package com.elrora.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class UUIDVersion1Test {

    @Test
    public void idsAreDistinctTimeBasedUuids() {
        Set<String> ids = new HashSet<String>();
        for (int i = 0; i < 1000; i++) {
            String id = UUIDVersion1.getUUID(null);
            UUID uuid = UUID.fromString(id);
            assertEquals(uuid.toString(), id);
            assertEquals(1, uuid.version());
            assertEquals(2, uuid.variant());
            assertTrue(ids.add(id));
        }
    }
}
