/*
 * Prefixes "Hi " to a name; a null name gives "Hi null".
 */
package org.sample;

  /** Greets. */
public class Greeter {
            String greet( String name ) {
  return "Hi " + name ;
      }
}
