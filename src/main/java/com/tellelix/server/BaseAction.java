/*
 * Abstract base type that declares no members or behavior of its own.
 */
package com.tellelix.server;

public abstract class BaseAction {
}
