/*
 * Stand-in for microlog4android's LoggerFactory, which no package registry serves here: it hands
 * out the one shared Logger that PropertyConfigurator configures.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
  private static final Logger LOGGER = new Logger();

  public static Logger getLogger() {
    return LOGGER;
  }
}
