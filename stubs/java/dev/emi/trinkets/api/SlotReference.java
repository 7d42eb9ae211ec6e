// Stand-in for Trinkets' SlotReference (dev.emi.trinkets.api.SlotReference).
package dev.emi.trinkets.api;

public record SlotReference(TrinketInventory inventory, int index) {
}
