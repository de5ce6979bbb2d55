/*
 * Base for callbacks; block receives error and result and does nothing unless overridden.
 */
package io.sencha.util;

public abstract class Callback {

  public void block(Object error, Object result) {}

}
