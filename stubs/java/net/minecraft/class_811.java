// Stand-in for Minecraft's ModelTransformationMode (net.minecraft.client.render.model.json.ModelTransformationMode).
// Each constant's name() is the game's name, given as its argument: the host's agent puts it in place of the
// intermediary field name, as in the game where enum names are kept through remapping.
package net.minecraft;

public enum class_811 {
    field_4323("THIRD_PERSON_LEFT_HAND"), field_4320("THIRD_PERSON_RIGHT_HAND"),
    field_4321("FIRST_PERSON_LEFT_HAND"), field_4322("FIRST_PERSON_RIGHT_HAND"), field_4316("HEAD"), field_4317("GUI"),
    field_4318("GROUND"), field_4319("FIXED");

    class_811(String name) {
    }
}
