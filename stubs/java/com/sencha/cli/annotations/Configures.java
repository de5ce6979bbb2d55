package com.sencha.cli.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Sencha Cmd's @Configures annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Configures {
    String value();
}
