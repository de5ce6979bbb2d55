package com.sencha.cmd.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IoCommandsTest {

    @Test
    public void missingArgumentsPrintTheUsage() throws Exception {
        Sencha r = Sencha.run(null, "io", "list-apps");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Usage: sencha io list-apps <username> <password> <teamName>"));
        assertTrue(r.out, r.out.contains("Required Parameters Not Supplied"));
    }

    @Test
    public void setGroupAuthRefusesAnUnknownAuthMethod() throws Exception {
        Sencha r = Sencha.run(null, "io", "set-group-auth", "g1", "ldap", "true", "dev", "secret");
        assertEquals(r.out, 1, r.code);
        assertTrue(r.out, r.out.contains("Invalid value for authMethod"));
    }
}
