// Stand-in for Trinkets' SlotType (dev.emi.trinkets.api.SlotType): a slot's group and name, like "head"/"face".
package dev.emi.trinkets.api;

public record SlotType(String group, String name) {
    public String getGroup() { return group; }

    public String getName() { return name; }
}
