package com.sencha.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Sencha Cmd's log manager: one SLF4J logger for the whole command line. */
public class SenchaLogManager {

    public static Logger getLogger() {
        return LoggerFactory.getLogger("sencha");
    }
}
