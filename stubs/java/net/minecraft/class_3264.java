// Stand-in for Minecraft's ResourceType (net.minecraft.resource.ResourceType): the client's resources or the server's data.
package net.minecraft;

public enum class_3264 {
    field_14188
}
