package com.sencha.cli.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Sencha Cmd's @ConfigKey annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigKey {
    String value();
}
