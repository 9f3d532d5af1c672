/*
 * Abstract class with no members, so subclasses inherit only Object behaviour.
 */
package top.bienvenido.mundo.common.initialize;

public abstract class AbstractPlaceholder {
}
