/*
 * Declares an empty class in the utils package, with no members.
 */
package br.org.sytabex.watchdog.utils;

public class Log {
}
