/*
 * Returns a new random UUID in its standard hyphenated string form.
 */
package io.sencha.util;

import java.util.UUID;

public class UUIDGenerator {

  public static String generate() {
    return UUID.randomUUID().toString();
  }

}
