/*
 * Declares a class with no fields or methods, so it adds no behaviour.
 */
package cz.dranoza.dakado.multilobby.spigot;

public class SpigotAddon {
}
