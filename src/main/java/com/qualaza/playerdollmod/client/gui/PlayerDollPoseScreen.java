/*
 * Runs a pose editor for one player doll block: the user picks parts on a projected 3D preview,
 * rotates them along on-screen axis handles, drags part offsets, scrolls part scales and drags
 * four overlay sliders for model scale, offset and yaw. Each gesture changes editingPose in place,
 * pushes the prior pose onto a bounded undo stack when it changed, then calls syncLivePreview.
 * That call updates the local block entity and sends the pose to the server, at most once per 75
 * ms unless forced. A cached PreviewSnapshot of projected corners and axes drives picking and
 * overlays, so edits rebuild it. Presets are read from and written to PlayerDollPosePresetStore
 * behind a modal save prompt.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.PlayerDollMod;
import com.qualaza.playerdollmod.block.entity.PlayerDollBlockEntity;
import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.qualaza.playerdollmod.util.PlayerDollPosePresetStore;
import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_591;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Keeps two poses. originalPose is an untouched copy of the pose passed in, used to revert the
 * block when the screen closes without saving and by the restore button. editingPose is the single
 * object that every drag, nudge, slider, preset, undo and redo writes into. Undo and redo entries,
 * drag start poses and outgoing payloads are always separate copies made through copyPose, so
 * later in-place edits to editingPose never reach them.
 */
public class PlayerDollPoseScreen extends class_437 {
    /**
     * Translation keys for titles, hints, part labels, buttons, prompts and toasts. They are only
     * resolved at their use sites through class_2561.method_43471, or through method_43469 when
     * format arguments such as a preset name or formatted numbers are passed in.
     */
    private static final String KEY_TITLE = "playerdollmod.screen.pose.title";
    private static final String KEY_HINT_SELECT = "playerdollmod.screen.pose.hint.select";
    private static final String KEY_HINT_AXIS = "playerdollmod.screen.pose.hint.axis";
    private static final String KEY_HINT_CAMERA = "playerdollmod.screen.pose.hint.camera";
    private static final String KEY_HINT_ZOOM = "playerdollmod.screen.pose.hint.zoom";
    private static final String KEY_SELECTION_NONE = "playerdollmod.screen.pose.selected.none";
    private static final String KEY_SELECTION_CURRENT = "playerdollmod.screen.pose.selected";
    private static final String KEY_SELECTION_PART_SCALE = "playerdollmod.screen.pose.selected.part_scale";
    private static final String KEY_SELECTION_PART_MOVE = "playerdollmod.screen.pose.selected.part_move";
    private static final String KEY_PART_MODEL = "playerdollmod.screen.pose.part.model";
    private static final String KEY_PART_BODY = "playerdollmod.screen.pose.part.body";
    private static final String KEY_PART_HEAD = "playerdollmod.screen.pose.part.head";
    private static final String KEY_PART_ARMS = "playerdollmod.screen.pose.part.arms";
    private static final String KEY_PART_LEGS = "playerdollmod.screen.pose.part.legs";
    private static final String KEY_PART_LEFT_ARM = "playerdollmod.screen.pose.part.left_arm";
    private static final String KEY_PART_RIGHT_ARM = "playerdollmod.screen.pose.part.right_arm";
    private static final String KEY_PART_LEFT_LEG = "playerdollmod.screen.pose.part.left_leg";
    private static final String KEY_PART_RIGHT_LEG = "playerdollmod.screen.pose.part.right_leg";
    private static final String KEY_PRESET_SIT = "playerdollmod.screen.pose.preset.sit";
    private static final String KEY_PRESET_STAND = "playerdollmod.screen.pose.preset.stand";
    private static final String KEY_PRESET_RESTORE = "playerdollmod.screen.pose.preset.restore";
    private static final String KEY_PRESET_SAVE = "playerdollmod.screen.pose.preset.save";
    private static final String KEY_PRESET_LOAD = "playerdollmod.screen.pose.preset.load";
    private static final String KEY_UNDO = "playerdollmod.screen.pose.undo";
    private static final String KEY_REDO = "playerdollmod.screen.pose.redo";
    private static final String KEY_PRESET_LIST = "playerdollmod.screen.pose.preset.list";
    private static final String KEY_PRESET_PROMPT_TITLE = "playerdollmod.screen.pose.preset.prompt.title";
    private static final String KEY_PRESET_PROMPT_HINT = "playerdollmod.screen.pose.preset.prompt.hint";
    private static final String KEY_PRESET_PROMPT_NAME = "playerdollmod.screen.pose.preset.prompt.name";
    private static final String KEY_PRESET_LOAD_PROMPT_TITLE = "playerdollmod.screen.pose.preset.load_prompt.title";
    private static final String KEY_PRESET_LOAD_PROMPT_HINT = "playerdollmod.screen.pose.preset.load_prompt.hint";
    private static final String KEY_PRESET_SAVE_SUCCESS = "playerdollmod.screen.pose.preset.save.success";
    private static final String KEY_PRESET_SAVE_FAILED = "playerdollmod.screen.pose.preset.save.failed";
    private static final String KEY_PRESET_PREVIEW_SCALE = "playerdollmod.screen.pose.preset.preview.scale";
    private static final String KEY_PRESET_PREVIEW_OFFSET = "playerdollmod.screen.pose.preset.preview.offset";
    private static final String KEY_TOAST_RESET_DEFAULT = "playerdollmod.screen.pose.toast.reset_default";
    private static final String KEY_TOAST_RESET_SCALE = "playerdollmod.screen.pose.toast.reset_scale";
    private static final String KEY_TOAST_RESET_OFFSET_X = "playerdollmod.screen.pose.toast.reset_offset_x";
    private static final String KEY_TOAST_RESET_OFFSET_Y = "playerdollmod.screen.pose.toast.reset_offset_y";
    private static final String KEY_TOAST_RESET_ROTATION = "playerdollmod.screen.pose.toast.reset_rotation";

    /**
     * Both textures are drawn stretched to the size given at the call site: the reset icon into a
     * 32 by 32 square, the background across the whole screen.
     */
    private static final class_2960 RESET_POSE_ICON = class_2960.method_60655("playerdollmod", "textures/gui/reset_pose.png");
    private static final class_2960 BACKGROUND_TEXTURE =
            class_2960.method_60655("playerdollmod", "textures/gui/background.png");

    /**
     * Upper bounds for the panel margins; getPanelArea shrinks them on small screens, down to
     * floors of 8, 18 and 34 GUI pixels.
     */
    private static final int PANEL_MARGIN = 22;
    private static final int TOP_MARGIN = 42;
    private static final int BOTTOM_MARGIN = 56;
    private static final int CARD_LABEL_OFFSET = 11;
    private static final int BUTTON_WIDTH = 90;
    private static final int BUTTON_HEIGHT = 20;
    private static final int QUICK_BUTTON_HEIGHT = 18;
    private static final int QUICK_BUTTON_GAP = 4;
    private static final int QUICK_BUTTON_ROW_GAP = 4;
    /**
     * pushUndoState drops the oldest undo entries once the stack exceeds this count.
     */
    private static final int HISTORY_LIMIT = 48;
    /**
     * Minimum gap between throttled pose packets to the server; forced syncs ignore it and restart
     * the window from the moment they are sent.
     */
    private static final long LIVE_PREVIEW_SYNC_INTERVAL_MS = 75L;
    private static final int PRESET_LIST_ROW_HEIGHT = 32;
    private static final int PRESET_DETAILS_HEIGHT = 138;
    private static final int PRESET_SECTION_HEADER_HEIGHT = 24;
    private static final int PRESET_SECTION_GAP = 14;
    private static final int SAVE_PROMPT_WIDTH = 236;
    private static final int SAVE_PROMPT_HEIGHT = 104;
    private static final int LOAD_PROMPT_WIDTH = 208;
    private static final int LOAD_PROMPT_HEIGHT = 244;
    /**
     * How long a save success or failure message stays visible after showPresetStatus.
     */
    private static final long PRESET_STATUS_DURATION_MS = 2200L;
    /**
     * Vertical shift in model units applied before the model rotation in both the drawn preview
     * and the picking matrices; compact layouts use -0.45 instead, and chibi dolls add
     * CHIBI_PREVIEW_OFFSET_Y on top.
     */
    private static final float MODEL_CENTER_OFFSET_Y = -0.55F;
    /**
     * Starting camera angles in degrees, also restored by the R key through resetPreviewView.
     */
    private static final float DEFAULT_VIEW_YAW = -20.0F;
    private static final float DEFAULT_VIEW_PITCH = -10.0F;
    /**
     * Right-drag orbits the camera by this many degrees per mouse pixel, so a 50 pixel horizontal
     * drag turns the view by 40 degrees.
     */
    private static final float VIEW_DRAG_SENSITIVITY = 0.8F;
    /**
     * Radians of rotation per pixel of mouse motion along a projected axis. A 10 pixel drag gives
     * 0.125 rad; with the method_25442 modifier it gives 0.04375, and with method_25441 it gives
     * 0.23125.
     */
    private static final float AXIS_DRAG_SENSITIVITY = 0.0125F;
    /**
     * The two multipliers stack when both modifiers are held, so the drag rate becomes 0.0125 ×
     * 0.35 × 1.85, roughly 0.0081 rad per pixel.
     */
    private static final float FINE_TUNE_MULTIPLIER = 0.35F;
    private static final float COARSE_TUNE_MULTIPLIER = 1.85F;
    /**
     * One arrow key press or one scroll notch turns the locked axis by 3 degrees, stored here in
     * radians.
     */
    private static final float ROTATION_NUDGE_STEP = (float)Math.toRadians(3.0D);
    /**
     * Part scale changes by this much per scroll notch, so one notch up takes 1.00 to 1.05.
     */
    private static final float PART_SCALE_SCROLL_STEP = 0.05F;
    /**
     * Part offsets are stored in sixteenths of a model unit, so moveSelectedPart divides this by
     * the zoom. The result is that a one-pixel drag shifts the part about one screen pixel in the
     * unrotated view.
     */
    private static final float PART_MOVE_DRAG_SCALE = 16.0F;
    /**
     * Camera pitch limits in degrees, so orbiting cannot flip the model upside down.
     */
    private static final float MIN_VIEW_PITCH = -65.0F;
    private static final float MAX_VIEW_PITCH = 65.0F;
    /**
     * Half length of each axis handle in model units, measured from the part centre in both
     * directions. That is 6.5 of the sixteen-unit pixels, so each handle spans 13 pixel units in
     * all.
     */
    private static final float AXIS_LENGTH = 6.5F / 16.0F;
    /**
     * A click or hover counts as hitting an axis handle only within this many screen pixels of its
     * projected segment.
     */
    private static final float AXIS_PICK_DISTANCE = 12.0F;
    /**
     * Screen pixels added on every side of a part's projected bounding box before pickScore treats
     * the mouse as inside it.
     */
    private static final float PART_PICK_PADDING = 6.0F;
    /**
     * The outer skin layer is scaled up by this factor around the current stack origin so it sits
     * just outside the base layer.
     */
    private static final float OUTER_LAYER_SCALE = 1.01F;
    /**
     * Chibi dolls shrink the body, arms and legs and enlarge the head. The same factors are used
     * for drawing and, through applyChibiLayerScale, for picking, so hit boxes line up with the
     * drawn parts.
     */
    private static final float CHIBI_BODY_SCALE = 0.55F;
    private static final float CHIBI_HEAD_SCALE = 1.4F;
    /**
     * Added to the preview centre offset for chibi dolls, which moves the smaller model within the
     * frame.
     */
    private static final float CHIBI_PREVIEW_OFFSET_Y = 0.35F;
    /**
     * Pixels kept clear at the top of the preview frame and the minimum gap to the controls area
     * below it.
     */
    private static final int PREVIEW_TOP_RESERVED_HEIGHT = 36;
    private static final int PREVIEW_BOTTOM_RESERVED_GAP = 10;
    /**
     * getModelPreviewArea never returns a preview shorter than this, even if it then overlaps the
     * controls area.
     */
    private static final int MIN_MODEL_PREVIEW_HEIGHT = 72;
    private static final int PREVIEW_SLIDER_TRACK = 1883261526;
    private static final int PREVIEW_SLIDER_FILL = -2570365;
    private static final int PREVIEW_SLIDER_THUMB = -1840656;
    private static final int PREVIEW_SLIDER_THUMB_ACTIVE = -657414;
    private static final int PREVIEW_SLIDER_SHADOW = 855638016;
    private static final int PREVIEW_SLIDER_VALUE_BG = -1206377165;
    private static final int PREVIEW_SLIDER_VALUE_BORDER = 1349418897;
    private static final int PREVIEW_SLIDER_VALUE_TEXT = -722691;
    /**
     * Rail thickness and thumb radius in GUI pixels, shared by all four sliders.
     */
    private static final int PREVIEW_SLIDER_RAIL_SIZE = 5;
    private static final int PREVIEW_SLIDER_THUMB_RADIUS = 5;
    /**
     * The scale and height sliders are this wide; the value labels get these fixed widths, and
     * getScaleSliderArea and the related layout methods reserve that space beside each track.
     */
    private static final int PREVIEW_SCALE_SLIDER_WIDTH = 18;
    private static final int PREVIEW_SCALE_VALUE_WIDTH = 46;
    private static final int PREVIEW_POSITION_SLIDER_HEIGHT = 18;
    private static final int PREVIEW_POSITION_VALUE_WIDTH = 56;
    private static final int PREVIEW_HEIGHT_VALUE_WIDTH = PREVIEW_POSITION_VALUE_WIDTH;
    private static final int PREVIEW_ROTATION_SLIDER_HEIGHT = 18;
    private static final int PREVIEW_ROTATION_VALUE_WIDTH = 48;
    private static final int PREVIEW_SLIDER_MARGIN = 16;
    /**
     * The reset button is a 40 pixel square hit area with a 32 pixel icon centred inside it.
     */
    private static final int PREVIEW_RESET_BUTTON_SIZE = 40;
    private static final int PREVIEW_RESET_ICON_SIZE = 32;
    /**
     * Lifetime of the toast shown after a slider reset.
     */
    private static final long PREVIEW_RESET_TOAST_DURATION_MS = 1800L;
    /**
     * Two clicks on the same slider's value label within this window count as a double click and
     * reset that slider.
     */
    private static final long PREVIEW_VALUE_DOUBLE_CLICK_MS = 350L;
    /**
     * Values the reset button and value-label double clicks write back into the pose; yaw is reset
     * to 0 directly in code.
     */
    private static final float DEFAULT_MODEL_SCALE = 1.0F;
    private static final float DEFAULT_MODEL_OFFSET_X = 0.0F;
    private static final float DEFAULT_MODEL_OFFSET_Y = 0.0F;

    private static final int COLOR_PANEL = -753722587;
    private static final int COLOR_PANEL_BORDER = -11179910;
    private static final int COLOR_PANEL_SHADE = 2132485424;
    private static final int COLOR_SECTION_BG = -1508302032;
    private static final int COLOR_SECTION_BORDER = 2019125370;
    private static final int COLOR_PREVIEW_BG = 538188580;
    private static final int COLOR_PREVIEW_FRAME = 1429818205;
    private static final int COLOR_HOVER = -856360965;
    private static final int COLOR_SELECTED = -744640;
    private static final int COLOR_SELECTED_FLOW = -1;
    private static final int COLOR_SELECTED_CENTER = -459777;
    private static final int COLOR_AXIS_X = -42406;
    private static final int COLOR_AXIS_Y = -11895809;
    private static final int COLOR_AXIS_Z = -2986753;
    private static final int COLOR_AXIS_ACTIVE = -1;
    private static final int COLOR_TEXT_MAIN = -1584230;
    private static final int COLOR_TEXT_SUB = -3615262;
    private static final int COLOR_TEXT_DIM = -6114364;
    private static final int COLOR_MODAL_SCRIM = -1342177280;
    private static final int COLOR_STATUS_SUCCESS = -3610957;
    private static final int COLOR_STATUS_ERROR = -22874;
    private static final int COLOR_PRESET_TAG_BG = -701877181;
    private static final int COLOR_PRESET_TAG_BORDER = -1519286628;
    private static final int COLOR_PRESET_TAG_TEXT = -722691;

    /**
     * Pairs of indices into the eight-point array built by projectCorners. The first four pairs
     * loop around the min-Z face (points 0 to 3), the next four around the max-Z face (points 4 to
     * 7), and the last four join matching corners of the two faces.
     */
    private static final int[][] CUBOID_EDGES = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0},
            {4, 5}, {5, 6}, {6, 7}, {7, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Screen that method_25419 switches back to, and the block position whose
     * PlayerDollBlockEntity receives local previews and whose position is sent in each
     * PosePayload.
     */
    private final class_437 parent;
    private final class_2338 pos;
    private final GameProfile previewProfile;
    /**
     * Skin inputs passed unchanged to PlayerDollRenderer.resolveSkin each time the snapshot or a
     * preview is built; null inputs are replaced with a random-UUID profile, an empty URL and an
     * empty array in the constructor.
     */
    private final String customSkinUrl;
    private final boolean customSkinSlim;
    private final byte[] customSkinData;
    private final boolean isChibi;
    /**
     * Both poses are allocated once and only ever filled through copyFrom, so other code may hold
     * them without the references changing.
     */
    private final PlayerDollPose originalPose = new PlayerDollPose();
    private final PlayerDollPose editingPose = new PlayerDollPose();

    /**
     * Set by the first syncLivePreview. method_25419 reverts the block to originalPose only when
     * this is set and closingWithSave is not, so closing before any edit sends nothing.
     */
    private boolean livePreviewStarted;
    private boolean closingWithSave;
    /**
     * Earliest time in milliseconds at which a throttled syncLivePreview may send to the server
     * again.
     */
    private long nextLivePreviewSyncAtMs;
    private boolean viewDragging;
    /**
     * previewZoom is the number of screen pixels per model unit; it is computed once from the
     * preview size and then only clamped on later rebuilds.
     */
    private boolean zoomInitialized;
    private float previewZoom;
    private float viewYaw = DEFAULT_VIEW_YAW;
    private float viewPitch = DEFAULT_VIEW_PITCH;
    /**
     * Pose captured when a left press on a part or axis primes a drag. On release it is compared
     * with editingPose to decide between recording an undo entry and a pending deselect.
     */
    private PlayerDollPose dragStartPose;
    private boolean poseDragPrimed;
    /**
     * Which slider is being dragged, and the pose before that drag, which becomes the undo entry
     * when the drag ends with a change.
     */
    private PreviewSlider activePreviewSlider;
    private PlayerDollPose sliderDragStartPose;
    /**
     * Slider and time of the last single click on a value label, used to detect a double click.
     */
    private PreviewSlider lastPreviewValueClickSlider;
    private long lastPreviewValueClickMs;
    /**
     * Set on left press over the reset button; the reset runs only if the release also lands on
     * the button.
     */
    private boolean previewResetPressed;
    private long previewResetToastUntilMs;
    private class_2561 previewResetToastText = class_2561.method_43473();
    /**
     * True when the press hit the already selected part with no axis locked. If that press ends
     * without any drag change, release clears the selection, so a second click on a part toggles
     * it off.
     */
    private boolean deselectOnRelease;
    /**
     * selectedPart with activeAxis null means move mode (or scale mode for scroll); with an axis
     * set, drags and nudges rotate around it. The hovered fields are recomputed every frame and
     * only drive highlight colours.
     */
    private PosePart selectedPart;
    private Axis activeAxis;
    private PosePart hoveredPart;
    private Axis hoveredAxis;
    /**
     * One cached player model reused for every preview draw; it is recreated only when the
     * resolved skin switches between slim and wide arms.
     */
    private class_591<class_1309> previewModel;
    private boolean previewSlimModel;
    /**
     * Screen-space projection of every part from the most recent ensureSnapshot. Picking, hover,
     * axis dragging and overlays all read it, so it must be rebuilt after any change to the pose,
     * zoom or view.
     */
    private PreviewSnapshot lastSnapshot = PreviewSnapshot.empty();

    /**
     * Newest entries sit at the head: push and pop work on the head, and pushUndoState trims from
     * the tail. Any new edit clears redoHistory.
     */
    private final Deque<PlayerDollPose> undoHistory = new ArrayDeque<>();
    private final Deque<PlayerDollPose> redoHistory = new ArrayDeque<>();
    /**
     * In-memory copy of the stored presets; selectedPresetIndex is -1 when nothing is selected,
     * and presetListScroll is the index of the first visible row.
     */
    private final List<PlayerDollPosePresetStore.PresetEntry> savedPresets = new ArrayList<>();
    private int selectedPresetIndex = -1;
    private int presetListScroll;

    /**
     * These references are filled by assignQuickButton as the quick buttons are created, and are
     * replaced each time the widgets are rebuilt.
     */
    private class_4185 savePresetButton;
    private class_4185 loadPresetButton;

    private class_4185 undoButton;
    private class_4185 redoButton;

    /**
     * Set only by openSavePrompt. It is preserved across widget rebuilds and turns every input
     * handler and the render pass into prompt-only mode.
     */
    private boolean savePromptOpen;
    private boolean loadPromptOpen;
    /**
     * Focus on the name field is deferred and applied on the next key, char or render call while
     * the save prompt is open.
     */
    private boolean focusPresetNameFieldPending;
    private class_342 presetNameField;
    private class_4185 confirmSavePromptButton;
    private class_4185 cancelSavePromptButton;
    private class_4185 confirmLoadPromptButton;
    private class_4185 cancelLoadPromptButton;

    /**
     * Message drawn under the title until presetStatusExpireAtMs passes.
     */
    private class_2561 presetStatusMessage = class_2561.method_43473();
    private int presetStatusColor = COLOR_STATUS_SUCCESS;
    private long presetStatusExpireAtMs;

    /**
     * Both pose copies are taken from the same incoming pose, so originalPose and editingPose
     * start equal and any later difference is an edit.
     */
    public PlayerDollPoseScreen(class_437 parent, class_2338 pos, GameProfile previewProfile, String customSkinUrl, boolean customSkinSlim, byte[] customSkinData, PlayerDollPose pose, boolean isChibi) {
        super(class_2561.method_43471(KEY_TITLE));
        this.parent = parent;
        this.pos = pos;
        // Without a profile, the preview falls back to a fresh random UUID with a fixed name on
        // every construction.
        this.previewProfile = previewProfile == null ? new GameProfile(UUID.randomUUID(), "T_alex") : previewProfile;
        this.customSkinUrl = customSkinUrl == null ? "" : customSkinUrl;
        this.customSkinSlim = customSkinSlim;
        this.customSkinData = customSkinData == null ? new byte[0] : customSkinData;
        this.isChibi = isChibi;
        this.originalPose.copyFrom(pose);
        this.editingPose.copyFrom(pose);
    }

    /**
     * Rebuilds every widget and the derived layout from scratch; state that must survive a rebuild
     * is read out first and put back after the widgets exist again.
     */
    @Override
    protected void method_25426() {
        // Captured before the preset list is reloaded and the name field is replaced, so a rebuild
        // keeps the highlighted preset and any half-typed preset name.
        String preservedSelectedPresetName = getSelectedPresetName();
        String preservedPresetNameInput = this.presetNameField != null ? this.presetNameField.method_1882() : "";
        boolean reopenSavePrompt = this.savePromptOpen;
        this.method_37067();
        PreviewArea panelArea = this.getPanelArea();
        boolean compactLayout = this.useCompactPoseLayout();
        int buttonsY = this.getPrimaryButtonsY(panelArea);

        // The preset list must be loaded before updatePresetButtons at the end, which enables the
        // load button only when the list is not empty.
        this.reloadSavedPresets(preservedSelectedPresetName);
        this.addQuickButtons(panelArea, buttonsY);

        // Compact layouts size the two primary buttons to a sixth of the panel, kept between 72
        // and 90. A 500 pixel wide panel gives 83.
        int primaryButtonWidth = compactLayout ? class_3532.method_15340(panelArea.width() / 6, 72, BUTTON_WIDTH) : BUTTON_WIDTH;
        int primaryButtonGap = compactLayout ? 8 : 12;
        // The two primary buttons sit either side of this x, separated by the gap: compact layouts
        // centre them on the panel, wide layouts on the screen.
        int primaryButtonsCenterX = this.useCompactPoseLayout() ? Math.round(panelArea.centerX()) : this.field_22789 / 2;

        // Left primary button: closes through method_25419, which reverts the live preview unless
        // a save is in progress.
        this.method_37063(class_4185.method_46430(class_5244.field_24335, button -> this.method_25419())
                .method_46434(primaryButtonsCenterX - primaryButtonWidth - (primaryButtonGap / 2), buttonsY, primaryButtonWidth, BUTTON_HEIGHT)
                .method_46431());
        // Right primary button: saves and closes through saveAndClose.
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> this.saveAndClose())
                .method_46434(primaryButtonsCenterX + (primaryButtonGap / 2), buttonsY, primaryButtonWidth, BUTTON_HEIGHT)
                .method_46431());

        // The prompt widgets are created but never passed to method_37063, so they are drawn and
        // fed input by hand in the render and input handlers.
        this.initSavePromptWidgets(preservedPresetNameInput);
        this.initLoadPromptWidgets();
        // Reopening restores the prompt and re-arms focus on the name field; otherwise the flag is
        // cleared.
        if (reopenSavePrompt) {
            this.openSavePrompt(preservedPresetNameInput);
        } else {
            this.savePromptOpen = false;
        }
        // The load prompt is always closed by a rebuild.
        this.loadPromptOpen = false;

        // The default zoom is applied only on the first build; later rebuilds keep the user's zoom
        // and only clamp it to the new preview bounds.
        if (!this.zoomInitialized) {
            this.previewZoom = this.getDefaultPreviewZoom(this.getModelPreviewArea());
            this.zoomInitialized = true;
        }
        this.clampPreviewZoom();
        // The history and preset buttons were just recreated with default state, so their enabled
        // flags are set again from the stacks and the preset list.
        this.updateHistoryButtons();
        this.updatePresetButtons();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Reverts both the block entity and the server to originalPose unless the close came through
     * saveAndClose, then returns to the parent screen when field_22787 is present.
     */
    @Override
    public void method_25419() {
        if (!this.closingWithSave && this.livePreviewStarted) {
            this.restoreOriginalPosePreview();
        }
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        } else {
            super.method_25419();
        }
    }

    /**
     * Key handling runs in priority order: the save prompt, the load prompt, undo and redo chords,
     * Escape to deselect, R to reset the camera, axis hotkeys and arrow nudges, Enter to save, and
     * finally the superclass.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the save prompt is open, keys go only to the prompt. Unhandled keys return false
        // without reaching the editor shortcuts or the superclass.
        if (this.savePromptOpen) {
            // The first key after opening the prompt moves focus into the name field before the
            // field sees the key.
            this.focusPresetNameFieldIfNeeded();
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.closeSavePrompt();
                return true;
            }
            if (this.presetNameField != null && this.presetNameField.method_25404(keyCode, scanCode, modifiers)) {
                this.updateSavePromptButtons();
                return true;
            }
            // Enter confirms only while the confirm button is enabled, which
            // updateSavePromptButtons ties to a non-blank trimmed name.
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                    && this.confirmSavePromptButton != null
                    && this.confirmSavePromptButton.field_22763) {
                this.confirmSavePrompt();
                return true;
            }
            return false;
        }

        // While the load prompt is open, Escape closes it, the up and down arrows move the
        // selection one row and scroll it into view, and Enter loads.
        if (this.loadPromptOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.closeLoadPrompt();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_UP) {
                this.moveSelectedPreset(-1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_DOWN) {
                this.moveSelectedPreset(1);
                return true;
            }
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                    && this.confirmLoadPromptButton != null
                    && this.confirmLoadPromptButton.field_22763) {
                this.confirmLoadPrompt();
                return true;
            }
            return false;
        }

        // With the method_25441 modifier held, Z undoes, or redoes when method_25442 is also held,
        // and Y always redoes. These return before the axis hotkeys below, which also use X, Y and
        // Z.
        if (method_25441()) {
            if (keyCode == GLFW.GLFW_KEY_Z) {
                if (method_25442()) {
                    this.redoPose();
                } else {
                    this.undoPose();
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_Y) {
                this.redoPose();
                return true;
            }
        }

        // Escape with a selection or axis only clears them, so the screen stays open; without a
        // selection it falls through to the superclass.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && (this.selectedPart != null || this.activeAxis != null)) {
            this.clearSelection();
            return true;
        }

        // R resets the camera yaw, pitch and zoom, with or without a selection.
        if (keyCode == GLFW.GLFW_KEY_R) {
            this.resetPreviewView();
            return true;
        }

        // Axis hotkeys need a selected part. Choosing an axis switches the part from move or scale
        // mode into rotation mode and cancels any pending deselect on release.
        if (!method_25441() && this.selectedPart != null) {
            Axis axisHotkey = this.getAxisHotkey(keyCode);
            if (axisHotkey != null) {
                this.activeAxis = axisHotkey;
                this.deselectOnRelease = false;
                return true;
            }

            // Arrow keys nudge only when an axis is locked; otherwise they fall through to the
            // Enter check and the superclass.
            int nudgeDirection = this.getRotationNudgeDirection(keyCode);
            if (this.activeAxis != null && nudgeDirection != 0) {
                this.nudgeSelectedAxis(nudgeDirection);
                return true;
            }
        }

        // Enter outside any prompt saves and closes, even while a part is selected.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            this.saveAndClose();
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Clicks are routed in order: the save prompt, the load prompt, the reset button and sliders
     * for the left button, the screen widgets, and then picking inside the model preview.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The save prompt consumes every click: a click on the name field focuses it, the two
        // buttons handle their own clicks, a click outside the prompt box closes it, and any other
        // click inside only unfocuses the field.
        if (this.savePromptOpen) {
            if (this.presetNameField != null && this.presetNameField.method_25405(mouseX, mouseY)) {
                this.focusPresetNameField();
                this.presetNameField.method_25402(mouseX, mouseY, button);
                return true;
            }
            if (this.confirmSavePromptButton != null && this.confirmSavePromptButton.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (this.cancelSavePromptButton != null && this.cancelSavePromptButton.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (!this.getSavePromptArea().contains(mouseX, mouseY)) {
                this.closeSavePrompt();
                return true;
            }
            if (this.presetNameField != null) {
                this.presetNameField.method_25365(false);
            }
            return true;
        }

        // The load prompt also consumes every click, even outside its box. Only its two buttons
        // and the preset list react.
        if (this.loadPromptOpen) {
            if (this.confirmLoadPromptButton != null && this.confirmLoadPromptButton.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (this.cancelLoadPromptButton != null && this.cancelLoadPromptButton.method_25402(mouseX, mouseY, button)) {
                return true;
            }
            if (this.handlePresetListClick(mouseX, mouseY, this.getLoadPromptListContentArea())) {
                return true;
            }
            return true;
        }

        // Preview overlay controls are checked before the superclass so their hit areas win over
        // anything behind them. The reset button only records the press here and acts on release.
        PreviewArea area = this.getModelPreviewArea();
        if (button == 0) {
            if (this.getPreviewResetButtonArea(this.getControlsArea(this.getPanelArea())).contains(mouseX, mouseY)) {
                this.previewResetPressed = true;
                return true;
            }

            // Value labels are tested before the slider tracks, because a label click counts
            // towards a double-click reset and must not start a drag.
            PreviewSlider clickedValue = this.pickPreviewSliderValue(area, mouseX, mouseY);
            if (clickedValue != null) {
                this.handlePreviewSliderValueClick(clickedValue);
                return true;
            }

            PreviewSlider clickedSlider = this.pickPreviewSlider(area, mouseX, mouseY);
            if (clickedSlider != null) {
                this.beginPreviewSliderDrag(clickedSlider, mouseX, mouseY);
                return true;
            }
        }

        // Quick buttons and primary buttons get the click before any part picking.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }

        if (!area.contains(mouseX, mouseY)) {
            return false;
        }

        // Refreshes the projection so that picking uses the current pose, zoom and camera.
        this.ensureSnapshot(area);
        // The right button only starts a camera orbit; method_25403 applies it and method_25406
        // ends it.
        if (button == 1) {
            this.viewDragging = true;
            return true;
        }

        if (button == 0) {
            // Axis handles are tested before parts so a handle overlapping another part still
            // wins. Hitting one locks that axis and primes a rotation drag.
            Axis clickedAxis = this.pickAxis(mouseX, mouseY);
            if (this.selectedPart != null && clickedAxis != null) {
                this.activeAxis = clickedAxis;
                this.beginPoseDrag(mouseX, mouseY);
                this.deselectOnRelease = false;
                return true;
            }

            // A left click on empty preview space drops the selection.
            PosePart clickedPart = this.pickPart(mouseX, mouseY);
            if (clickedPart == null) {
                this.clearSelection();
                return true;
            }

            // Clicking a different part selects it in move mode with no axis. Clicking the same
            // part keeps its locked axis if there is one, and without one arms deselectOnRelease.
            // For example, with HEAD selected and no axis, a second click on HEAD deselects on
            // release unless the mouse moves.
            boolean samePart = clickedPart == this.selectedPart;
            boolean keepLockedAxis = samePart && this.activeAxis != null;
            this.selectedPart = clickedPart;
            if (!samePart) {
                this.activeAxis = null;
            }

            this.beginPoseDrag(mouseX, mouseY);
            this.deselectOnRelease = samePart && !keepLockedAxis;
            return true;
        }

        // Reached only for mouse buttons other than left and right inside the preview.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Drag events are routed in order: camera orbit (right button), slider drags, the superclass,
     * then part move or rotation with the left button.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // While a prompt is open, drags are swallowed so the pose and camera cannot change behind
        // it.
        if (this.isModalOpen()) {
            return true;
        }
        // Yaw passes through class_3532.method_15393 and pitch is kept between -65 and 65; both
        // take 0.8 degrees per pixel.
        if (this.viewDragging && button == 1) {
            this.viewYaw = class_3532.method_15393(this.viewYaw + (float)deltaX * VIEW_DRAG_SENSITIVITY);
            this.viewPitch = class_3532.method_15363(this.viewPitch + (float)deltaY * VIEW_DRAG_SENSITIVITY, MIN_VIEW_PITCH, MAX_VIEW_PITCH);
            return true;
        }

        // Slider drags place the value at the mouse position rather than adding the delta, so the
        // thumb follows the cursor.
        if (this.activePreviewSlider != null && button == 0) {
            this.updatePreviewSliderDrag(mouseX, mouseY);
            return true;
        }

        if (super.method_25403(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }

        // Needs a press that primed a drag on a part. With no axis locked, the drag moves the
        // part, and any movement cancels the pending deselect.
        if (this.poseDragPrimed && this.selectedPart != null && button == 0) {
            if (this.activeAxis == null) {
                this.moveSelectedPart((float)deltaX, (float)deltaY);
                this.deselectOnRelease = false;
                return true;
            }

            // Without a projection for the part or axis, the drag is consumed so it does not fall
            // through.
            PartProjection projection = this.lastSnapshot.part(this.selectedPart);
            if (projection == null) {
                return true;
            }

            AxisProjection axisProjection = projection.axes().get(this.activeAxis);
            if (axisProjection == null) {
                return true;
            }

            // The mouse delta is projected onto the on-screen direction of the locked axis, so
            // moving along the drawn handle turns the part and moving across it does almost
            // nothing. For example, a handle drawn to the right with an 8 pixel rightward drag
            // gives 8 × 0.0125 = 0.1 rad.
            float delta = axisProjection.dragAmount((float)deltaX, (float)deltaY) * this.getRotationDragSensitivity();
            // Near-zero amounts, such as a drag exactly across the handle, leave the pose and the
            // throttled send untouched.
            if (Math.abs(delta) <= 0.00001F) {
                return true;
            }

            // The raw angle is added and then limited by clampPose. The server send is throttled
            // here, and the undo entry and a forced send happen on release.
            this.selectedPart.addRotation(this.editingPose, this.activeAxis, delta);
            this.editingPose.clampPose();
            this.syncLivePreview(false);
            // Rotating the part moves its own axis handles, so the projection is rebuilt for the
            // next drag event.
            this.ensureSnapshot(this.getModelPreviewArea());
            return true;
        }

        return false;
    }

    /**
     * Release handling ends exactly one gesture: orbit, slider drag, reset-button press, or part
     * drag, in that priority.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Prompts swallow releases, which leaves any in-progress orbit or drag flag set until a
        // release arrives with the prompt closed.
        if (this.isModalOpen()) {
            return true;
        }
        if (button == 1 && this.viewDragging) {
            this.viewDragging = false;
            return true;
        }

        // Ending a slider drag records one undo entry for the whole drag and forces a server send.
        if (button == 0 && this.activePreviewSlider != null) {
            this.finishPreviewSliderDrag();
            return true;
        }

        // The reset fires only when the press began on the button and the release lands on it too;
        // dragging off cancels it.
        if (button == 0 && this.previewResetPressed) {
            this.previewResetPressed = false;
            if (this.getPreviewResetButtonArea(this.getControlsArea(this.getPanelArea())).contains(mouseX, mouseY)) {
                this.resetManualPreviewSliders();
            }
            return true;
        }

        if (super.method_25406(mouseX, mouseY, button)) {
            return true;
        }

        // A part drag that changed the pose becomes one undo entry holding the pose from the
        // press, clears redo and forces the final pose to the server even inside the throttle
        // window. A click with no change applies the pending deselect instead.
        if (button == 0 && this.poseDragPrimed) {
            if (this.dragStartPose != null && !posesEqual(this.dragStartPose, this.editingPose)) {
                this.pushUndoState(this.dragStartPose);
                this.redoHistory.clear();
                this.syncLivePreview(true);
            } else if (this.deselectOnRelease) {
                this.clearSelection();
            }

            this.poseDragPrimed = false;
            this.deselectOnRelease = false;
            this.dragStartPose = null;
            this.updateHistoryButtons();
            return true;
        }

        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Wheel input goes to the prompts first, then the widgets, then the preview, where it nudges
     * the locked axis, scales the selected part group or zooms, in that order.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The save prompt absorbs the wheel.
        if (this.savePromptOpen) {
            return true;
        }

        // The load prompt scrolls its list when the pointer is over it and absorbs the wheel
        // everywhere else.
        if (this.loadPromptOpen) {
            if (this.handlePresetListScroll(mouseX, mouseY, verticalAmount, this.getLoadPromptListContentArea())) {
                return true;
            }
            return true;
        }

        if (super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }

        // A horizontal-only scroll or a scroll outside the preview is left unhandled.
        if (!this.getModelPreviewArea().contains(mouseX, mouseY) || verticalAmount == 0.0D) {
            return false;
        }

        // The projection is refreshed first so pickPart can test whether the pointer is over the
        // selected part.
        this.ensureSnapshot(this.getModelPreviewArea());
        // The axis nudge applies only with an axis locked and the pointer over that same part;
        // each notch is a separate undo entry with a forced send.
        if (this.selectedPart != null
                && this.activeAxis != null
                && this.pickPart(mouseX, mouseY) == this.selectedPart) {
            this.nudgeSelectedAxis((float)verticalAmount);
            return true;
        }

        // Without a locked axis, a selected body, head, arm or leg takes the scroll as a scale
        // change for its whole group. MODEL or no selection falls through to zoom.
        if (this.nudgeSelectedPartScale((float)verticalAmount)) {
            return true;
        }

        // Each zoom notch changes the zoom by 6 percent of its value, but by at least 10. At zoom
        // 200 one notch up gives 212; at zoom 100 it gives 110. The result is then clamped to the
        // preview bounds.
        this.previewZoom += (float)verticalAmount * Math.max(10.0F, this.previewZoom * 0.06F);
        this.clampPreviewZoom();
        return true;
    }

    /**
     * Overridden with an empty body; method_25394 paints its own background texture and dimming
     * layer instead.
     */
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
    }

    public void method_52752(class_332 guiGraphics) {
    }

    /**
     * Draws one frame. Hover state is updated first, then the background, panel and model unless a
     * slider drag is in progress, then the widgets and text, and finally whichever prompt is open.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        PreviewArea panelArea = this.getPanelArea();
        PreviewArea modelArea = this.getModelPreviewArea();
        PreviewArea controlsArea = this.getControlsArea(panelArea);
        // Zoom is clamped every frame because the preview bounds depend on the current screen
        // size.
        this.clampPreviewZoom();

        // Without a prompt, hover picking runs against a fresh snapshot. With a prompt open, hover
        // is cleared, and the save prompt also applies any pending focus.
        if (!this.savePromptOpen && !this.loadPromptOpen) {
            this.ensureSnapshot(modelArea);
            this.hoveredPart = modelArea.contains(mouseX, mouseY) ? this.pickPart(mouseX, mouseY) : null;
            this.hoveredAxis = modelArea.contains(mouseX, mouseY) ? this.pickAxis(mouseX, mouseY) : null;
        } else if (!this.savePromptOpen) {
            this.hoveredPart = null;
            this.hoveredAxis = null;
        } else {
            this.focusPresetNameFieldIfNeeded();
            this.hoveredPart = null;
            this.hoveredAxis = null;
        }

        // While any of the four overlay sliders is being dragged, the background, panel, frames,
        // model, overlay, title and hints are all skipped, leaving only the sliders drawn over
        // whatever is behind the screen.
        boolean positionScrubVisible = this.isPositionScrubVisible();
        if (!positionScrubVisible) {
            guiGraphics.method_25290(BACKGROUND_TEXTURE, 0, 0, 0.0F, 0.0F, this.field_22789, this.field_22790, this.field_22789, this.field_22790);
            guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xCC000000);
            this.renderPanel(guiGraphics, panelArea);
            this.renderPreviewFrame(guiGraphics, modelArea);
            this.renderControlsFrame(guiGraphics, controlsArea);
            this.renderPreviewResetButton(guiGraphics, this.getPreviewResetButtonArea(controlsArea), this.previewResetPressed);
        }

        // With the load prompt open, the preview shows the selected preset with value chips
        // instead of the editing pose, and the overlay sliders are hidden.
        if (!this.savePromptOpen) {
            if (this.loadPromptOpen) {
                this.renderLoadPromptPreview(guiGraphics, modelArea);
            } else {
                if (!positionScrubVisible) {
                    this.renderPreview(guiGraphics, modelArea);
                    this.renderOverlay(guiGraphics);
                }
                this.renderPreviewSliders(guiGraphics, modelArea);
            }
        }

        // The superclass draws the widgets added through method_37063 above the panel. The title,
        // the selection line and four hints follow, the hints anchored to the panel's left and
        // right edges.
        if (!positionScrubVisible) {
            super.method_25394(guiGraphics, mouseX, mouseY, delta);
            guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, COLOR_TEXT_MAIN);
            class_2561 selectionText = this.getSelectionText();
            guiGraphics.method_27534(this.field_22793, selectionText, this.field_22789 / 2, 26, COLOR_TEXT_SUB);

            int leftHintX = panelArea.left() + 8;
            int rightHintX = panelArea.right() - 8;
            int topHintY = panelArea.top() + 8;
            int bottomHintY = topHintY + 22;
            this.drawTopHint(guiGraphics, leftHintX, topHintY, class_2561.method_43471(KEY_HINT_SELECT), false);
            this.drawTopHint(guiGraphics, leftHintX, bottomHintY, class_2561.method_43471(KEY_HINT_AXIS), false);
            this.drawTopHint(guiGraphics, rightHintX, topHintY, class_2561.method_43471(KEY_HINT_CAMERA), true);
            this.drawTopHint(guiGraphics, rightHintX, bottomHintY, class_2561.method_43471(KEY_HINT_ZOOM), true);
            this.renderPresetStatus(guiGraphics);
        }

        // Prompts are drawn last, on raised layers, so they cover the editor.
        if (this.savePromptOpen) {
            this.renderSavePrompt(guiGraphics, mouseX, mouseY, delta);
        }

        if (this.loadPromptOpen) {
            this.renderLoadPrompt(guiGraphics, mouseX, mouseY, delta);
        }
        if (!this.savePromptOpen && !this.loadPromptOpen) {
            this.renderPreviewResetToast(guiGraphics, panelArea, modelArea);
        }

    }

    /**
     * The flag is set before method_25419 runs, so the close keeps the edited pose; the forced
     * sync sends it even if a throttled send happened just before.
     */
    private void saveAndClose() {
        this.closingWithSave = true;
        this.syncLivePreview(true);
        this.method_25419();
    }

    /**
     * Applies a whole target pose as one undoable step: the current pose is snapshotted, the
     * target is copied in, and the selection is dropped because the old handles no longer match.
     * The undo entry is pushed only when something actually changed. The server send here is
     * throttled.
     */
    private void applyPoseChange(PlayerDollPose targetPose) {
        PlayerDollPose previousPose = copyPose(this.editingPose);
        this.editingPose.copyFrom(targetPose);
        this.clearSelection();
        if (!posesEqual(previousPose, this.editingPose)) {
            this.pushUndoState(previousPose);
            this.redoHistory.clear();
        }
        this.syncLivePreview(false);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Stores a copy so later edits cannot change the history entry. For example, the 49th push in
     * a row leaves 48 entries after the oldest is removed from the tail.
     */
    private void pushUndoState(PlayerDollPose pose) {
        this.undoHistory.push(copyPose(pose));
        while (this.undoHistory.size() > HISTORY_LIMIT) {
            this.undoHistory.removeLast();
        }
    }

    /**
     * The buttons are enabled from whether each stack is empty; null checks cover calls made
     * before the buttons exist.
     */
    private void updateHistoryButtons() {
        if (this.undoButton != null) {
            this.undoButton.field_22763 = !this.undoHistory.isEmpty();
        }
        if (this.redoButton != null) {
            this.redoButton.field_22763 = !this.redoHistory.isEmpty();
        }
    }

    /**
     * Save is always enabled, and load only when at least one preset exists; the load prompt's
     * confirm state is refreshed as well.
     */
    private void updatePresetButtons() {
        if (this.savePresetButton != null) {
            this.savePresetButton.field_22763 = true;
        }
        if (this.loadPresetButton != null) {
            this.loadPresetButton.field_22763 = !this.savedPresets.isEmpty();
        }
        this.updateLoadPromptButtons();
    }

    /**
     * The local block entity always gets the pose at once. The server gets it only when forced or
     * when 75 ms have passed since the last send. For example, after a send at t=1000, a drag
     * event at t=1040 updates only locally and one at t=1080 sends again.
     */
    private void syncLivePreview(boolean forceServerSync) {
        this.applyLocalPreviewPose(this.editingPose);
        long now = class_156.method_658();
        if (forceServerSync || now >= this.nextLivePreviewSyncAtMs) {
            this.sendPoseToServer(this.editingPose);
            this.nextLivePreviewSyncAtMs = now + LIVE_PREVIEW_SYNC_INTERVAL_MS;
        }
        this.livePreviewStarted = true;
    }

    /**
     * Sends originalPose unconditionally, ignoring the throttle, and pushes the next throttled
     * send 75 ms out.
     */
    private void restoreOriginalPosePreview() {
        this.applyLocalPreviewPose(this.originalPose);
        this.sendPoseToServer(this.originalPose);
        this.nextLivePreviewSyncAtMs = class_156.method_658() + LIVE_PREVIEW_SYNC_INTERVAL_MS;
    }

    /**
     * Writes the pose straight into the client-side block entity at pos so the placed doll matches
     * the editor before the server answers; nothing happens without a loaded level or when the
     * block entity there is another type.
     */
    private void applyLocalPreviewPose(PlayerDollPose pose) {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            return;
        }
        if (this.field_22787.field_1687.method_8321(this.pos) instanceof PlayerDollBlockEntity be) {
            be.getPose().copyFrom(pose);
        }
    }

    /**
     * Each packet carries its own fresh PlayerDollPose, so later in-place edits to editingPose
     * cannot reach the object handed to ClientPlayNetworking.send.
     */
    private void sendPoseToServer(PlayerDollPose pose) {
        PlayerDollPose poseToSend = new PlayerDollPose();
        poseToSend.copyFrom(pose);
        ClientPlayNetworking.send(new PlayerDollMod.PosePayload(this.pos, poseToSend));
    }

    private static PlayerDollPose copyPose(PlayerDollPose source) {
        PlayerDollPose copy = new PlayerDollPose();
        copy.copyFrom(source);
        return copy;
    }

    /**
     * Compares every pose field with Float.compare, which treats NaN as equal to NaN but 0.0 and
     * -0.0 as different. Undo recording, drag-end checks and reset no-ops depend on this list, so
     * a pose field missing from it would make changes to that field invisible to history.
     */
    private static boolean posesEqual(PlayerDollPose first, PlayerDollPose second) {
        return Float.compare(first.modelScale, second.modelScale) == 0
                && Float.compare(first.bodyScale, second.bodyScale) == 0
                && Float.compare(first.headScale, second.headScale) == 0
                && Float.compare(first.armScale, second.armScale) == 0
                && Float.compare(first.legScale, second.legScale) == 0
                && Float.compare(first.flattenY, second.flattenY) == 0
                && Float.compare(first.widthScale, second.widthScale) == 0
                && Float.compare(first.modelPitch, second.modelPitch) == 0
                && Float.compare(first.modelYaw, second.modelYaw) == 0
                && Float.compare(first.modelRoll, second.modelRoll) == 0
                && Float.compare(first.bodyPitch, second.bodyPitch) == 0
                && Float.compare(first.bodyYaw, second.bodyYaw) == 0
                && Float.compare(first.bodyRoll, second.bodyRoll) == 0
                && Float.compare(first.headYaw, second.headYaw) == 0
                && Float.compare(first.headPitch, second.headPitch) == 0
                && Float.compare(first.headRoll, second.headRoll) == 0
                && Float.compare(first.leftArmPitch, second.leftArmPitch) == 0
                && Float.compare(first.leftArmYaw, second.leftArmYaw) == 0
                && Float.compare(first.leftArmRoll, second.leftArmRoll) == 0
                && Float.compare(first.rightArmPitch, second.rightArmPitch) == 0
                && Float.compare(first.rightArmYaw, second.rightArmYaw) == 0
                && Float.compare(first.rightArmRoll, second.rightArmRoll) == 0
                && Float.compare(first.leftLegPitch, second.leftLegPitch) == 0
                && Float.compare(first.leftLegYaw, second.leftLegYaw) == 0
                && Float.compare(first.leftLegRoll, second.leftLegRoll) == 0
                && Float.compare(first.rightLegPitch, second.rightLegPitch) == 0
                && Float.compare(first.rightLegYaw, second.rightLegYaw) == 0
                && Float.compare(first.rightLegRoll, second.rightLegRoll) == 0
                && Float.compare(first.bodyOffsetX, second.bodyOffsetX) == 0
                && Float.compare(first.bodyOffsetY, second.bodyOffsetY) == 0
                && Float.compare(first.headOffsetX, second.headOffsetX) == 0
                && Float.compare(first.headOffsetY, second.headOffsetY) == 0
                && Float.compare(first.leftArmOffsetX, second.leftArmOffsetX) == 0
                && Float.compare(first.leftArmOffsetY, second.leftArmOffsetY) == 0
                && Float.compare(first.rightArmOffsetX, second.rightArmOffsetX) == 0
                && Float.compare(first.rightArmOffsetY, second.rightArmOffsetY) == 0
                && Float.compare(first.leftLegOffsetX, second.leftLegOffsetX) == 0
                && Float.compare(first.leftLegOffsetY, second.leftLegOffsetY) == 0
                && Float.compare(first.rightLegOffsetX, second.rightLegOffsetX) == 0
                && Float.compare(first.rightLegOffsetY, second.rightLegOffsetY) == 0
                && Float.compare(first.offsetX, second.offsetX) == 0
                && Float.compare(first.offsetY, second.offsetY) == 0
                && Float.compare(first.offsetZ, second.offsetZ) == 0;
    }

    private void applyPreset(PlayerDollPose presetPose) {
        this.applyPoseChange(presetPose);
    }

    private void restoreOriginalPose() {
        this.applyPoseChange(this.originalPose);
    }

    /**
     * Opens the save prompt prefilled with the selected preset's name, so confirming without
     * typing overwrites that preset.
     */
    private void saveCurrentPreset() {
        this.openSavePrompt(this.getSelectedPresetName());
    }

    /**
     * Switches to a separate PlayerDollPresetLoadScreen with this screen as its parent, passing
     * the skin data and the currently selected preset name.
     */
    private void loadSavedPreset() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(new PlayerDollPresetLoadScreen(this, this.previewProfile, this.customSkinUrl, this.customSkinSlim, this.customSkinData, this.getSelectedPresetName(), this.isChibi));
        }
    }

    /**
     * Each slider setter clamps to the pose's own limits and then runs clampPose. The send is
     * throttled, and undo is left to finishPreviewSliderDrag so a whole drag becomes one history
     * entry.
     */
    private void setModelScaleFromSlider(float value) {
        this.editingPose.modelScale = class_3532.method_15363(value, PlayerDollPose.MIN_MODEL_SCALE, PlayerDollPose.MAX_MODEL_SCALE);
        this.editingPose.clampPose();
        this.syncLivePreview(false);
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    private void setModelOffsetXFromSlider(float value) {
        this.editingPose.offsetX = class_3532.method_15363(value, PlayerDollPose.MIN_OFFSET_XZ, PlayerDollPose.MAX_OFFSET_XZ);
        this.editingPose.clampPose();
        this.syncLivePreview(false);
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    private void setModelOffsetYFromSlider(float value) {
        this.editingPose.offsetY = class_3532.method_15363(value, PlayerDollPose.MIN_OFFSET_Y, PlayerDollPose.MAX_OFFSET_Y);
        this.editingPose.clampPose();
        this.syncLivePreview(false);
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Yaw is kept within ±π radians, matching the range getRotationSliderValue maps onto the
     * track.
     */
    private void setModelYawFromSlider(float value) {
        this.editingPose.modelYaw = class_3532.method_15363(value, -3.1415927F, 3.1415927F);
        this.editingPose.clampPose();
        this.syncLivePreview(false);
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Resets one slider's pose field, records it as its own undo step when it changed, and always
     * shows a toast naming that slider, even when the value was already at its default.
     */
    private void resetPreviewSliderValue(PreviewSlider slider) {
        PlayerDollPose previousPose = copyPose(this.editingPose);
        switch (slider) {
            case SCALE -> this.editingPose.modelScale = DEFAULT_MODEL_SCALE;
            case OFFSET_X -> this.editingPose.offsetX = DEFAULT_MODEL_OFFSET_X;
            case OFFSET_Y -> this.editingPose.offsetY = DEFAULT_MODEL_OFFSET_Y;
            case ROTATION_Y -> this.editingPose.modelYaw = 0.0F;
        }
        this.applyManualSliderReset(previousPose);
        this.showPreviewResetToast(this.getSliderResetToastText(slider));
    }

    /**
     * The reset button restores scale, both offsets and yaw together as a single undo step.
     */
    private void resetManualPreviewSliders() {
        PlayerDollPose previousPose = copyPose(this.editingPose);
        this.editingPose.modelScale = DEFAULT_MODEL_SCALE;
        this.editingPose.offsetX = DEFAULT_MODEL_OFFSET_X;
        this.editingPose.offsetY = DEFAULT_MODEL_OFFSET_Y;
        this.editingPose.modelYaw = 0.0F;
        this.applyManualSliderReset(previousPose);
        this.showPreviewResetToast(class_2561.method_43471(KEY_TOAST_RESET_DEFAULT));
    }

    /**
     * Shared tail of both reset paths: if clamping leaves the pose equal to the earlier copy,
     * neither history nor the server is touched; otherwise the change is recorded and sent at
     * once.
     */
    private void applyManualSliderReset(PlayerDollPose previousPose) {
        this.editingPose.clampPose();
        if (posesEqual(previousPose, this.editingPose)) {
            return;
        }

        this.pushUndoState(previousPose);
        this.redoHistory.clear();
        this.syncLivePreview(true);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * A null text is stored as an empty component; renderPreviewResetToast later replaces empty
     * text with the default reset message.
     */
    private void showPreviewResetToast(class_2561 text) {
        this.previewResetToastText = text == null ? class_2561.method_43473() : text;
        this.previewResetToastUntilMs = class_156.method_658() + PREVIEW_RESET_TOAST_DURATION_MS;
    }

    private class_2561 getSliderResetToastText(PreviewSlider slider) {
        return switch (slider) {
            case SCALE -> class_2561.method_43471(KEY_TOAST_RESET_SCALE);
            case OFFSET_X -> class_2561.method_43471(KEY_TOAST_RESET_OFFSET_X);
            case OFFSET_Y -> class_2561.method_43471(KEY_TOAST_RESET_OFFSET_Y);
            case ROTATION_Y -> class_2561.method_43471(KEY_TOAST_RESET_ROTATION);
        };
    }

    /**
     * The first click on a value label only records which slider and when. A second click on the
     * same label within 350 ms resets it and clears the record, so a third click starts a new
     * pair. Clicks at t=1000 and t=1300 reset; clicks at t=1000 and t=1400 do not.
     */
    private void handlePreviewSliderValueClick(PreviewSlider slider) {
        long now = class_156.method_658();
        if (this.lastPreviewValueClickSlider == slider && now - this.lastPreviewValueClickMs <= PREVIEW_VALUE_DOUBLE_CLICK_MS) {
            this.resetPreviewSliderValue(slider);
            this.lastPreviewValueClickSlider = null;
            this.lastPreviewValueClickMs = 0L;
            return;
        }

        this.lastPreviewValueClickSlider = slider;
        this.lastPreviewValueClickMs = now;
    }

    /**
     * The pose before the press is copied for undo, and the value jumps to the click position at
     * once, so clicking anywhere on a track sets it.
     */
    private void beginPreviewSliderDrag(PreviewSlider slider, double mouseX, double mouseY) {
        this.activePreviewSlider = slider;
        this.sliderDragStartPose = copyPose(this.editingPose);
        this.updatePreviewSliderDrag(mouseX, mouseY);
    }

    /**
     * Vertical sliders (scale, height) read the mouse y, and horizontal ones (offset x, yaw) read
     * the mouse x. The track bounds are recomputed from the current preview area on every event.
     */
    private void updatePreviewSliderDrag(double mouseX, double mouseY) {
        if (this.activePreviewSlider == null) {
            return;
        }

        switch (this.activePreviewSlider) {
            case SCALE -> this.setModelScaleFromSlider(this.getScaleSliderValue(this.getScaleSliderArea(this.getModelPreviewArea()), mouseY));
            case OFFSET_X -> this.setModelOffsetXFromSlider(this.getOffsetSliderValue(this.getPositionSliderArea(this.getModelPreviewArea()), mouseX));
            case OFFSET_Y -> this.setModelOffsetYFromSlider(this.getHeightSliderValue(this.getHeightSliderArea(this.getModelPreviewArea()), mouseY));
            case ROTATION_Y -> this.setModelYawFromSlider(this.getRotationSliderValue(this.getRotationSliderArea(this.getModelPreviewArea()), mouseX));
        }
    }

    /**
     * Always clears the active slider, so the next frame draws the full editor again; history
     * changes only when the value differs from the press.
     */
    private void finishPreviewSliderDrag() {
        if (this.sliderDragStartPose != null && !posesEqual(this.sliderDragStartPose, this.editingPose)) {
            this.pushUndoState(this.sliderDragStartPose);
            this.redoHistory.clear();
            this.syncLivePreview(true);
        }

        this.activePreviewSlider = null;
        this.sliderDragStartPose = null;
        this.updateHistoryButtons();
    }

    /**
     * The tracks are tested in a fixed order, so where the padded hit boxes overlap, the height
     * slider wins, then scale, then yaw, then offset x.
     */
    private PreviewSlider pickPreviewSlider(PreviewArea modelArea, double mouseX, double mouseY) {
        if (this.getHeightSliderHitArea(modelArea).contains(mouseX, mouseY)) {
            return PreviewSlider.OFFSET_Y;
        }
        if (this.getScaleSliderHitArea(modelArea).contains(mouseX, mouseY)) {
            return PreviewSlider.SCALE;
        }
        if (this.getRotationSliderHitArea(modelArea).contains(mouseX, mouseY)) {
            return PreviewSlider.ROTATION_Y;
        }
        if (this.getPositionSliderHitArea(modelArea).contains(mouseX, mouseY)) {
            return PreviewSlider.OFFSET_X;
        }
        return null;
    }

    /**
     * Value-label hit boxes follow the thumb on the vertical sliders, so they are rebuilt from the
     * current progress on every click.
     */
    private PreviewSlider pickPreviewSliderValue(PreviewArea modelArea, double mouseX, double mouseY) {
        if (this.getHeightSliderValueArea(this.getHeightSliderArea(modelArea)).contains(mouseX, mouseY)) {
            return PreviewSlider.OFFSET_Y;
        }
        if (this.getScaleSliderValueArea(this.getScaleSliderArea(modelArea)).contains(mouseX, mouseY)) {
            return PreviewSlider.SCALE;
        }
        if (this.getRotationSliderValueArea(this.getRotationSliderArea(modelArea)).contains(mouseX, mouseY)) {
            return PreviewSlider.ROTATION_Y;
        }
        if (this.getPositionSliderValueArea(this.getPositionSliderArea(modelArea)).contains(mouseX, mouseY)) {
            return PreviewSlider.OFFSET_X;
        }
        return null;
    }

    /**
     * The top of the track maps to the maximum scale and the bottom to the minimum. With the track
     * from y=100 to y=300, mouse y=150 gives a fraction of 0.25, so progress is 0.75 of the way
     * from MIN_MODEL_SCALE to MAX_MODEL_SCALE. Positions off the track clamp to the ends, and the
     * divisor is at least 1 so a collapsed track cannot divide by zero.
     */
    private float getScaleSliderValue(PreviewArea area, double mouseY) {
        float progress = 1.0F - class_3532.method_15363((float)(mouseY - area.top()) / Math.max(1.0F, area.height()), 0.0F, 1.0F);
        return class_3532.method_16439(progress, PlayerDollPose.MIN_MODEL_SCALE, PlayerDollPose.MAX_MODEL_SCALE);
    }

    /**
     * Left edge maps to MIN_OFFSET_XZ and right edge to MAX_OFFSET_XZ, clamped at both ends.
     */
    private float getOffsetSliderValue(PreviewArea area, double mouseX) {
        float progress = class_3532.method_15363((float)(mouseX - area.left()) / Math.max(1.0F, area.width()), 0.0F, 1.0F);
        return class_3532.method_16439(progress, PlayerDollPose.MIN_OFFSET_XZ, PlayerDollPose.MAX_OFFSET_XZ);
    }

    /**
     * Same top-is-maximum mapping as the scale slider, over the pose's vertical offset limits.
     */
    private float getHeightSliderValue(PreviewArea area, double mouseY) {
        float progress = 1.0F - class_3532.method_15363((float)(mouseY - area.top()) / Math.max(1.0F, area.height()), 0.0F, 1.0F);
        return class_3532.method_16439(progress, PlayerDollPose.MIN_OFFSET_Y, PlayerDollPose.MAX_OFFSET_Y);
    }

    /**
     * Left edge maps to -π and right edge to +π radians, so the centre of the track is yaw 0.
     */
    private float getRotationSliderValue(PreviewArea area, double mouseX) {
        float progress = class_3532.method_15363((float)(mouseX - area.left()) / Math.max(1.0F, area.width()), 0.0F, 1.0F);
        return class_3532.method_16439(progress, -3.1415927F, 3.1415927F);
    }

    /**
     * Package-visible entry for applying a chosen preset; a null preset does nothing. The preset
     * is selected by name first so the list highlight follows, then applied as one undoable
     * change.
     */
    void applyPresetFromLoadScreen(PlayerDollPosePresetStore.PresetEntry preset) {
        if (preset == null) {
            return;
        }
        this.selectPresetByName(preset.name());
        this.applyPreset(preset.pose());
    }

    /**
     * The current pose goes onto redo, the last undo entry is applied, the selection is dropped,
     * and the result is sent at once.
     */
    private void undoPose() {
        if (this.undoHistory.isEmpty()) {
            return;
        }

        this.redoHistory.push(copyPose(this.editingPose));
        this.editingPose.copyFrom(this.undoHistory.pop());
        this.clearSelection();
        this.syncLivePreview(true);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Mirror of undoPose: the current pose goes onto undo, the newest redo entry is applied, and
     * the result is sent at once.
     */
    private void redoPose() {
        if (this.redoHistory.isEmpty()) {
            return;
        }

        this.undoHistory.push(copyPose(this.editingPose));
        this.editingPose.copyFrom(this.redoHistory.pop());
        this.clearSelection();
        this.syncLivePreview(true);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Also cancels any primed drag, so a release after this records nothing.
     */
    private void clearSelection() {
        this.selectedPart = null;
        this.activeAxis = null;
        this.poseDragPrimed = false;
        this.deselectOnRelease = false;
        this.dragStartPose = null;
    }

    /**
     * Records the pose at press time; the pointer position passed in is not stored.
     */
    private void beginPoseDrag(double mouseX, double mouseY) {
        this.poseDragPrimed = true;
        this.dragStartPose = copyPose(this.editingPose);
    }

    /**
     * Zoom is recomputed from the current preview size rather than restored from a stored value.
     */
    private void resetPreviewView() {
        PreviewArea area = this.getModelPreviewArea();
        this.viewYaw = DEFAULT_VIEW_YAW;
        this.viewPitch = DEFAULT_VIEW_PITCH;
        this.previewZoom = this.getDefaultPreviewZoom(area);
        this.clampPreviewZoom();
    }

    /**
     * method_25442 makes rotation drags finer and method_25441 makes them coarser; the two
     * multiply together when both are held.
     */
    private float getRotationDragSensitivity() {
        float sensitivity = AXIS_DRAG_SENSITIVITY;
        if (method_25442()) {
            sensitivity *= FINE_TUNE_MULTIPLIER;
        }
        if (method_25441()) {
            sensitivity *= COARSE_TUNE_MULTIPLIER;
        }
        return sensitivity;
    }

    /**
     * A nudge is 3 degrees by default, 1.05 degrees with method_25442 held, 5.55 degrees with
     * method_25441, and about 1.94 degrees with both.
     */
    private float getRotationNudgeStep() {
        float step = ROTATION_NUDGE_STEP;
        if (method_25442()) {
            step *= FINE_TUNE_MULTIPLIER;
        }
        if (method_25441()) {
            step *= COARSE_TUNE_MULTIPLIER;
        }
        return step;
    }

    /**
     * The amount is a step count: ±1 for an arrow key, the raw wheel amount for a scroll. The
     * result is clamped, and if clamping leaves the pose unchanged, for example at a rotation
     * limit, no history entry is made.
     */
    private void nudgeSelectedAxis(float amount) {
        if (this.selectedPart == null || this.activeAxis == null || amount == 0.0F) {
            return;
        }

        PlayerDollPose previousPose = copyPose(this.editingPose);
        this.selectedPart.addRotation(this.editingPose, this.activeAxis, this.getRotationNudgeStep() * amount);
        this.editingPose.clampPose();
        if (posesEqual(previousPose, this.editingPose)) {
            return;
        }

        this.pushUndoState(previousPose);
        this.redoHistory.clear();
        this.syncLivePreview(true);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * MODEL has no per-part offset, so move drags on it are ignored. Vertical drag maps straight
     * onto the part's y offset, so dragging down increases it.
     */
    private void moveSelectedPart(float deltaX, float deltaY) {
        if (this.selectedPart == null || this.selectedPart == PosePart.MODEL) {
            return;
        }

        // Offsets are later divided by 16 and multiplied by the zoom, so this factor makes one
        // screen pixel of drag move the part about one pixel before view rotation. At zoom 80 it
        // is 0.2 offset units per pixel; the zoom floor of 1 avoids division by zero.
        float modelUnitsPerPixel = PART_MOVE_DRAG_SCALE / Math.max(1.0F, this.previewZoom);
        this.selectedPart.addOffset(this.editingPose, deltaX * modelUnitsPerPixel, deltaY * modelUnitsPerPixel);
        this.editingPose.clampPose();
        this.syncLivePreview(false);
        this.ensureSnapshot(this.getModelPreviewArea());
    }

    /**
     * Returns true whenever a scale group handled the scroll, even if clamping left the value
     * unchanged, so a part at its scale limit does not start zooming the camera instead. For
     * example, arms at 1.00 become 1.05 after one notch up and 0.90 after two notches down.
     */
    private boolean nudgeSelectedPartScale(float amount) {
        PartScaleGroup group = PartScaleGroup.fromPart(this.selectedPart);
        if (group == null || this.activeAxis != null || amount == 0.0F) {
            return false;
        }

        PlayerDollPose previousPose = copyPose(this.editingPose);
        group.setScale(this.editingPose, group.getScale(this.editingPose) + PART_SCALE_SCROLL_STEP * amount);
        this.editingPose.clampPose();
        if (posesEqual(previousPose, this.editingPose)) {
            return true;
        }

        this.pushUndoState(previousPose);
        this.redoHistory.clear();
        this.syncLivePreview(true);
        this.updateHistoryButtons();
        this.ensureSnapshot(this.getModelPreviewArea());
        return true;
    }

    /**
     * Describes the current mode: nothing selected; a body, head, arm or leg in scale mode with
     * its group's scale (both arms share one value); MODEL in move mode; or the part label
     * followed by the locked axis letter in upper case, such as a head label followed by " / X".
     */
    private class_2561 getSelectionText() {
        if (this.selectedPart == null) {
            return class_2561.method_43471(KEY_SELECTION_NONE);
        }
        PartScaleGroup group = PartScaleGroup.fromPart(this.selectedPart);
        if (group != null && this.activeAxis == null) {
            return class_2561.method_43469(KEY_SELECTION_PART_SCALE, class_2561.method_43471(group.labelKey), formatNumber(group.getScale(this.editingPose)) + "x");
        }

        class_2561 selectedLabel = class_2561.method_43471(this.selectedPart.labelKey);
        if (this.activeAxis == null) {
            return class_2561.method_43469(KEY_SELECTION_PART_MOVE, selectedLabel);
        }

        return class_2561.method_43469(KEY_SELECTION_CURRENT, selectedLabel.method_27661().method_10852(class_2561.method_43470(" / " + this.activeAxis.label.toUpperCase())));
    }

    /**
     * A new model is built only on first use or when the skin changes between slim and wide arms,
     * because the arm geometry differs.
     */
    private void ensurePreviewModel(boolean slimModel) {
        if (this.previewModel == null || this.previewSlimModel != slimModel) {
            this.previewSlimModel = slimModel;
            this.previewModel = PlayerDollRenderer.createPlayerModel(slimModel);
        }
    }

    /**
     * Resolves the skin on each call, which includes every frame of the normal editor, so the
     * model variant and the stored skin follow any change resolveSkin reports.
     */
    private void ensureSnapshot(PreviewArea area) {
        PlayerDollRenderer.ResolvedSkin resolvedSkin = PlayerDollRenderer.resolveSkin(this.previewProfile, this.customSkinUrl, this.customSkinSlim, this.customSkinData);
        this.ensurePreviewModel(resolvedSkin.slimModel());
        this.lastSnapshot = this.buildPreviewSnapshot(area, resolvedSkin, this.editingPose, this.previewZoom, this.viewYaw, this.viewPitch);
    }

    /**
     * For every part, builds its box geometry and full matrix, then projects the eight corners,
     * the centre and both ends of each axis handle to screen coordinates. The handles are placed
     * in the part's local space, so they turn with the part and show the axes its next rotation
     * will use.
     */
    private PreviewSnapshot buildPreviewSnapshot(PreviewArea area, PlayerDollRenderer.ResolvedSkin skin, PlayerDollPose pose, float zoom, float viewYaw, float viewPitch) {
        EnumMap<PosePart, PartProjection> partMap = new EnumMap<>(PosePart.class);
        Matrix4f rootMatrix = this.buildRootMatrix(area, pose, zoom, viewYaw, viewPitch);
        for (PosePart part : PosePart.values()) {
            PartGeometry geometry = this.createGeometry(part, this.previewSlimModel, pose);
            Matrix4f partMatrix = this.buildPartMatrix(rootMatrix, part, geometry, pose);
            ScreenPoint[] corners = this.projectCorners(partMatrix, geometry);
            ScreenPoint center = this.projectPoint(partMatrix, geometry.center());

            EnumMap<Axis, AxisProjection> axes = new EnumMap<>(Axis.class);
            for (Axis axis : Axis.values()) {
                // JOML's mul with a destination writes into the new vector, so the shared unit
                // vector in the Axis enum is not scaled. For BODY the centre is (0, 0.375, 0), so
                // its X handle runs from about (-0.406, 0.375, 0) to (0.406, 0.375, 0).
                Vector3f negative = new Vector3f(geometry.center()).sub(axis.axisVector.mul(AXIS_LENGTH, new Vector3f()));
                Vector3f positive = new Vector3f(geometry.center()).add(axis.axisVector.mul(AXIS_LENGTH, new Vector3f()));
                axes.put(axis, new AxisProjection(this.projectPoint(partMatrix, negative), this.projectPoint(partMatrix, positive)));
            }

            partMap.put(part, new PartProjection(corners, center, axes));
        }

        return new PreviewSnapshot(skin, partMap);
    }

    /**
     * Scales the whole part matrix before the pivot translation, so chibi pivots shrink or grow
     * with the part, as they do when the chibi layers scale the full model stack. MODEL gets the
     * body factor.
     */
    private void applyChibiLayerScale(Matrix4f matrix, PosePart part, PlayerDollPose pose) {
        if (!this.isChibi) {
            return;
        }
        float scale = this.getChibiBaseScale(part);
        matrix.scale(scale, scale, scale);
    }

    private float getChibiBaseScale(PosePart part) {
        return part == PosePart.HEAD ? CHIBI_HEAD_SCALE : CHIBI_BODY_SCALE;
    }

    /**
     * Arms and legs share one scale each. MODEL always gets 1 here, and every value is clamped to
     * the part scale limits before use.
     */
    private float getPartScale(PosePart part, PlayerDollPose pose) {
        float scale = switch (part) {
            case BODY -> pose.bodyScale;
            case HEAD -> pose.headScale;
            case LEFT_ARM, RIGHT_ARM -> pose.armScale;
            case LEFT_LEG, RIGHT_LEG -> pose.legScale;
            default -> 1.0F;
        };
        return class_3532.method_15363(scale, PlayerDollPose.MIN_PART_SCALE, PlayerDollPose.MAX_PART_SCALE);
    }

    /**
     * Same sequence as applyPreviewTransform for picking: centre on the preview, scale by zoom
     * with z negated, orbit yaw then pitch, the centring shift, then model and body rotations. The
     * rotations are built directly with rotationZYX here, while the drawn preview gets them
     * through PlayerDollRenderer.
     */
    private Matrix4f buildRootMatrix(PreviewArea area, PlayerDollPose pose, float zoom, float viewYaw, float viewPitch) {
        return new Matrix4f()
                .translate(area.centerX(), area.centerY(), 0.0F)
                .scale(zoom, zoom, -zoom)
                .rotateY((float)Math.toRadians(viewYaw))
                .rotateX((float)Math.toRadians(viewPitch))
                .translate(0.0F, this.getPreviewModelCenterOffsetY(), 0.0F)
                .rotate(new Quaternionf().rotationZYX(pose.modelRoll, pose.modelYaw, pose.modelPitch))
                .rotate(new Quaternionf().rotationZYX(pose.bodyRoll, pose.bodyYaw, pose.bodyPitch));
    }

    /**
     * Order matters: chibi scale, then translate to the part pivot plus its offset, then the
     * part's own rotation, then its scale. Scaling after the rotation means the part grows around
     * its pivot without moving it.
     */
    private Matrix4f buildPartMatrix(Matrix4f rootMatrix, PosePart part, PartGeometry geometry, PlayerDollPose pose) {
        Matrix4f matrix = new Matrix4f(rootMatrix);
        this.applyChibiLayerScale(matrix, part, pose);
        matrix.translate(this.getPartPivot(part, geometry, pose));
        // Model and body rotations are already part of the root matrix
        if (part != PosePart.MODEL && part != PosePart.BODY) {
            matrix.rotate(new Quaternionf().rotationZYX(part.getRoll(pose), part.getYaw(pose), part.getPitch(pose)));
        }
        if (part != PosePart.MODEL) {
            float partScale = this.getPartScale(part, pose);
            matrix.scale(partScale, partScale, partScale);
        }
        return matrix;
    }

    /**
     * pivot() builds a new vector, so adding the offset does not change the geometry record. For
     * LEFT_ARM the pivot is (5, 2, 0)/16 = (0.3125, 0.125, 0); an x offset of 4 moves it to x =
     * 0.5625.
     */
    private Vector3f getPartPivot(PosePart part, PartGeometry geometry, PlayerDollPose pose) {
        return geometry.pivot().add(part.getOffsetX(pose) / 16.0F, part.getOffsetY(pose) / 16.0F, 0.0F);
    }

    /**
     * Draw-side counterpart of buildRootMatrix. It also lifts the model to z = 120 within the GUI
     * depth range, and delegates the model and root rotations to PlayerDollRenderer.
     */
    private void applyPreviewTransform(class_4587 poseStack, PreviewArea area, PlayerDollPose pose, float zoom, float viewYaw, float viewPitch) {
        poseStack.method_46416(area.centerX(), area.centerY(), 120.0F);
        poseStack.method_22905(zoom, zoom, -zoom);
        poseStack.method_22907(new Quaternionf().rotationY((float)Math.toRadians(viewYaw)));
        poseStack.method_22907(new Quaternionf().rotationX((float)Math.toRadians(viewPitch)));
        poseStack.method_46416(0.0F, this.getPreviewModelCenterOffsetY(), 0.0F);
        PlayerDollRenderer.applyModelRotation(poseStack, pose);
        PlayerDollRenderer.applyRootPose(poseStack, pose);
    }

    /**
     * Non-compact layouts use -0.55 and compact ones -0.45; chibi adds 0.35, so a non-compact
     * chibi uses -0.2.
     */
    private float getPreviewModelCenterOffsetY() {
        float offsetY = this.useCompactPoseLayout() ? -0.45000002F : MODEL_CENTER_OFFSET_Y;
        return this.isChibi ? offsetY + CHIBI_PREVIEW_OFFSET_Y : offsetY;
    }

    /**
     * Limits depend only on the preview height and the layout mode, so a resize can pull a user's
     * zoom back into range.
     */
    private void clampPreviewZoom() {
        PreviewArea area = this.getModelPreviewArea();
        this.previewZoom = class_3532.method_15363(this.previewZoom, this.getMinPreviewZoom(area), this.getMaxPreviewZoom(area));
    }

    /**
     * The smaller of two size-based fits wins. An 800×300 preview in the wide layout gives min(800
     * × 0.22, 300 × 0.42) = min(176, 126) = 126.
     */
    private float getDefaultPreviewZoom(PreviewArea area) {
        float widthFactor = this.useCompactPoseLayout() ? 0.18F : 0.22F;
        float heightFactor = this.useCompactPoseLayout() ? 0.36F : 0.42F;
        return Math.min(area.width() * widthFactor, area.height() * heightFactor);
    }

    /**
     * The floor is 14 percent of the preview height but never below 56; a 300 pixel tall preview
     * gives 56, because 42 is under the floor.
     */
    private float getMinPreviewZoom(PreviewArea area) {
        return Math.max(56.0F, area.height() * 0.14F);
    }

    /**
     * The ceiling never drops below the floor, so clamping always has a valid range. A 300 pixel
     * tall wide-layout preview allows up to 186.
     */
    private float getMaxPreviewZoom(PreviewArea area) {
        float heightFactor = this.useCompactPoseLayout() ? 0.52F : 0.62F;
        return Math.max(this.getMinPreviewZoom(area), area.height() * heightFactor);
    }

    /**
     * Each margin scales with the screen and is capped by its constant. On a 1280×720 GUI the
     * margins are 22, 42 and 56; on 427×240 they shrink to 19, 18 and 34.
     */
    private PreviewArea getPanelArea() {
        int horizontalMargin = Math.min(PANEL_MARGIN, Math.max(8, this.field_22789 / 22));
        int topMargin = Math.min(TOP_MARGIN, Math.max(18, this.field_22790 / 14));
        int bottomMargin = Math.min(BOTTOM_MARGIN, Math.max(34, this.field_22790 / 8));
        return new PreviewArea(horizontalMargin, topMargin, this.field_22789 - horizontalMargin, this.field_22790 - bottomMargin);
    }

    /**
     * Compact layout applies when field_22789 is under 960 or field_22790 is under 620, the same
     * two fields used as screen width and height for the panel edges.
     */
    private boolean useCompactPoseLayout() {
        return this.field_22789 < 960 || this.field_22790 < 620;
    }

    /**
     * Compact layouts anchor the primary buttons 8 pixels above the panel bottom; wide layouts
     * anchor them 8 pixels above the screen bottom, below the panel.
     */
    private int getPrimaryButtonsY(PreviewArea panel) {
        return this.useCompactPoseLayout() ? panel.bottom() - BUTTON_HEIGHT - 8 : this.field_22790 - BUTTON_HEIGHT - 8;
    }

    /**
     * The quick-button block ends 6 pixels above the primary buttons. Two rows need 2 × 18 + 4 =
     * 40 pixels, so they start 46 pixels above buttonsY.
     */
    private int getQuickButtonsTopY(PreviewArea panel, int rowCount, int buttonsY) {
        int rowsHeight = rowCount * QUICK_BUTTON_HEIGHT + Math.max(0, rowCount - 1) * QUICK_BUTTON_ROW_GAP;
        return buttonsY - 6 - rowsHeight;
    }

    /**
     * The rows are rebuilt with the same width rule as addQuickButtons so the row count matches
     * the created buttons. The area runs from 8 pixels above the quick buttons down to 6 pixels
     * above the panel bottom.
     */
    private PreviewArea getControlsArea(PreviewArea panel) {
        int rowCount = this.buildQuickButtonRows(panel.width() - 28).size();
        int buttonsY = this.getPrimaryButtonsY(panel);
        int quickTop = this.getQuickButtonsTopY(panel, rowCount, buttonsY);
        int top = quickTop - 8;
        return new PreviewArea(panel.left() + 14, top, panel.right() - 14, panel.bottom() - 6);
    }

    /**
     * Sidebar width is a fifth of the panel, kept between 176 and 212, with the presets list above
     * a fixed-height details block.
     */
    private PreviewArea getPresetSidebarArea() {
        PreviewArea panel = this.getPanelArea();
        int sidebarWidth = class_3532.method_15340(panel.width() / 5, 176, 212);
        return new PreviewArea(
                panel.left() + 10,
                panel.top() + PRESET_SECTION_HEADER_HEIGHT + 20,
                panel.left() + 10 + sidebarWidth,
                panel.bottom() - 10
        );
    }

    private PreviewArea getPresetDetailsArea() {
        PreviewArea sidebar = this.getPresetSidebarArea();
        return new PreviewArea(sidebar.left(), sidebar.bottom() - PRESET_DETAILS_HEIGHT, sidebar.right(), sidebar.bottom());
    }

    private PreviewArea getPresetListArea() {
        PreviewArea sidebar = this.getPresetSidebarArea();
        PreviewArea details = this.getPresetDetailsArea();
        return new PreviewArea(sidebar.left(), sidebar.top(), sidebar.right(), details.top() - PRESET_SECTION_GAP);
    }

    private PreviewArea getPresetListContentArea() {
        PreviewArea area = this.getPresetListArea();
        return new PreviewArea(area.left() + 4, area.top() + PRESET_SECTION_HEADER_HEIGHT, area.right() - 4, area.bottom() - 4);
    }

    /**
     * The preview fills the panel between the top reserve and the controls. If the controls leave
     * less than 72 pixels, the preview keeps 72 and overlaps them.
     */
    private PreviewArea getModelPreviewArea() {
        PreviewArea panel = this.getPanelArea();
        int top = panel.top() + PREVIEW_TOP_RESERVED_HEIGHT;
        int bottom = Math.max(top + MIN_MODEL_PREVIEW_HEIGHT, this.getControlsArea(panel).top() - PREVIEW_BOTTOM_RESERVED_GAP);
        return new PreviewArea(panel.left() + 6, top, panel.right() - 6, bottom);
    }

    /**
     * The scale track sits near the preview's right edge, leaving room for its value label, and
     * runs vertically between the yaw slider at the top and the offset slider at the bottom.
     */
    private PreviewArea getScaleSliderArea(PreviewArea modelArea) {
        int right = modelArea.right() - PREVIEW_SLIDER_MARGIN - PREVIEW_SCALE_VALUE_WIDTH - 8;
        int left = right - PREVIEW_SCALE_SLIDER_WIDTH;
        int top = modelArea.top() + PREVIEW_SLIDER_MARGIN + PREVIEW_POSITION_SLIDER_HEIGHT + 14;
        int bottom = modelArea.bottom() - PREVIEW_SLIDER_MARGIN - PREVIEW_POSITION_SLIDER_HEIGHT - 18;
        // On a short preview the track would be 32 pixels or less, so it is stretched to up to 72
        // pixels but never past the bottom margin. With a preview from y=100 to y=200 the track
        // becomes 148 to 184.
        if (bottom <= top + 32) {
            bottom = Math.min(modelArea.bottom() - PREVIEW_SLIDER_MARGIN, top + 72);
        }
        return new PreviewArea(left, top, right, bottom);
    }

    /**
     * Hit boxes are padded by 8 pixels around the drawn track so the thin rail is easy to grab.
     */
    private PreviewArea getScaleSliderHitArea(PreviewArea modelArea) {
        PreviewArea area = this.getScaleSliderArea(modelArea);
        return new PreviewArea(area.left() - 8, area.top() - 8, area.right() + 8, area.bottom() + 8);
    }

    /**
     * Left-side twin of the scale slider for the vertical offset, placed after the value label
     * width and using the same short-track fallback.
     */
    private PreviewArea getHeightSliderArea(PreviewArea modelArea) {
        int left = modelArea.left() + PREVIEW_SLIDER_MARGIN + PREVIEW_HEIGHT_VALUE_WIDTH + 8;
        int right = left + PREVIEW_SCALE_SLIDER_WIDTH;
        int top = modelArea.top() + PREVIEW_SLIDER_MARGIN + PREVIEW_POSITION_SLIDER_HEIGHT + 14;
        int bottom = modelArea.bottom() - PREVIEW_SLIDER_MARGIN - PREVIEW_POSITION_SLIDER_HEIGHT - 18;
        if (bottom <= top + 32) {
            bottom = Math.min(modelArea.bottom() - PREVIEW_SLIDER_MARGIN, top + 72);
        }
        return new PreviewArea(left, top, right, bottom);
    }

    private PreviewArea getHeightSliderHitArea(PreviewArea modelArea) {
        PreviewArea area = this.getHeightSliderArea(modelArea);
        return new PreviewArea(area.left() - 8, area.top() - 8, area.right() + 8, area.bottom() + 8);
    }

    /**
     * Horizontal offset track along the bottom margin, leaving room on the right for its value
     * label.
     */
    private PreviewArea getPositionSliderArea(PreviewArea modelArea) {
        int left = modelArea.left() + PREVIEW_SLIDER_MARGIN + 24;
        int right = modelArea.right() - PREVIEW_SLIDER_MARGIN - PREVIEW_POSITION_VALUE_WIDTH - 14;
        int bottom = modelArea.bottom() - PREVIEW_SLIDER_MARGIN;
        int top = bottom - PREVIEW_POSITION_SLIDER_HEIGHT;
        return new PreviewArea(left, top, right, bottom);
    }

    /**
     * This hit box is padded 10 pixels vertically, more than the vertical sliders get.
     */
    private PreviewArea getPositionSliderHitArea(PreviewArea modelArea) {
        PreviewArea area = this.getPositionSliderArea(modelArea);
        return new PreviewArea(area.left() - 8, area.top() - 10, area.right() + 8, area.bottom() + 10);
    }

    /**
     * Must keep the same placement as renderScaleSlider, including the 1 pixel border, or clicks
     * and the drawn label drift apart. The label follows the thumb but stays within the track
     * span.
     */
    private PreviewArea getScaleSliderValueArea(PreviewArea area) {
        int thumbY = this.getVerticalSliderThumbY(area, this.getScaleSliderProgress());
        int valueX = area.right() + 6;
        int valueY = class_3532.method_15340(thumbY - 8, area.top(), area.bottom() - 16);
        return new PreviewArea(valueX - 1, valueY - 1, valueX + PREVIEW_SCALE_VALUE_WIDTH + 1, valueY + 13);
    }

    /**
     * Matches the label placement in renderHeightSlider, on the left of the track.
     */
    private PreviewArea getHeightSliderValueArea(PreviewArea area) {
        int thumbY = this.getVerticalSliderThumbY(area, this.getHeightSliderProgress());
        int valueX = area.left() - PREVIEW_HEIGHT_VALUE_WIDTH - 8;
        int valueY = class_3532.method_15340(thumbY - 8, area.top(), area.bottom() - 16);
        return new PreviewArea(valueX - 1, valueY - 1, valueX + PREVIEW_HEIGHT_VALUE_WIDTH + 1, valueY + 13);
    }

    /**
     * Horizontal slider labels sit at a fixed place right of the track, centred on the rail.
     */
    private PreviewArea getPositionSliderValueArea(PreviewArea area) {
        int trackY = area.top() + area.height() / 2;
        int valueX = area.right() + 8;
        int valueY = trackY - 7;
        return new PreviewArea(valueX - 1, valueY - 1, valueX + PREVIEW_POSITION_VALUE_WIDTH + 1, valueY + 13);
    }

    /**
     * Yaw track along the top margin, mirroring the offset track at the bottom.
     */
    private PreviewArea getRotationSliderArea(PreviewArea modelArea) {
        int left = modelArea.left() + PREVIEW_SLIDER_MARGIN + 24;
        int right = modelArea.right() - PREVIEW_SLIDER_MARGIN - PREVIEW_ROTATION_VALUE_WIDTH - 14;
        int top = modelArea.top() + PREVIEW_SLIDER_MARGIN;
        int bottom = top + PREVIEW_ROTATION_SLIDER_HEIGHT;
        return new PreviewArea(left, top, right, bottom);
    }

    /**
     * Padded 8 pixels sideways and 6 pixels vertically.
     */
    private PreviewArea getRotationSliderHitArea(PreviewArea modelArea) {
        PreviewArea area = this.getRotationSliderArea(modelArea);
        return new PreviewArea(area.left() - 8, area.top() - 6, area.right() + 8, area.bottom() + 6);
    }

    /**
     * Matches the label placement in renderRotationSlider.
     */
    private PreviewArea getRotationSliderValueArea(PreviewArea area) {
        int trackY = area.top() + area.height() / 2;
        int valueX = area.right() + 8;
        int valueY = trackY - 7;
        return new PreviewArea(valueX - 1, valueY - 1, valueX + PREVIEW_ROTATION_VALUE_WIDTH + 1, valueY + 13);
    }

    /**
     * A 40 pixel square, 12 pixels in from the controls' right edge and vertically centred, but at
     * least 6 pixels below the controls' top.
     */
    private PreviewArea getPreviewResetButtonArea(PreviewArea controlsArea) {
        int right = controlsArea.right() - 12;
        int top = controlsArea.top() + Math.max(6, (controlsArea.height() - PREVIEW_RESET_BUTTON_SIZE) / 2);
        return new PreviewArea(right - PREVIEW_RESET_BUTTON_SIZE, top, right, top + PREVIEW_RESET_BUTTON_SIZE);
    }

    /**
     * The lowest pickScore wins among the real parts. MODEL, whose box spans the whole figure, is
     * kept apart and only returned when no other part scored. Parts scoring Float.MAX_VALUE can
     * never be chosen, because the best score starts at that value and must be beaten strictly.
     */
    private PosePart pickPart(double mouseX, double mouseY) {
        PosePart bestPart = null;
        float bestScore = Float.MAX_VALUE;
        PosePart modelPart = null;
        float modelScore = Float.MAX_VALUE;
        for (Map.Entry<PosePart, PartProjection> entry : this.lastSnapshot.parts().entrySet()) {
            float score = entry.getValue().pickScore((float)mouseX, (float)mouseY);
            if (entry.getKey() == PosePart.MODEL) {
                modelPart = entry.getKey();
                modelScore = score;
                continue;
            }
            if (score < bestScore) {
                bestScore = score;
                bestPart = entry.getKey();
            }
        }
        // MODEL is returned only when its own score was finite; otherwise nothing is picked.
        return bestPart != null ? bestPart : (modelScore < Float.MAX_VALUE ? modelPart : null);
    }

    /**
     * Only the selected part's handles can be picked, and only within 12 pixels. Ties go to the
     * later axis, because the comparison includes equality and the EnumMap walks X, Y, Z in order.
     */
    private Axis pickAxis(double mouseX, double mouseY) {
        if (this.selectedPart == null) {
            return null;
        }

        PartProjection projection = this.lastSnapshot.part(this.selectedPart);
        if (projection == null) {
            return null;
        }

        Axis bestAxis = null;
        float bestDistance = AXIS_PICK_DISTANCE;
        for (Map.Entry<Axis, AxisProjection> entry : projection.axes().entrySet()) {
            float distance = entry.getValue().distanceTo((float)mouseX, (float)mouseY);
            if (distance <= bestDistance) {
                bestDistance = distance;
                bestAxis = entry.getKey();
            }
        }
        return bestAxis;
    }

    // GLFW key codes for X, Y and Z
    private Axis getAxisHotkey(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_X -> Axis.X;
            case GLFW.GLFW_KEY_Y -> Axis.Y;
            case GLFW.GLFW_KEY_Z -> Axis.Z;
            default -> null;
        };
    }

    // GLFW arrow keys: 262 right, 263 left, 264 down, 265 up
    private int getRotationNudgeDirection(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN -> -1;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_UP -> 1;
            default -> 0;
        };
    }

    /**
     * Boxes are in sixteenth-unit pixels: the first three values are the pivot, the other six the
     * box corners relative to it. MODEL is one box around the whole figure, used for picking and
     * model rotation.
     */
    private PartGeometry createGeometry(PosePart part, boolean slimModel, PlayerDollPose pose) {
        return switch (part) {
            case MODEL -> new PartGeometry(0.0F, 0.0F, 0.0F, -5.5F, -8.0F, -4.0F, 5.5F, 22.0F, 4.0F);
            case BODY -> new PartGeometry(0.0F, 0.0F, 0.0F, -4.0F, 0.0F, -2.0F, 4.0F, 12.0F, 2.0F);
            case HEAD -> new PartGeometry(0.0F, 0.0F, 0.0F, -4.0F, -8.0F, -4.0F, 4.0F, 0.0F, 4.0F);
            // Slim arms are one pixel narrower on their outer side, and their pivot sits half a
            // pixel lower.
            case LEFT_ARM -> slimModel
                    ? new PartGeometry(5.0F, 2.5F, 0.0F, -1.0F, -2.0F, -2.0F, 2.0F, 10.0F, 2.0F)
                    : new PartGeometry(5.0F, 2.0F, 0.0F, -1.0F, -2.0F, -2.0F, 3.0F, 10.0F, 2.0F);
            case RIGHT_ARM -> slimModel
                    ? new PartGeometry(-5.0F, 2.5F, 0.0F, -2.0F, -2.0F, -2.0F, 1.0F, 10.0F, 2.0F)
                    : new PartGeometry(-5.0F, 2.0F, 0.0F, -3.0F, -2.0F, -2.0F, 1.0F, 10.0F, 2.0F);
            // Leg pivots move forward along z as the leg pitch approaches the sitting angle, so
            // the pick box follows the sitting leg.
            case LEFT_LEG -> {
                float pivotZ = getLegPivotZ(pose.leftLegPitch);
                yield new PartGeometry(1.9F, 12.0F, pivotZ, -2.0F, 0.0F, -2.0F, 2.0F, 12.0F, 2.0F);
            }
            case RIGHT_LEG -> {
                float pivotZ = getLegPivotZ(pose.rightLegPitch);
                yield new PartGeometry(-1.9F, 12.0F, pivotZ, -2.0F, 0.0F, -2.0F, 2.0F, 12.0F, 2.0F);
            }
        };
    }

    /**
     * Scales the sitting factor from 0 to 0.10 in model units. Pitch -1.57 gives factor 1 and
     * pivot z 0.10; pitch -1.0 gives factor 0.525 and pivot z 0.0525; pitch 0 gives 0.
     */
    private static float getLegPivotZ(float legPitch) {
        return class_3532.method_16439(getLegSittingFactor(legPitch), 0.0F, 0.10F);
    }

    /**
     * 1 at pitch -1.57 and falling linearly to 0 at 1.2 radians away from it. Pitch -1.0 is 0.57
     * away, so 0.57 / 1.2 = 0.475 and the factor is 0.525.
     */
    private static float getLegSittingFactor(float legPitch) {
        float delta = Math.abs(legPitch + 1.57F);
        return 1.0F - class_3532.method_15363(delta / 1.2F, 0.0F, 1.0F);
    }

    /**
     * transformPosition applies the full matrix including translation, so x and y come out
     * directly in GUI pixels.
     */
    private ScreenPoint projectPoint(Matrix4f matrix, Vector3f point) {
        Vector3f projected = matrix.transformPosition(point.x(), point.y(), point.z(), new Vector3f());
        return new ScreenPoint(projected.x(), projected.y(), projected.z());
    }

    /**
     * The corner order here is what CUBOID_EDGES indexes, so the two must change together.
     */
    private ScreenPoint[] projectCorners(Matrix4f matrix, PartGeometry geometry) {
        return new ScreenPoint[]{
                this.projectPoint(matrix, geometry.corner(false, false, false)),
                this.projectPoint(matrix, geometry.corner(true, false, false)),
                this.projectPoint(matrix, geometry.corner(true, true, false)),
                this.projectPoint(matrix, geometry.corner(false, true, false)),
                this.projectPoint(matrix, geometry.corner(false, false, true)),
                this.projectPoint(matrix, geometry.corner(true, false, true)),
                this.projectPoint(matrix, geometry.corner(true, true, true)),
                this.projectPoint(matrix, geometry.corner(false, true, true))
        };
    }

    /**
     * All twelve edges are drawn with no depth test, so back edges show through.
     */
    private void drawCuboidOutline(class_332 guiGraphics, ScreenPoint[] corners, int color, float thickness) {
        for (int[] edge : CUBOID_EDGES) {
            ScreenPoint start = corners[edge[0]];
            ScreenPoint end = corners[edge[1]];
            this.drawLine(guiGraphics, start.x(), start.y(), end.x(), end.y(), color, thickness);
        }
    }

    /**
     * Stamps a square of the given thickness at each of about one point per pixel along the longer
     * axis. A line from (0,0) to (10,4) takes 10 steps, that is 11 stamps, each 2×2 at thickness
     * 2.
     */
    private void drawLine(class_332 guiGraphics, float x1, float y1, float x2, float y2, int color, float thickness) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        int steps = Math.max(1, Math.round(Math.max(Math.abs(dx), Math.abs(dy))));
        float half = thickness / 2.0F;
        for (int step = 0; step <= steps; step++) {
            float progress = step / (float)steps;
            float x = class_3532.method_16439(progress, x1, x2);
            float y = class_3532.method_16439(progress, y1, y2);
            guiGraphics.method_25294(class_3532.method_15375(x - half), class_3532.method_15375(y - half), class_3532.method_15386(x + half), class_3532.method_15386(y + half), color);
        }
    }

    /**
     * Fills one row per y offset, each half as wide as the floor of the circle's chord. A radius
     * of 2 gives rows 1, 3, 5, 3 and 1 pixels wide.
     */
    private void fillCircle(class_332 guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int offsetY = -radius; offsetY <= radius; offsetY++) {
            int halfWidth = (int)Math.floor(Math.sqrt(radius * radius - offsetY * offsetY));
            guiGraphics.method_25294(centerX - halfWidth, centerY + offsetY, centerX + halfWidth + 1, centerY + offsetY + 1, color);
        }
    }

    /**
     * Two overlapping rectangles form a cross, and four circles round the corners. The right and
     * bottom circle centres sit one pixel in because fill right and bottom edges are exclusive.
     */
    private void fillRoundedRect(class_332 guiGraphics, int left, int top, int right, int bottom, int radius, int color) {
        if (right <= left || bottom <= top) {
            return;
        }

        // The radius is limited to half the shorter side; at zero, a plain fill is drawn.
        int clampedRadius = class_3532.method_15340(radius, 0, Math.min(right - left, bottom - top) / 2);
        if (clampedRadius <= 0) {
            guiGraphics.method_25294(left, top, right, bottom, color);
            return;
        }

        guiGraphics.method_25294(left + clampedRadius, top, right - clampedRadius, bottom, color);
        guiGraphics.method_25294(left, top + clampedRadius, right, bottom - clampedRadius, color);
        this.fillCircle(guiGraphics, left + clampedRadius, top + clampedRadius, clampedRadius, color);
        this.fillCircle(guiGraphics, right - clampedRadius - 1, top + clampedRadius, clampedRadius, color);
        this.fillCircle(guiGraphics, left + clampedRadius, bottom - clampedRadius - 1, clampedRadius, color);
        this.fillCircle(guiGraphics, right - clampedRadius - 1, bottom - clampedRadius - 1, clampedRadius, color);
    }

    /**
     * Returns the pixel height used, 10 per line, after cutting the wrapped lines to maxLines;
     * null text or non-positive limits draw nothing and return 0.
     */
    private int drawWrappedText(class_332 guiGraphics, class_2561 text, int x, int y, int maxWidth, int color, int maxLines) {
        if (text == null || maxWidth <= 0 || maxLines <= 0) {
            return 0;
        }

        List<class_5481> lines = this.field_22793.method_1728(text, maxWidth);
        int lineCount = Math.min(maxLines, lines.size());
        for (int i = 0; i < lineCount; i++) {
            guiGraphics.method_51430(this.field_22793, lines.get(i), x, y + i * 10, color, false);
        }
        return lineCount * 10;
    }

    /**
     * Draws a one-pixel outer fill, the panel body, a 22 pixel shaded header strip and an outline.
     */
    private void renderPanel(class_332 guiGraphics, PreviewArea area) {
        int scrubAlpha = this.getPositionSliderScrubAlpha();
        int panelColor = scrubAlpha > 0 ? this.withAlpha(COLOR_PANEL, 16) : COLOR_PANEL;
        int shadeColor = scrubAlpha > 0 ? this.withAlpha(COLOR_PANEL_SHADE, 8) : COLOR_PANEL_SHADE;
        int borderColor = scrubAlpha > 0 ? this.withAlpha(COLOR_PANEL_BORDER, 69) : COLOR_PANEL_BORDER;
        guiGraphics.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, COLOR_PANEL_BORDER);
        guiGraphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), panelColor);
        guiGraphics.method_25294(area.left() + 1, area.top() + 1, area.right() - 1, area.top() + 22, shadeColor);
        guiGraphics.method_49601(area.left(), area.top(), area.width(), area.height(), borderColor);
    }

    /**
     * Frame fill, preview background, and a one-pixel line along the bottom edge.
     */
    private void renderPreviewFrame(class_332 guiGraphics, PreviewArea area) {
        int scrubAlpha = this.getPositionSliderScrubAlpha();
        int previewBg = scrubAlpha > 0 ? this.withAlpha(COLOR_PREVIEW_BG, 0) : COLOR_PREVIEW_BG;
        int frame = scrubAlpha > 0 ? this.withAlpha(COLOR_PREVIEW_FRAME, 53) : COLOR_PREVIEW_FRAME;
        int bottomLine = scrubAlpha > 0 ? 3952225 : 809258593;
        guiGraphics.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, frame);
        guiGraphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), previewBg);
        guiGraphics.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), bottomLine);
    }

    /**
     * Returns 1 while any preview slider is being dragged, because isPlacementSlider accepts all
     * four; render uses it to hide the editor during the drag.
     */
    private int getPositionSliderScrubAlpha() {
        return this.isPlacementSlider(this.activePreviewSlider) ? 1 : 0;
    }

    private boolean isPositionScrubVisible() {
        return !this.savePromptOpen && !this.loadPromptOpen && this.getPositionSliderScrubAlpha() > 0;
    }

    private boolean isPlacementSlider(PreviewSlider slider) {
        return slider == PreviewSlider.SCALE
                || slider == PreviewSlider.OFFSET_X
                || slider == PreviewSlider.OFFSET_Y
                || slider == PreviewSlider.ROTATION_Y;
    }

    /**
     * Keeps the lower 24 colour bits and replaces the top byte with the alpha, clamped to 0 to
     * 255; an alpha of 16 gives a top byte of 0x10.
     */
    private int withAlpha(int color, int alpha) {
        return (class_3532.method_15340(alpha, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Draws all four overlay sliders in the same order pickPreviewSlider tests them.
     */
    private void renderPreviewSliders(class_332 guiGraphics, PreviewArea area) {
        if (!this.isPositionScrubVisible()) {
        }

        this.renderHeightSlider(guiGraphics, this.getHeightSliderArea(area));
        this.renderScaleSlider(guiGraphics, this.getScaleSliderArea(area));
        this.renderRotationSlider(guiGraphics, this.getRotationSliderArea(area));
        this.renderPositionSlider(guiGraphics, this.getPositionSliderArea(area));
    }

    private void renderScaleSlider(class_332 guiGraphics, PreviewArea area) {
        float progress = this.getScaleSliderProgress();
        int thumbY = this.renderVerticalSlider(guiGraphics, area, progress, this.activePreviewSlider == PreviewSlider.SCALE);
        String value = formatNumber(this.editingPose.modelScale) + "x";
        int valueX = area.right() + 6;
        // The label is centred on the thumb but kept within the track, so at the extremes it stops
        // at the track ends.
        int valueY = class_3532.method_15340(thumbY - 8, area.top(), area.bottom() - 16);
        this.renderSliderValue(guiGraphics, value, valueX, valueY, PREVIEW_SCALE_VALUE_WIDTH);
    }

    private void renderPositionSlider(class_332 guiGraphics, PreviewArea area) {
        float progress = this.getPositionSliderProgress();
        this.renderHorizontalSlider(guiGraphics, area, progress, this.activePreviewSlider == PreviewSlider.OFFSET_X);
        int trackY = area.top() + area.height() / 2;
        String value = formatNumber(this.editingPose.offsetX);
        int valueX = area.right() + 8;
        int valueY = trackY - 7;
        this.renderSliderValue(guiGraphics, value, valueX, valueY, PREVIEW_POSITION_VALUE_WIDTH);
    }

    private void renderHeightSlider(class_332 guiGraphics, PreviewArea area) {
        float progress = this.getHeightSliderProgress();
        int thumbY = this.renderVerticalSlider(guiGraphics, area, progress, this.activePreviewSlider == PreviewSlider.OFFSET_Y);
        String value = formatNumber(this.editingPose.offsetY);
        int valueX = area.left() - PREVIEW_HEIGHT_VALUE_WIDTH - 8;
        int valueY = class_3532.method_15340(thumbY - 8, area.top(), area.bottom() - 16);
        this.renderSliderValue(guiGraphics, value, valueX, valueY, PREVIEW_HEIGHT_VALUE_WIDTH);
    }

    private void renderRotationSlider(class_332 guiGraphics, PreviewArea area) {
        float progress = this.getRotationSliderProgress();
        this.renderHorizontalSlider(guiGraphics, area, progress, this.activePreviewSlider == PreviewSlider.ROTATION_Y);
        int trackY = area.top() + area.height() / 2;
        // Yaw is shown in whole degrees, rounded from radians.
        String value = formatAngle(this.editingPose.modelYaw) + "\u00b0";
        int valueX = area.right() + 8;
        int valueY = trackY - 7;
        this.renderSliderValue(guiGraphics, value, valueX, valueY, PREVIEW_ROTATION_VALUE_WIDTH);
    }

    /**
     * Maps modelScale onto 0 to 1 by subtracting MIN_MODEL_SCALE and dividing by a fixed 1.1; a
     * value 0.55 above the minimum sits halfway up the track.
     */
    private float getScaleSliderProgress() {
        return class_3532.method_15363((this.editingPose.modelScale - PlayerDollPose.MIN_MODEL_SCALE) / 1.1F, 0.0F, 1.0F);
    }

    /**
     * The offset x span is divided by a fixed 2.0, and the offset y span by 1.93, each clamped to
     * 0 to 1.
     */
    private float getPositionSliderProgress() {
        return class_3532.method_15363((this.editingPose.offsetX - PlayerDollPose.MIN_OFFSET_XZ) / 2.0F, 0.0F, 1.0F);
    }

    private float getHeightSliderProgress() {
        return class_3532.method_15363((this.editingPose.offsetY - PlayerDollPose.MIN_OFFSET_Y) / 1.9300001F, 0.0F, 1.0F);
    }

    /**
     * Shifts yaw by π and divides by 2π, so yaw 0 gives 0.5, the track centre.
     */
    private float getRotationSliderProgress() {
        return class_3532.method_15363((this.editingPose.modelYaw - -3.1415927F) / 6.2831855F, 0.0F, 1.0F);
    }

    /**
     * Progress 0 is the bottom of the track and 1 the top, matching the top-is-maximum mapping in
     * the value getters.
     */
    private int getVerticalSliderThumbY(PreviewArea area, float progress) {
        return Math.round(class_3532.method_48781(progress, area.bottom(), area.top()));
    }

    private int getHorizontalSliderThumbX(PreviewArea area, float progress) {
        return Math.round(class_3532.method_48781(progress, area.left(), area.right()));
    }

    /**
     * Draws shadow, rail, then fill from the thumb down to the bottom, then the thumb; returns the
     * thumb y so the caller can place the value label.
     */
    private int renderVerticalSlider(class_332 guiGraphics, PreviewArea area, float progress, boolean active) {
        int centerX = area.left() + area.width() / 2;
        int trackLeft = centerX - PREVIEW_SLIDER_RAIL_SIZE / 2;
        int trackRight = trackLeft + PREVIEW_SLIDER_RAIL_SIZE;
        int top = area.top();
        int bottom = area.bottom();
        int thumbY = this.getVerticalSliderThumbY(area, progress);

        this.fillRoundedRect(guiGraphics, trackLeft - 1, top, trackRight + 1, bottom, 3, PREVIEW_SLIDER_SHADOW);
        this.fillRoundedRect(guiGraphics, trackLeft, top, trackRight, bottom, 2, PREVIEW_SLIDER_TRACK);
        this.fillRoundedRect(guiGraphics, trackLeft, thumbY, trackRight, bottom, 2, PREVIEW_SLIDER_FILL);
        this.renderSliderThumb(guiGraphics, centerX, thumbY, active);
        return thumbY;
    }

    /**
     * Fill runs from the left end to the thumb; returns the thumb x.
     */
    private int renderHorizontalSlider(class_332 guiGraphics, PreviewArea area, float progress, boolean active) {
        int centerY = area.top() + area.height() / 2;
        int trackTop = centerY - PREVIEW_SLIDER_RAIL_SIZE / 2;
        int trackBottom = trackTop + PREVIEW_SLIDER_RAIL_SIZE;
        int left = area.left();
        int right = area.right();
        int thumbX = this.getHorizontalSliderThumbX(area, progress);

        this.fillRoundedRect(guiGraphics, left, trackTop - 1, right, trackBottom + 1, 3, PREVIEW_SLIDER_SHADOW);
        this.fillRoundedRect(guiGraphics, left, trackTop, right, trackBottom, 2, PREVIEW_SLIDER_TRACK);
        this.fillRoundedRect(guiGraphics, left, trackTop, thumbX, trackBottom, 2, PREVIEW_SLIDER_FILL);
        this.renderSliderThumb(guiGraphics, thumbX, centerY, active);
        return thumbX;
    }

    /**
     * Shadow circle one pixel larger and offset by one, the body in its active or idle colour, and
     * a small centre dot.
     */
    private void renderSliderThumb(class_332 guiGraphics, int centerX, int centerY, boolean active) {
        this.fillCircle(guiGraphics, centerX + 1, centerY + 1, PREVIEW_SLIDER_THUMB_RADIUS + 1, PREVIEW_SLIDER_SHADOW);
        this.fillCircle(guiGraphics, centerX, centerY, PREVIEW_SLIDER_THUMB_RADIUS, active ? PREVIEW_SLIDER_THUMB_ACTIVE : PREVIEW_SLIDER_THUMB);
        this.fillCircle(guiGraphics, centerX, centerY, 1, PREVIEW_SLIDER_FILL);
    }

    /**
     * Text is centred in the box but kept at least 2 pixels from its left edge when it is wider
     * than the box.
     */
    private void renderSliderValue(class_332 guiGraphics, String value, int x, int y, int width) {
        this.fillRoundedRect(guiGraphics, x - 1, y - 1, x + width + 1, y + 13, 4, PREVIEW_SLIDER_VALUE_BORDER);
        this.fillRoundedRect(guiGraphics, x, y, x + width, y + 12, 4, PREVIEW_SLIDER_VALUE_BG);
        int textX = x + Math.max(2, (width - this.field_22793.method_1727(value)) / 2);
        guiGraphics.method_51439(this.field_22793, class_2561.method_43470(value), textX, y + 2, PREVIEW_SLIDER_VALUE_TEXT, false);
    }

    /**
     * Only the icon is drawn, shifted down one pixel while pressed.
     */
    private void renderPreviewResetButton(class_332 guiGraphics, PreviewArea area, boolean pressed) {
        int shift = pressed ? 1 : 0;
        int left = area.left();
        int top = area.top() + shift;
        int iconX = left + (area.width() - PREVIEW_RESET_ICON_SIZE) / 2;
        int iconY = top + (area.height() - PREVIEW_RESET_ICON_SIZE) / 2;
        guiGraphics.method_25290(RESET_POSE_ICON, iconX, iconY, 0.0F, 0.0F, PREVIEW_RESET_ICON_SIZE, PREVIEW_RESET_ICON_SIZE, PREVIEW_RESET_ICON_SIZE, PREVIEW_RESET_ICON_SIZE);
    }

    /**
     * Shown until previewResetToastUntilMs passes. The y value is clamped between 18 pixels below
     * the panel top and 12 pixels above the preview top; with the preview starting 36 pixels into
     * the panel, it lands 24 pixels below the panel top.
     */
    private void renderPreviewResetToast(class_332 guiGraphics, PreviewArea panelArea, PreviewArea modelArea) {
        long now = class_156.method_658();
        if (now >= this.previewResetToastUntilMs) {
            return;
        }

        class_2561 text = this.previewResetToastText == null || this.previewResetToastText.getString().isEmpty()
                ? class_2561.method_43471(KEY_TOAST_RESET_DEFAULT)
                : this.previewResetToastText;
        int x = Math.round(modelArea.centerX());
        int y = class_3532.method_15340(panelArea.top() + 24, panelArea.top() + 18, modelArea.top() - 12);
        guiGraphics.method_27534(this.field_22793, text, x, y, COLOR_TEXT_MAIN);
    }

    /**
     * Skipped when the area has no height.
     */
    private void renderControlsFrame(class_332 guiGraphics, PreviewArea area) {
        if (area.height() <= 0) {
            return;
        }

        guiGraphics.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, COLOR_SECTION_BORDER);
        guiGraphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), COLOR_SECTION_BG);
        guiGraphics.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 0x40FFFFFF);
    }

    /**
     * Labels the load-prompt preview with chips: a scale line when the pose has any shape change
     * or no rotation at all, one chip per rotated part near its projected centre, an offset chip
     * bottom-right when offsets are set, and the whole-model rotation bottom-left.
     */
    private void renderPresetValueTags(class_332 guiGraphics, PreviewArea area, PreviewSnapshot snapshot, PlayerDollPose pose) {
        boolean hasPartRotationChanges = this.hasAnyPartRotationChanges(pose);

        if (this.hasShapeTransform(pose) || !hasPartRotationChanges) {
            this.drawPresetChip(guiGraphics, area.left() + 6, area.top() + 6, class_2561.method_43469(
                    KEY_PRESET_PREVIEW_SCALE,
                    formatNumber(pose.modelScale),
                    formatNumber(pose.flattenY),
                    formatNumber(pose.widthScale)
            ), ChipAlign.LEFT, area);
        }

        // MODEL is skipped here and gets its own chip at the end.
        for (PosePart part : PosePart.values()) {
            if (part == PosePart.MODEL) {
                continue;
            }

            class_2561 valueText = this.createPresetPartValueText(part, pose);
            if (valueText == null) {
                continue;
            }

            PartProjection projection = snapshot.part(part);
            if (projection == null) {
                continue;
            }

            int x = this.getPresetTagAnchorX(area, part);
            int y = this.getPresetTagAnchorY(area, projection, part);
            this.drawPresetChip(guiGraphics, x, y, valueText, this.getPresetTagAlignment(part), area);
        }

        if (this.hasOffsetTransform(pose)) {
            this.drawPresetChip(
                    guiGraphics,
                    area.right() - 6,
                    area.bottom() - 18,
                    class_2561.method_43469(
                            KEY_PRESET_PREVIEW_OFFSET,
                            formatNumber(pose.offsetX),
                            formatNumber(pose.offsetY),
                            formatNumber(pose.offsetZ)
                    ),
                    ChipAlign.RIGHT,
                    area
            );
        }

        class_2561 modelRotationText = this.createPresetPartValueText(PosePart.MODEL, pose);
        if (modelRotationText != null) {
            this.drawPresetChip(guiGraphics, area.left() + 6, area.bottom() - 18, modelRotationText, ChipAlign.LEFT, area);
        }
    }

    /**
     * Returns null when all three angles are within 0.01 rad of zero. Otherwise it builds a plain
     * string of the label and pitch/yaw/roll in whole degrees; a pitch of -1.57 appears as -90.
     */
    private class_2561 createPresetPartValueText(PosePart part, PlayerDollPose pose) {
        float pitch = part.getPitch(pose);
        float yaw = part.getYaw(pose);
        float roll = part.getRoll(pose);
        if (Math.abs(pitch) < 0.01F && Math.abs(yaw) < 0.01F && Math.abs(roll) < 0.01F) {
            return null;
        }

        return class_2561.method_43470(class_2561.method_43471(part.labelKey).getString()
                + " "
                + formatAngle(pitch)
                + "/"
                + formatAngle(yaw)
                + "/"
                + formatAngle(roll));
    }

    /**
     * These change tests use 0.001 for scale and offset and 0.01 rad for rotations, so rounding
     * noise does not produce chips.
     */
    private boolean hasOffsetTransform(PlayerDollPose pose) {
        return Math.abs(pose.offsetX) > 0.001F
                || Math.abs(pose.offsetY) > 0.001F
                || Math.abs(pose.offsetZ) > 0.001F;
    }

    private boolean hasShapeTransform(PlayerDollPose pose) {
        return Math.abs(pose.modelScale - 1.0F) > 0.001F
                || Math.abs(pose.bodyScale - 1.0F) > 0.001F
                || Math.abs(pose.headScale - 1.0F) > 0.001F
                || Math.abs(pose.armScale - 1.0F) > 0.001F
                || Math.abs(pose.legScale - 1.0F) > 0.001F
                || this.hasPartOffsetTransform(pose)
                || Math.abs(pose.flattenY - 1.0F) > 0.001F
                || Math.abs(pose.widthScale - 1.0F) > 0.001F;
    }

    private boolean hasPartOffsetTransform(PlayerDollPose pose) {
        return Math.abs(pose.bodyOffsetX) > 0.001F
                || Math.abs(pose.bodyOffsetY) > 0.001F
                || Math.abs(pose.headOffsetX) > 0.001F
                || Math.abs(pose.headOffsetY) > 0.001F
                || Math.abs(pose.leftArmOffsetX) > 0.001F
                || Math.abs(pose.leftArmOffsetY) > 0.001F
                || Math.abs(pose.rightArmOffsetX) > 0.001F
                || Math.abs(pose.rightArmOffsetY) > 0.001F
                || Math.abs(pose.leftLegOffsetX) > 0.001F
                || Math.abs(pose.leftLegOffsetY) > 0.001F
                || Math.abs(pose.rightLegOffsetX) > 0.001F
                || Math.abs(pose.rightLegOffsetY) > 0.001F;
    }

    /**
     * Includes MODEL, so a pose with only a model rotation counts as rotated and hides the default
     * scale chip.
     */
    private boolean hasAnyPartRotationChanges(PlayerDollPose pose) {
        for (PosePart part : PosePart.values()) {
            if (Math.abs(part.getPitch(pose)) > 0.01F || Math.abs(part.getYaw(pose)) > 0.01F || Math.abs(part.getRoll(pose)) > 0.01F) {
                return true;
            }
        }
        return false;
    }

    /**
     * Body and head chips are centred on the preview. Left limbs hug the left edge and right limbs
     * the right edge, at the height of the part's projected centre.
     */
    private int getPresetTagAnchorX(PreviewArea area, PosePart part) {
        return switch (part) {
            case MODEL -> area.left() + 8;
            case BODY, HEAD -> Math.round(area.centerX());
            case LEFT_ARM, LEFT_LEG -> area.left() + 8;
            case RIGHT_ARM, RIGHT_LEG -> area.right() - 8;
        };
    }

    private int getPresetTagAnchorY(PreviewArea area, PartProjection projection, PosePart part) {
        return switch (part) {
            case MODEL -> area.bottom() - 34;
            case BODY -> area.bottom() - 34;
            case HEAD -> area.top() + 24;
            case LEFT_ARM, RIGHT_ARM -> Math.round(projection.center().y()) - 7;
            case LEFT_LEG, RIGHT_LEG -> Math.round(projection.center().y()) - 7;
        };
    }

    private ChipAlign getPresetTagAlignment(PosePart part) {
        return switch (part) {
            case MODEL -> ChipAlign.LEFT;
            case BODY, HEAD -> ChipAlign.CENTER;
            case LEFT_ARM, LEFT_LEG -> ChipAlign.LEFT;
            case RIGHT_ARM, RIGHT_LEG -> ChipAlign.RIGHT;
        };
    }

    /**
     * Chips are the text width plus 10 pixels wide and 14 high, positioned by alignment and then
     * clamped to stay 4 pixels inside the preview.
     */
    private void drawPresetChip(class_332 guiGraphics, int x, int y, class_2561 text, ChipAlign align, PreviewArea area) {
        int textWidth = this.field_22793.method_27525(text);
        int chipWidth = textWidth + 10;
        int chipHeight = 14;
        int drawX = switch (align) {
            case LEFT -> x;
            case CENTER -> x - chipWidth / 2;
            case RIGHT -> x - chipWidth;
        };
        int drawY = y;
        drawX = class_3532.method_15340(drawX, area.left() + 4, area.right() - chipWidth - 4);
        drawY = class_3532.method_15340(drawY, area.top() + 4, area.bottom() - chipHeight - 4);
        guiGraphics.method_25294(drawX - 1, drawY - 1, drawX + chipWidth + 1, drawY + chipHeight + 1, COLOR_PRESET_TAG_BORDER);
        guiGraphics.method_25294(drawX, drawY, drawX + chipWidth, drawY + chipHeight, COLOR_PRESET_TAG_BG);
        guiGraphics.method_51439(this.field_22793, text, drawX + 5, drawY + 3, COLOR_PRESET_TAG_TEXT, false);
    }

    /**
     * Draws only the rows from the scroll index that fit. Each row is 32 pixels apart, and its
     * background is cut so it never passes the area bottom. The arrows show only when scrolling is
     * possible in that direction.
     */
    private void renderPresetList(class_332 guiGraphics, PreviewArea area) {
        if (this.savedPresets.isEmpty()) {
            return;
        }

        this.clampPresetListScroll(area);
        int visibleRows = this.getVisiblePresetRowCount(area);
        int startIndex = this.presetListScroll;
        int endIndex = Math.min(this.savedPresets.size(), startIndex + visibleRows);
        int y = area.top() + 4;
        int rowWidth = area.width() - 8;
        for (int index = startIndex; index < endIndex; index++) {
            boolean selected = index == this.selectedPresetIndex;
            int rowBottom = Math.min(y + PRESET_LIST_ROW_HEIGHT - 4, area.bottom() - 4);
            guiGraphics.method_25294(area.left() + 4, y, area.left() + 4 + rowWidth, rowBottom, selected ? 944003699 : 337718328);
            guiGraphics.method_27535(this.field_22793, class_2561.method_43470(this.savedPresets.get(index).name()), area.left() + 12, y + 9, selected ? COLOR_TEXT_MAIN : COLOR_TEXT_SUB);
            y += PRESET_LIST_ROW_HEIGHT;
        }

        int maxScroll = this.getMaxPresetListScroll(area);
        if (maxScroll > 0) {
            if (this.presetListScroll > 0) {
                guiGraphics.method_27535(this.field_22793, class_2561.method_43470("^"), area.right() - 16, area.top() + 6, COLOR_TEXT_DIM);
            }
            if (this.presetListScroll < maxScroll) {
                guiGraphics.method_27535(this.field_22793, class_2561.method_43470("v"), area.right() - 16, area.bottom() - 16, COLOR_TEXT_DIM);
            }
        }
    }

    /**
     * Right-aligned hints end at the anchor, so they grow leftwards from the panel edge.
     */
    private void drawTopHint(class_332 guiGraphics, int anchorX, int y, class_2561 text, boolean rightAligned) {
        int textWidth = this.field_22793.method_27525(text);
        int drawX = rightAligned ? anchorX - textWidth : anchorX;
        guiGraphics.method_51439(this.field_22793, text, drawX, y, COLOR_TEXT_SUB, false);
    }

    /**
     * Label width plus 14 pixels of padding, kept within the per-button bounds.
     */
    private int getQuickButtonWidth(class_2561 label, int minWidth, int maxWidth) {
        return class_3532.method_15340(this.field_22793.method_27525(label) + 14, minWidth, maxWidth);
    }

    /**
     * Order here is layout order; the slot tag tells assignQuickButton which button fields to
     * fill.
     */
    private List<QuickButtonSpec> createQuickButtonSpecs() {
        class_2561 standText = class_2561.method_43471(KEY_PRESET_STAND);
        class_2561 sitText = class_2561.method_43471(KEY_PRESET_SIT);
        class_2561 restoreText = class_2561.method_43471(KEY_PRESET_RESTORE);
        class_2561 savePresetText = class_2561.method_43471(KEY_PRESET_SAVE);
        class_2561 loadPresetText = class_2561.method_43471(KEY_PRESET_LOAD);
        class_2561 undoText = class_2561.method_43471(KEY_UNDO);
        class_2561 redoText = class_2561.method_43471(KEY_REDO);
        return List.of(
                new QuickButtonSpec(standText, this.getQuickButtonWidth(standText, 44, 64), button -> this.applyPreset(PlayerDollPose.createStanding()), QuickButtonSlot.NONE),
                new QuickButtonSpec(sitText, this.getQuickButtonWidth(sitText, 44, 64), button -> this.applyPreset(PlayerDollPose.createSitting()), QuickButtonSlot.NONE),
                new QuickButtonSpec(restoreText, this.getQuickButtonWidth(restoreText, 56, 76), button -> this.restoreOriginalPose(), QuickButtonSlot.NONE),
                new QuickButtonSpec(savePresetText, this.getQuickButtonWidth(savePresetText, 60, 92), button -> this.saveCurrentPreset(), QuickButtonSlot.SAVE),
                new QuickButtonSpec(loadPresetText, this.getQuickButtonWidth(loadPresetText, 60, 92), button -> this.loadSavedPreset(), QuickButtonSlot.LOAD),
                new QuickButtonSpec(undoText, this.getQuickButtonWidth(undoText, 44, 64), button -> this.undoPose(), QuickButtonSlot.UNDO),
                new QuickButtonSpec(redoText, this.getQuickButtonWidth(redoText, 44, 64), button -> this.redoPose(), QuickButtonSlot.REDO)
        );
    }

    /**
     * Uses one row when everything fits. Otherwise it tries the most even two-row split, and only
     * when no split fits does it wrap greedily. The available width is treated as at least 140
     * pixels.
     */
    private List<QuickButtonRow> buildQuickButtonRows(int availableWidth) {
        List<QuickButtonSpec> specs = this.createQuickButtonSpecs();
        List<QuickButtonRow> rows = new ArrayList<>();
        int maxWidth = Math.max(140, availableWidth);
        int totalWidth = this.getQuickButtonsWidth(specs);
        if (totalWidth <= maxWidth) {
            rows.add(new QuickButtonRow(specs, totalWidth));
            return rows;
        }

        BalancedQuickButtonRows balancedTwoRows = tryBuildBalancedTwoRows(specs, maxWidth);
        if (balancedTwoRows != null) {
            return List.of(
                    new QuickButtonRow(balancedTwoRows.buttons().subList(0, balancedTwoRows.splitIndex()), balancedTwoRows.firstRowWidth()),
                    new QuickButtonRow(balancedTwoRows.buttons().subList(balancedTwoRows.splitIndex(), balancedTwoRows.buttons().size()), balancedTwoRows.secondRowWidth())
            );
        }

        // Greedy wrap: a button that would pass maxWidth starts a new row. A single button wider
        // than maxWidth still gets a row to itself.
        List<QuickButtonSpec> currentRow = new ArrayList<>();
        int currentWidth = 0;
        for (QuickButtonSpec spec : specs) {
            int specWidth = currentRow.isEmpty() ? spec.width() : spec.width() + QUICK_BUTTON_GAP;
            if (!currentRow.isEmpty() && currentWidth + specWidth > maxWidth) {
                rows.add(new QuickButtonRow(List.copyOf(currentRow), currentWidth));
                currentRow.clear();
                currentWidth = 0;
                specWidth = spec.width();
            }

            currentRow.add(spec);
            currentWidth += specWidth;
        }

        if (!currentRow.isEmpty()) {
            rows.add(new QuickButtonRow(List.copyOf(currentRow), currentWidth));
        }
        return rows;
    }

    /**
     * Tries every split point and keeps the one with the smallest width difference that fits both
     * rows; on equal scores the earlier split stays, because the comparison is strict.
     */
    private BalancedQuickButtonRows tryBuildBalancedTwoRows(List<QuickButtonSpec> specs, int maxWidth) {
        BalancedQuickButtonRows best = null;
        for (int splitIndex = 1; splitIndex < specs.size(); splitIndex++) {
            int firstWidth = this.getQuickButtonsWidth(specs.subList(0, splitIndex));
            int secondWidth = this.getQuickButtonsWidth(specs.subList(splitIndex, specs.size()));
            if (firstWidth <= maxWidth && secondWidth <= maxWidth) {
                BalancedQuickButtonRows candidate = new BalancedQuickButtonRows(specs, splitIndex, firstWidth, secondWidth);
                if (best == null || candidate.score() < best.score()) {
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Widths 50, 60 and 70 total 50 + 4 + 60 + 4 + 70 = 188.
     */
    private int getQuickButtonsWidth(List<QuickButtonSpec> specs) {
        if (specs.isEmpty()) {
            return 0;
        }

        int width = 0;
        for (QuickButtonSpec spec : specs) {
            if (width > 0) {
                width += QUICK_BUTTON_GAP;
            }
            width += spec.width();
        }
        return width;
    }

    /**
     * Each row is centred on the panel, and rows stack 22 pixels apart downwards from the computed
     * top.
     */
    private void addQuickButtons(PreviewArea panelArea, int buttonsY) {
        List<QuickButtonRow> rows = this.buildQuickButtonRows(panelArea.width() - 28);
        int topY = this.getQuickButtonsTopY(panelArea, rows.size(), buttonsY);

        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            QuickButtonRow row = rows.get(rowIndex);
            int rowX = Math.round(panelArea.centerX() - row.width() / 2.0F);
            int rowY = topY + rowIndex * (QUICK_BUTTON_HEIGHT + QUICK_BUTTON_ROW_GAP);
            for (QuickButtonSpec spec : row.buttons()) {
                class_4185 widget = this.method_37063(class_4185.method_46430(spec.label(), spec.action())
                        .method_46434(rowX, rowY, spec.width(), QUICK_BUTTON_HEIGHT)
                        .method_46431());
                this.assignQuickButton(widget, spec.slot());
                rowX += spec.width() + QUICK_BUTTON_GAP;
            }
        }
    }

    /**
     * Each created button whose slot matters is recorded so its enabled state can be updated
     * later; NONE buttons are not kept.
     */
    private void assignQuickButton(class_4185 widget, QuickButtonSlot slot) {
        switch (slot) {
            case SAVE -> this.savePresetButton = widget;
            case LOAD -> this.loadPresetButton = widget;
            case UNDO -> this.undoButton = widget;
            case REDO -> this.redoButton = widget;
            default -> {
            }
        }
    }

    /**
     * String.format without a locale uses the default locale, so the decimal separator follows the
     * user's system.
     */
    private String formatNumber(float value) {
        return String.format("%.2f", value);
    }

    private String formatAngle(float radians) {
        return Integer.toString(Math.round((float)Math.toDegrees(radians)));
    }

    /**
     * Drawn centred at y 40 until presetStatusExpireAtMs passes.
     */
    private void renderPresetStatus(class_332 guiGraphics) {
        if (this.presetStatusMessage == null || class_156.method_658() > this.presetStatusExpireAtMs) {
            return;
        }
        guiGraphics.method_27534(this.field_22793, this.presetStatusMessage, this.field_22789 / 2, 40, this.presetStatusColor);
    }

    /**
     * Drawn on a layer raised by 260 in z so it covers the editor, without a dimming scrim; the
     * list and buttons are rendered by hand.
     */
    private void renderLoadPrompt(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        PreviewArea promptArea = this.getLoadPromptArea();
        PreviewArea listArea = this.getLoadPromptListArea();
        PreviewArea listContentArea = this.getLoadPromptListContentArea();
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(0.0F, 0.0F, 260.0F);
        guiGraphics.method_27535(this.field_22793, class_2561.method_43471(KEY_PRESET_LOAD_PROMPT_TITLE), promptArea.left(), promptArea.top() - 16, COLOR_TEXT_MAIN);
        this.drawWrappedText(guiGraphics, class_2561.method_43471(KEY_PRESET_LOAD_PROMPT_HINT), promptArea.left(), promptArea.top() - 4, promptArea.width(), COLOR_TEXT_SUB, 2);
        this.renderFloatingCard(guiGraphics, listArea, class_2561.method_43471(KEY_PRESET_LIST));
        this.renderPresetList(guiGraphics, listContentArea);
        if (this.confirmLoadPromptButton != null) {
            this.confirmLoadPromptButton.method_25394(guiGraphics, mouseX, mouseY, delta);
        }
        if (this.cancelLoadPromptButton != null) {
            this.cancelLoadPromptButton.method_25394(guiGraphics, mouseX, mouseY, delta);
        }
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Raised by 400 in z with a full-screen scrim, so it covers the load prompt's layer too. The
     * name field and buttons are rendered here by hand.
     */
    private void renderSavePrompt(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        PreviewArea promptArea = this.getSavePromptArea();
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_MODAL_SCRIM);
        guiGraphics.method_25294(promptArea.left() - 1, promptArea.top() - 1, promptArea.right() + 1, promptArea.bottom() + 1, COLOR_PANEL_BORDER);
        guiGraphics.method_25294(promptArea.left(), promptArea.top(), promptArea.right(), promptArea.bottom(), COLOR_PANEL);
        guiGraphics.method_25294(promptArea.left(), promptArea.top(), promptArea.right(), promptArea.top() + 18, COLOR_PANEL_SHADE);
        guiGraphics.method_27534(this.field_22793, class_2561.method_43471(KEY_PRESET_PROMPT_TITLE), Math.round(promptArea.centerX()), promptArea.top() + 5, COLOR_TEXT_MAIN);
        this.drawWrappedText(guiGraphics, class_2561.method_43471(KEY_PRESET_PROMPT_HINT), promptArea.left() + 10, promptArea.top() + 24, promptArea.width() - 20, COLOR_TEXT_SUB, 2);
        if (this.presetNameField != null) {
            this.presetNameField.method_25394(guiGraphics, mouseX, mouseY, delta);
        }
        if (this.confirmSavePromptButton != null) {
            this.confirmSavePromptButton.method_25394(guiGraphics, mouseX, mouseY, delta);
        }
        if (this.cancelSavePromptButton != null) {
            this.cancelSavePromptButton.method_25394(guiGraphics, mouseX, mouseY, delta);
        }
        guiGraphics.method_51448().method_22909();
    }

    /**
     * The title sits above the card, CARD_LABEL_OFFSET pixels over its top edge.
     */
    private void renderFloatingCard(class_332 guiGraphics, PreviewArea area, class_2561 title) {
        guiGraphics.method_27535(this.field_22793, title, area.left(), area.top() - CARD_LABEL_OFFSET, COLOR_TEXT_MAIN);
        guiGraphics.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, COLOR_SECTION_BORDER);
        guiGraphics.method_25294(area.left(), area.top(), area.right(), area.bottom(), COLOR_SECTION_BG);
    }

    /**
     * The name field is rebuilt with the text kept from before the rebuild. Its change listener
     * re-checks the confirm button on every edit, and method_25429 registers the field.
     */
    private void initSavePromptWidgets(String preservedPresetNameInput) {
        PreviewArea promptArea = this.getSavePromptArea();
        this.presetNameField = new class_342(this.field_22793, promptArea.left() + 10, promptArea.top() + 48, promptArea.width() - 20, 20, class_2561.method_43473());
        this.presetNameField.method_1880(32);
        this.presetNameField.method_47404(class_2561.method_43471(KEY_PRESET_PROMPT_NAME));
        this.presetNameField.method_1852(preservedPresetNameInput);
        this.presetNameField.method_1863(text -> this.updateSavePromptButtons());
        this.method_25429(this.presetNameField);
        this.confirmSavePromptButton = class_4185.method_46430(class_5244.field_24334, button -> this.confirmSavePrompt())
                .method_46434(promptArea.left() + 10, promptArea.bottom() - 26, 88, BUTTON_HEIGHT)
                .method_46431();
        this.cancelSavePromptButton = class_4185.method_46430(class_5244.field_24335, button -> this.closeSavePrompt())
                .method_46434(promptArea.right() - 98, promptArea.bottom() - 26, 88, BUTTON_HEIGHT)
                .method_46431();
        this.updateSavePromptButtons();
    }

    /**
     * The load prompt buttons are placed along its bottom edge; confirm is enabled only while a
     * preset is selected.
     */
    private void initLoadPromptWidgets() {
        PreviewArea promptArea = this.getLoadPromptArea();
        this.confirmLoadPromptButton = class_4185.method_46430(class_2561.method_43471(KEY_PRESET_LOAD), button -> this.confirmLoadPrompt())
                .method_46434(promptArea.left() + 8, promptArea.bottom() - 22, 92, BUTTON_HEIGHT)
                .method_46431();
        this.cancelLoadPromptButton = class_4185.method_46430(class_5244.field_24335, button -> this.closeLoadPrompt())
                .method_46434(promptArea.right() - 88, promptArea.bottom() - 22, 80, BUTTON_HEIGHT)
                .method_46431();
        this.updateLoadPromptButtons();
    }

    /**
     * Confirm is enabled only for a name that is not blank after trimming.
     */
    private void updateSavePromptButtons() {
        if (this.confirmSavePromptButton != null && this.presetNameField != null) {
            this.confirmSavePromptButton.field_22763 = !this.presetNameField.method_1882().trim().isEmpty();
        }
    }

    private void updateLoadPromptButtons() {
        if (this.confirmLoadPromptButton != null) {
            this.confirmLoadPromptButton.field_22763 = this.getSelectedPreset() != null;
        }
    }

    /**
     * Opening the save prompt closes the load prompt. The name is set with focus off, and focus is
     * applied later through the pending flag.
     */
    private void openSavePrompt(String initialName) {
        this.savePromptOpen = true;
        this.loadPromptOpen = false;
        if (this.presetNameField != null) {
            this.presetNameField.method_1852(initialName == null ? "" : initialName);
            this.presetNameField.method_25365(false);
        }
        this.focusPresetNameFieldPending = true;
        this.updateSavePromptButtons();
    }

    /**
     * Clears the typed name and the screen focus, so a later open starts from the name passed to
     * openSavePrompt.
     */
    private void closeSavePrompt() {
        this.savePromptOpen = false;
        this.focusPresetNameFieldPending = false;
        if (this.presetNameField != null) {
            this.presetNameField.method_25365(false);
            this.presetNameField.method_1852("");
        }
        this.method_25395(null);
    }

    private void closeLoadPrompt() {
        this.loadPromptOpen = false;
    }

    /**
     * Applies the deferred focus once, and only while the save prompt is open.
     */
    private void focusPresetNameFieldIfNeeded() {
        if (!this.savePromptOpen || !this.focusPresetNameFieldPending) {
            return;
        }
        this.focusPresetNameField();
        this.focusPresetNameFieldPending = false;
    }

    private void focusPresetNameField() {
        if (this.presetNameField == null) {
            return;
        }
        this.presetNameField.method_25365(true);
        this.method_25395(this.presetNameField);
        this.method_48265(this.presetNameField);
    }

    private boolean isModalOpen() {
        return this.savePromptOpen || this.loadPromptOpen;
    }

    /**
     * Names are trimmed. An existing preset with the same name is replaced in its place in the
     * list, and a new name is appended. The whole list is written to the store before anything in
     * memory changes, so on failure the list, selection and prompt stay as they were and only an
     * error status is shown.
     */
    private void confirmSavePrompt() {
        if (this.presetNameField == null) {
            return;
        }

        String presetName = this.presetNameField.method_1882().trim();
        if (presetName.isEmpty()) {
            this.updateSavePromptButtons();
            return;
        }

        List<PlayerDollPosePresetStore.PresetEntry> updatedPresets = new ArrayList<>(this.savedPresets.size() + 1);
        boolean replaced = false;
        for (PlayerDollPosePresetStore.PresetEntry preset : this.savedPresets) {
            if (preset.name().equals(presetName)) {
                updatedPresets.add(new PlayerDollPosePresetStore.PresetEntry(presetName, this.editingPose));
                replaced = true;
                continue;
            }
            updatedPresets.add(preset);
        }
        if (!replaced) {
            updatedPresets.add(new PlayerDollPosePresetStore.PresetEntry(presetName, this.editingPose));
        }

        if (!PlayerDollPosePresetStore.savePresets(updatedPresets)) {
            this.showPresetStatus(class_2561.method_43471(KEY_PRESET_SAVE_FAILED), COLOR_STATUS_ERROR);
            return;
        }

        // Only after a successful write does the in-memory list take the new entries; the saved
        // preset is then selected, a success status shown and the prompt closed.
        this.savedPresets.clear();
        this.savedPresets.addAll(updatedPresets);
        this.selectPresetByName(presetName);
        this.updatePresetButtons();
        this.showPresetStatus(class_2561.method_43469(KEY_PRESET_SAVE_SUCCESS, presetName), COLOR_STATUS_SUCCESS);
        this.closeSavePrompt();
    }

    /**
     * Applies the selected preset as one undoable change and closes the prompt; with nothing
     * selected, it does nothing.
     */
    private void confirmLoadPrompt() {
        PlayerDollPosePresetStore.PresetEntry selectedPreset = this.getSelectedPreset();
        if (selectedPreset == null) {
            return;
        }
        this.applyPreset(selectedPreset.pose());
        this.closeLoadPrompt();
    }

    private void showPresetStatus(class_2561 message, int color) {
        this.presetStatusMessage = message;
        this.presetStatusColor = color;
        this.presetStatusExpireAtMs = class_156.method_658() + PRESET_STATUS_DURATION_MS;
    }

    /**
     * With no selection, a step down selects the first preset and a step up the last; otherwise
     * the index moves and stops at either end.
     */
    private void moveSelectedPreset(int delta) {
        if (this.savedPresets.isEmpty() || delta == 0) {
            return;
        }

        if (this.selectedPresetIndex < 0) {
            this.selectedPresetIndex = delta > 0 ? 0 : this.savedPresets.size() - 1;
        } else {
            this.selectedPresetIndex = class_3532.method_15340(this.selectedPresetIndex + delta, 0, this.savedPresets.size() - 1);
        }
        this.ensureSelectedPresetVisible(this.getLoadPromptListContentArea());
        this.updatePresetButtons();
    }

    /**
     * Reloads from the store and resets the scroll. The preferred name is reselected when found,
     * and otherwise the last preset is selected; an empty list leaves nothing selected.
     */
    private void reloadSavedPresets(String preferredPresetName) {
        this.savedPresets.clear();
        this.savedPresets.addAll(PlayerDollPosePresetStore.loadPresets());
        this.presetListScroll = 0;
        if (this.savedPresets.isEmpty()) {
            this.selectedPresetIndex = -1;
            return;
        }

        int selectedIndex = this.findPresetIndex(preferredPresetName);
        this.selectedPresetIndex = selectedIndex >= 0 ? selectedIndex : this.savedPresets.size() - 1;
    }

    private void selectPresetByName(String presetName) {
        this.selectedPresetIndex = this.findPresetIndex(presetName);
        this.ensureSelectedPresetVisible();
        this.updatePresetButtons();
    }

    /**
     * Exact, case-sensitive match returning the first hit; a null or empty name never matches.
     */
    private int findPresetIndex(String presetName) {
        if (presetName == null || presetName.isEmpty()) {
            return -1;
        }

        for (int i = 0; i < this.savedPresets.size(); i++) {
            if (this.savedPresets.get(i).name().equals(presetName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The row is computed from the pointer's distance below the content top in steps of 32 pixels,
     * offset by the scroll; clicks past the last preset are ignored.
     */
    private boolean handlePresetListClick(double mouseX, double mouseY, PreviewArea area) {
        if (!area.contains(mouseX, mouseY) || this.savedPresets.isEmpty()) {
            return false;
        }

        this.clampPresetListScroll(area);
        int rowIndex = (int)((mouseY - area.top()) / PRESET_LIST_ROW_HEIGHT);
        int presetIndex = this.presetListScroll + rowIndex;
        if (rowIndex < 0 || presetIndex < 0 || presetIndex >= this.savedPresets.size()) {
            return false;
        }

        this.selectedPresetIndex = presetIndex;
        this.ensureSelectedPresetVisible();
        this.updatePresetButtons();
        return true;
    }

    /**
     * Moves one row per wheel event whatever the amount, in the opposite direction to its sign, so
     * a wheel-up event moves towards the top. From scroll 0, an amount of -1 gives scroll 1.
     */
    private boolean handlePresetListScroll(double mouseX, double mouseY, double verticalAmount, PreviewArea area) {
        if (verticalAmount == 0.0D) {
            return false;
        }

        if (!area.contains(mouseX, mouseY) || this.savedPresets.isEmpty()) {
            return false;
        }

        int maxScroll = this.getMaxPresetListScroll(area);
        if (maxScroll <= 0) {
            return true;
        }

        this.presetListScroll = class_3532.method_15340(this.presetListScroll - (int)Math.signum(verticalAmount), 0, maxScroll);
        return true;
    }

    private void ensureSelectedPresetVisible() {
        this.ensureSelectedPresetVisible(this.getActivePresetListContentArea());
    }

    /**
     * Scrolls the least amount that brings the selected row into view, then clamps again in case
     * the list shrank.
     */
    private void ensureSelectedPresetVisible(PreviewArea area) {
        this.clampPresetListScroll(area);
        if (this.selectedPresetIndex < 0) {
            return;
        }

        int visibleRows = this.getVisiblePresetRowCount(area);
        if (this.selectedPresetIndex < this.presetListScroll) {
            this.presetListScroll = this.selectedPresetIndex;
        } else if (this.selectedPresetIndex >= this.presetListScroll + visibleRows) {
            this.presetListScroll = this.selectedPresetIndex - visibleRows + 1;
        }

        this.clampPresetListScroll(area);
    }

    /**
     * Scroll limits depend on which list is showing, the load prompt's or the sidebar's.
     */
    private PreviewArea getActivePresetListContentArea() {
        return this.loadPromptOpen ? this.getLoadPromptListContentArea() : this.getPresetListContentArea();
    }

    private void clampPresetListScroll(PreviewArea area) {
        this.presetListScroll = class_3532.method_15340(this.presetListScroll, 0, this.getMaxPresetListScroll(area));
    }

    /**
     * At least one row is always visible. A 150 pixel content area fits (150 - 8) / 32 = 4 rows.
     */
    private int getVisiblePresetRowCount(PreviewArea area) {
        return Math.max(1, Math.max(0, area.height() - 8) / PRESET_LIST_ROW_HEIGHT);
    }

    /**
     * With 10 presets and 4 visible rows, the scroll can reach 6.
     */
    private int getMaxPresetListScroll(PreviewArea area) {
        return Math.max(0, this.savedPresets.size() - this.getVisiblePresetRowCount(area));
    }

    private String getSelectedPresetName() {
        PlayerDollPosePresetStore.PresetEntry selectedPreset = this.getSelectedPreset();
        return selectedPreset == null ? "" : selectedPreset.name();
    }

    /**
     * Returns null for any out-of-range index, including -1, so a stale index after a reload
     * cannot throw.
     */
    private PlayerDollPosePresetStore.PresetEntry getSelectedPreset() {
        if (this.selectedPresetIndex < 0 || this.selectedPresetIndex >= this.savedPresets.size()) {
            return null;
        }
        return this.savedPresets.get(this.selectedPresetIndex);
    }

    /**
     * A fixed 236×104 box centred on the screen.
     */
    private PreviewArea getSavePromptArea() {
        return new PreviewArea(
                this.field_22789 / 2 - SAVE_PROMPT_WIDTH / 2,
                this.field_22790 / 2 - SAVE_PROMPT_HEIGHT / 2,
                this.field_22789 / 2 + SAVE_PROMPT_WIDTH / 2,
                this.field_22790 / 2 + SAVE_PROMPT_HEIGHT / 2
        );
    }

    /**
     * At most a third of the panel wide and 90 pixels shorter than the panel, placed near its
     * top-left corner.
     */
    private PreviewArea getLoadPromptArea() {
        PreviewArea panel = this.getPanelArea();
        int width = Math.min(LOAD_PROMPT_WIDTH, panel.width() / 3);
        int height = Math.min(LOAD_PROMPT_HEIGHT, panel.height() - 90);
        return new PreviewArea(panel.left() + 16, panel.top() + 74, panel.left() + 16 + width, panel.top() + 74 + height);
    }

    private PreviewArea getLoadPromptListArea() {
        PreviewArea area = this.getLoadPromptArea();
        return new PreviewArea(area.left(), area.top() + 24, area.right(), area.bottom() - 28);
    }

    private PreviewArea getLoadPromptListContentArea() {
        PreviewArea area = this.getLoadPromptListArea();
        return new PreviewArea(area.left() + 6, area.top() + PRESET_SECTION_HEADER_HEIGHT, area.right() - 6, area.bottom() - 6);
    }

    /**
     * Draws the editing pose with the skin stored in the last snapshot, which ensureSnapshot
     * refreshes earlier in the same frame.
     */
    private void renderPreview(class_332 guiGraphics, PreviewArea area) {
        this.renderPosePreview(guiGraphics, area, this.lastSnapshot.skin(), this.editingPose, this.previewZoom, this.viewYaw, this.viewPitch);
    }

    /**
     * Draws the selected preset, or the editing pose when none is selected, with the zoom clamped
     * locally. A separate snapshot is built only for the chips, leaving lastSnapshot untouched.
     */
    private void renderLoadPromptPreview(class_332 guiGraphics, PreviewArea area) {
        PlayerDollPose previewPose = this.getLoadPromptPreviewPose();
        PlayerDollRenderer.ResolvedSkin resolvedSkin = PlayerDollRenderer.resolveSkin(this.previewProfile, this.customSkinUrl, this.customSkinSlim, this.customSkinData);
        float previewZoom = class_3532.method_15363(this.previewZoom, this.getMinPreviewZoom(area), this.getMaxPreviewZoom(area));
        this.renderPosePreview(guiGraphics, area, resolvedSkin, previewPose, previewZoom, this.viewYaw, this.viewPitch);

        PreviewSnapshot presetSnapshot = this.buildPreviewSnapshot(area, resolvedSkin, previewPose, previewZoom, this.viewYaw, this.viewPitch);
        this.renderPresetValueTags(guiGraphics, area, presetSnapshot, previewPose);
    }

    private PlayerDollPose getLoadPromptPreviewPose() {
        PlayerDollPosePresetStore.PresetEntry selectedPreset = this.getSelectedPreset();
        return selectedPreset == null ? this.editingPose : selectedPreset.pose();
    }

    /**
     * The placed block entity's own cape flag wins when it can be found; otherwise the config
     * default for this doll type decides.
     */
    private boolean resolvePreviewCapeEnabled() {
        if (this.field_22787 != null
                && this.field_22787.field_1687 != null
                && this.field_22787.field_1687.method_8321(this.pos) instanceof PlayerDollBlockEntity be) {
            return be.isCapeVisible();
        }

        PlayerDollConfig.DollType previewType = this.isChibi ? PlayerDollConfig.DollType.CHIBI : PlayerDollConfig.DollType.PLAYER;
        return PlayerDollConfig.isCapeEnabled(previewType);
    }

    /**
     * Drawing is limited to the preview area through method_44379 and method_44380, and the model
     * is posed through PlayerDollRenderer before any layer is drawn. method_51452 is called before
     * the pose stack pop and the method_44380 call that close the draw.
     */
    private void renderPosePreview(class_332 guiGraphics, PreviewArea area, PlayerDollRenderer.ResolvedSkin resolvedSkin, PlayerDollPose pose, float zoom, float viewYaw, float viewPitch) {
        this.ensurePreviewModel(resolvedSkin.slimModel());

        guiGraphics.method_44379(area.left(), area.top(), area.right(), area.bottom());
        guiGraphics.method_51448().method_22903();
        this.applyPreviewTransform(guiGraphics.method_51448(), area, pose, zoom, viewYaw, viewPitch);
        PlayerDollRenderer.applyPose(this.previewModel, pose, resolvedSkin.slimModel());
        class_308.method_34742();
        boolean capeEnabled = this.resolvePreviewCapeEnabled();
        // Chibi dolls draw each part group in its own scaled pass, matching the picking scales;
        // normal dolls draw each layer in a single pass.
        if (this.isChibi) {
            this.renderChibiBaseLayer(guiGraphics, resolvedSkin.texture(), pose);
            this.renderChibiOuterLayer(guiGraphics, resolvedSkin.texture(), pose);
            if (capeEnabled) {
                this.renderChibiCapePreview(guiGraphics, resolvedSkin.capeTexture());
            }
        } else {
            this.renderBaseLayer(guiGraphics, resolvedSkin.texture());
            this.renderOuterLayer(guiGraphics, resolvedSkin.texture());
            if (capeEnabled) {
                this.renderCapePreview(guiGraphics, resolvedSkin.capeTexture());
            }
        }
        guiGraphics.method_51452();
        guiGraphics.method_51448().method_22909();
        guiGraphics.method_44380();
        class_308.method_24211();
    }

    private void renderCapePreview(class_332 guiGraphics, class_2960 capeTexture) {
        if (capeTexture == null) {
            return;
        }

        // The swing angle comes from PlayerDollRenderer.computeCapeSwing with a value from the
        // client timer, then is added to a fixed 6 degree tilt before the model's cape part is
        // drawn.
        float swing = PlayerDollRenderer.computeCapeSwing(class_310.method_1551().method_60646().method_60637(false), 0.0D, 0.0D, 0.0D);
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(0.0F, 0.0F, 0.125F);
        guiGraphics.method_51448().method_22907(class_7833.field_40714.rotationDegrees(6.0F + swing));
        guiGraphics.method_51448().method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        class_4588 cape = guiGraphics.method_51450().getBuffer(class_1921.method_23578(capeTexture));
        this.previewModel.method_2823(guiGraphics.method_51448(), cape, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Wraps the normal cape draw in the chibi body scale so the cape matches the shrunken body.
     */
    private void renderChibiCapePreview(class_332 guiGraphics, class_2960 capeTexture) {
        if (capeTexture == null) {
            return;
        }

        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(CHIBI_BODY_SCALE, CHIBI_BODY_SCALE, CHIBI_BODY_SCALE);
        this.renderCapePreview(guiGraphics, capeTexture);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Draws the base layer in four passes over one shared vertex buffer. Every base part is hidden
     * before each pass and only that pass's parts are shown: one part, two parts and two parts at
     * CHIBI_BODY_SCALE, then one part at CHIBI_HEAD_SCALE.
     */
    private void renderChibiBaseLayer(class_332 guiGraphics, class_2960 texture, PlayerDollPose pose) {
        class_4588 bodyVerts = guiGraphics.method_51450().getBuffer(class_1921.method_23578(texture));

        // Outer parts are also hidden for the first pass; later passes only reset the base parts,
        // since nothing in this method shows outer parts again.
        setBasePartsVisible(this.previewModel, false);
        setOuterPartsVisible(this.previewModel, false);
        this.previewModel.field_3391.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(CHIBI_BODY_SCALE, CHIBI_BODY_SCALE, CHIBI_BODY_SCALE);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setBasePartsVisible(this.previewModel, false);
        this.previewModel.field_27433.field_3665 = true;
        this.previewModel.field_3401.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(CHIBI_BODY_SCALE, CHIBI_BODY_SCALE, CHIBI_BODY_SCALE);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setBasePartsVisible(this.previewModel, false);
        this.previewModel.field_3397.field_3665 = true;
        this.previewModel.field_3392.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(CHIBI_BODY_SCALE, CHIBI_BODY_SCALE, CHIBI_BODY_SCALE);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setBasePartsVisible(this.previewModel, false);
        this.previewModel.field_3398.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(CHIBI_HEAD_SCALE, CHIBI_HEAD_SCALE, CHIBI_HEAD_SCALE);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Same four-pass split for the outer layer, with every scale multiplied by OUTER_LAYER_SCALE
     * so the shell sits slightly outside the base parts.
     */
    private void renderChibiOuterLayer(class_332 guiGraphics, class_2960 texture, PlayerDollPose pose) {
        class_4588 bodyOuterVerts = guiGraphics.method_51450().getBuffer(class_1921.method_28116(texture));

        setBasePartsVisible(this.previewModel, false);
        setOuterPartsVisible(this.previewModel, false);
        this.previewModel.field_3483.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        float bodyOuterScale = CHIBI_BODY_SCALE * OUTER_LAYER_SCALE;
        guiGraphics.method_51448().method_22905(bodyOuterScale, bodyOuterScale, bodyOuterScale);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setOuterPartsVisible(this.previewModel, false);
        this.previewModel.field_3484.field_3665 = true;
        this.previewModel.field_3486.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        float armOuterScale = CHIBI_BODY_SCALE * OUTER_LAYER_SCALE;
        guiGraphics.method_51448().method_22905(armOuterScale, armOuterScale, armOuterScale);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setOuterPartsVisible(this.previewModel, false);
        this.previewModel.field_3482.field_3665 = true;
        this.previewModel.field_3479.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        float legOuterScale = CHIBI_BODY_SCALE * OUTER_LAYER_SCALE;
        guiGraphics.method_51448().method_22905(legOuterScale, legOuterScale, legOuterScale);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();

        setOuterPartsVisible(this.previewModel, false);
        this.previewModel.field_3394.field_3665 = true;
        guiGraphics.method_51448().method_22903();
        float headOuterScale = CHIBI_HEAD_SCALE * OUTER_LAYER_SCALE;
        guiGraphics.method_51448().method_22905(headOuterScale, headOuterScale, headOuterScale);
        this.previewModel.method_60879(guiGraphics.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * A hovered part that is not the selection gets a thin outline. A selected part in scale mode
     * gets the pulsing group outline; otherwise it gets a thick outline, a centre dot and its
     * three axis handles.
     */
    private void renderOverlay(class_332 guiGraphics) {
        if (this.hoveredPart != null && this.hoveredPart != this.selectedPart) {
            PartProjection hoveredProjection = this.lastSnapshot.part(this.hoveredPart);
            if (hoveredProjection != null) {
                this.drawCuboidOutline(guiGraphics, hoveredProjection.corners(), COLOR_HOVER, 1.0F);
            }
        }

        if (this.selectedPart == null) {
            return;
        }

        PartScaleGroup selectedScaleGroup = PartScaleGroup.fromPart(this.selectedPart);
        if (this.activeAxis == null && selectedScaleGroup != null) {
            this.renderPartScaleSelection(guiGraphics, selectedScaleGroup);
            return;
        }

        PartProjection selectedProjection = this.lastSnapshot.part(this.selectedPart);
        if (selectedProjection == null) {
            return;
        }

        this.drawCuboidOutline(guiGraphics, selectedProjection.corners(), COLOR_SELECTED, 2.0F);
        this.fillCircle(guiGraphics, Math.round(selectedProjection.center().x()), Math.round(selectedProjection.center().y()), 4, COLOR_SELECTED_CENTER);
        this.fillCircle(guiGraphics, Math.round(selectedProjection.center().x()), Math.round(selectedProjection.center().y()), 2, COLOR_SELECTED);

        for (Axis axis : Axis.values()) {
            AxisProjection axisProjection = selectedProjection.axes().get(axis);
            if (axisProjection == null) {
                continue;
            }

            // The locked or hovered axis is drawn in the active colour, while its letter label
            // always keeps the axis's own colour.
            int color = this.activeAxis == axis || this.hoveredAxis == axis ? COLOR_AXIS_ACTIVE : axis.color;
            this.drawLine(guiGraphics, axisProjection.negative().x(), axisProjection.negative().y(), axisProjection.positive().x(), axisProjection.positive().y(), color, 2.0F);
            guiGraphics.method_25303(this.field_22793, axis.label, Math.round(axisProjection.positive().x()) + 4, Math.round(axisProjection.positive().y()) - 4, axis.color);
        }
    }

    /**
     * Outlines every part in the selected scale group, so selecting one arm highlights both.
     */
    private void renderPartScaleSelection(class_332 guiGraphics, PartScaleGroup group) {
        long now = class_156.method_658();
        // A sine of the clock time maps onto 0 to 1. That sets the flow alpha from 95 to 205 and
        // the line width from 1 to 2.25; at a pulse of 0.5 they are 150 and 1.625.
        float pulse = (class_3532.method_15374(now / 135.0F) + 1.0F) * 0.5F;
        int flowAlpha = class_3532.method_15340(Math.round(95.0F + pulse * 110.0F), 95, 205);
        int flowColor = this.withAlpha(COLOR_SELECTED_FLOW, flowAlpha);
        float flowThickness = 1.0F + pulse * 1.25F;

        for (PosePart part : group.parts()) {
            PartProjection projection = this.lastSnapshot.part(part);
            if (projection == null) {
                continue;
            }

            this.drawCuboidOutline(guiGraphics, projection.corners(), COLOR_SELECTED, 2.0F);
            this.drawCuboidOutline(guiGraphics, projection.corners(), flowColor, flowThickness);
            this.fillCircle(guiGraphics, Math.round(projection.center().x()), Math.round(projection.center().y()), 3, COLOR_SELECTED_CENTER);
        }
    }

    /**
     * Shows only the base parts before the draw; the same model is shared by all passes, so each
     * pass sets every visibility flag it relies on.
     */
    private void renderBaseLayer(class_332 guiGraphics, class_2960 texture) {
        setBasePartsVisible(this.previewModel, true);
        setOuterPartsVisible(this.previewModel, false);
        class_4588 base = guiGraphics.method_51450().getBuffer(class_1921.method_23578(texture));
        this.previewModel.method_60879(guiGraphics.method_51448(), base, 15728880, class_4608.field_21444);
    }

    /**
     * The scale is applied around the current stack origin, so the outer layer grows uniformly
     * about the model root rather than about each part.
     */
    private void renderOuterLayer(class_332 guiGraphics, class_2960 texture) {
        setBasePartsVisible(this.previewModel, false);
        setOuterPartsVisible(this.previewModel, true);
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_22905(OUTER_LAYER_SCALE, OUTER_LAYER_SCALE, OUTER_LAYER_SCALE);
        class_4588 outer = guiGraphics.method_51450().getBuffer(class_1921.method_28116(texture));
        this.previewModel.method_60879(guiGraphics.method_51448(), outer, 15728880, class_4608.field_21444);
        guiGraphics.method_51448().method_22909();
    }

    /**
     * Sets the visibility flag on the six base-layer parts; setOuterPartsVisible below does the
     * same for the six outer-layer parts.
     */
    private static void setBasePartsVisible(class_591<class_1309> model, boolean visible) {
        model.field_3398.field_3665 = visible;
        model.field_3391.field_3665 = visible;
        model.field_27433.field_3665 = visible;
        model.field_3401.field_3665 = visible;
        model.field_3397.field_3665 = visible;
        model.field_3392.field_3665 = visible;
    }

    private static void setOuterPartsVisible(class_591<class_1309> model, boolean visible) {
        model.field_3394.field_3665 = visible;
        model.field_3483.field_3665 = visible;
        model.field_3484.field_3665 = visible;
        model.field_3486.field_3665 = visible;
        model.field_3482.field_3665 = visible;
        model.field_3479.field_3665 = visible;
    }

    /**
     * With the save prompt open, typed characters go to the name field and refresh the confirm
     * button. The load prompt swallows them; otherwise the superclass handles them.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (this.savePromptOpen) {
            this.focusPresetNameFieldIfNeeded();
        }
        if (this.savePromptOpen && this.presetNameField != null && this.presetNameField.method_25400(chr, modifiers)) {
            this.updateSavePromptButtons();
            return true;
        }

        if (this.loadPromptOpen) {
            return true;
        }

        return super.method_25400(chr, modifiers);
    }

    /**
     * The seven selectable parts and accessors mapping each one to its pose fields. MODEL carries
     * a rotation but no offset.
     */
    private enum PosePart {
        MODEL(KEY_PART_MODEL),
        BODY(KEY_PART_BODY),
        HEAD(KEY_PART_HEAD),
        LEFT_ARM(KEY_PART_LEFT_ARM),
        RIGHT_ARM(KEY_PART_RIGHT_ARM),
        LEFT_LEG(KEY_PART_LEFT_LEG),
        RIGHT_LEG(KEY_PART_RIGHT_LEG);

        private final String labelKey;

        PosePart(String labelKey) {
            this.labelKey = labelKey;
        }

        float getPitch(PlayerDollPose pose) {
            return switch (this) {
                case MODEL -> pose.modelPitch;
                case BODY -> pose.bodyPitch;
                case HEAD -> pose.headPitch;
                case LEFT_ARM -> pose.leftArmPitch;
                case RIGHT_ARM -> pose.rightArmPitch;
                case LEFT_LEG -> pose.leftLegPitch;
                case RIGHT_LEG -> pose.rightLegPitch;
            };
        }

        float getYaw(PlayerDollPose pose) {
            return switch (this) {
                case MODEL -> pose.modelYaw;
                case BODY -> pose.bodyYaw;
                case HEAD -> pose.headYaw;
                case LEFT_ARM -> pose.leftArmYaw;
                case RIGHT_ARM -> pose.rightArmYaw;
                case LEFT_LEG -> pose.leftLegYaw;
                case RIGHT_LEG -> pose.rightLegYaw;
            };
        }

        float getRoll(PlayerDollPose pose) {
            return switch (this) {
                case MODEL -> pose.modelRoll;
                case BODY -> pose.bodyRoll;
                case HEAD -> pose.headRoll;
                case LEFT_ARM -> pose.leftArmRoll;
                case RIGHT_ARM -> pose.rightArmRoll;
                case LEFT_LEG -> pose.leftLegRoll;
                case RIGHT_LEG -> pose.rightLegRoll;
            };
        }

        /**
         * Axis X edits pitch, Y edits yaw and Z edits roll. The sum is stored without limits, so
         * every caller runs clampPose afterwards.
         */
        void addRotation(PlayerDollPose pose, Axis axis, float delta) {
            switch (axis) {
                case X -> this.setPitch(pose, this.getPitch(pose) + delta);
                case Y -> this.setYaw(pose, this.getYaw(pose) + delta);
                case Z -> this.setRoll(pose, this.getRoll(pose) + delta);
            }
        }

        /**
         * MODEL falls to the default branch, so it always reports a zero offset.
         */
        float getOffsetX(PlayerDollPose pose) {
            return switch (this) {
                case BODY -> pose.bodyOffsetX;
                case HEAD -> pose.headOffsetX;
                case LEFT_ARM -> pose.leftArmOffsetX;
                case RIGHT_ARM -> pose.rightArmOffsetX;
                case LEFT_LEG -> pose.leftLegOffsetX;
                case RIGHT_LEG -> pose.rightLegOffsetX;
                default -> 0.0F;
            };
        }

        float getOffsetY(PlayerDollPose pose) {
            return switch (this) {
                case BODY -> pose.bodyOffsetY;
                case HEAD -> pose.headOffsetY;
                case LEFT_ARM -> pose.leftArmOffsetY;
                case RIGHT_ARM -> pose.rightArmOffsetY;
                case LEFT_LEG -> pose.leftLegOffsetY;
                case RIGHT_LEG -> pose.rightLegOffsetY;
                default -> 0.0F;
            };
        }

        /**
         * Each component is clamped to the part offset limits; MODEL ignores the write.
         */
        void addOffset(PlayerDollPose pose, float deltaX, float deltaY) {
            this.setOffset(pose, this.getOffsetX(pose) + deltaX, this.getOffsetY(pose) + deltaY);
        }

        private void setOffset(PlayerDollPose pose, float offsetX, float offsetY) {
            float clampedX = class_3532.method_15363(offsetX, PlayerDollPose.MIN_PART_OFFSET, PlayerDollPose.MAX_PART_OFFSET);
            float clampedY = class_3532.method_15363(offsetY, PlayerDollPose.MIN_PART_OFFSET, PlayerDollPose.MAX_PART_OFFSET);
            switch (this) {
                case BODY -> {
                    pose.bodyOffsetX = clampedX;
                    pose.bodyOffsetY = clampedY;
                }
                case HEAD -> {
                    pose.headOffsetX = clampedX;
                    pose.headOffsetY = clampedY;
                }
                case LEFT_ARM -> {
                    pose.leftArmOffsetX = clampedX;
                    pose.leftArmOffsetY = clampedY;
                }
                case RIGHT_ARM -> {
                    pose.rightArmOffsetX = clampedX;
                    pose.rightArmOffsetY = clampedY;
                }
                case LEFT_LEG -> {
                    pose.leftLegOffsetX = clampedX;
                    pose.leftLegOffsetY = clampedY;
                }
                case RIGHT_LEG -> {
                    pose.rightLegOffsetX = clampedX;
                    pose.rightLegOffsetY = clampedY;
                }
                default -> {
                }
            }
        }

        private void setPitch(PlayerDollPose pose, float value) {
            switch (this) {
                case MODEL -> pose.modelPitch = value;
                case BODY -> pose.bodyPitch = value;
                case HEAD -> pose.headPitch = value;
                case LEFT_ARM -> pose.leftArmPitch = value;
                case RIGHT_ARM -> pose.rightArmPitch = value;
                case LEFT_LEG -> pose.leftLegPitch = value;
                case RIGHT_LEG -> pose.rightLegPitch = value;
            }
        }

        private void setYaw(PlayerDollPose pose, float value) {
            switch (this) {
                case MODEL -> pose.modelYaw = value;
                case BODY -> pose.bodyYaw = value;
                case HEAD -> pose.headYaw = value;
                case LEFT_ARM -> pose.leftArmYaw = value;
                case RIGHT_ARM -> pose.rightArmYaw = value;
                case LEFT_LEG -> pose.leftLegYaw = value;
                case RIGHT_LEG -> pose.rightLegYaw = value;
            }
        }

        private void setRoll(PlayerDollPose pose, float value) {
            switch (this) {
                case MODEL -> pose.modelRoll = value;
                case BODY -> pose.bodyRoll = value;
                case HEAD -> pose.headRoll = value;
                case LEFT_ARM -> pose.leftArmRoll = value;
                case RIGHT_ARM -> pose.rightArmRoll = value;
                case LEFT_LEG -> pose.leftLegRoll = value;
                case RIGHT_LEG -> pose.rightLegRoll = value;
            }
        }
    }

    /**
     * Each axis carries its handle label, colour and a unit vector that buildPreviewSnapshot
     * scales into a new vector, never in place.
     */
    private enum Axis {
        X("x", COLOR_AXIS_X, new Vector3f(1.0F, 0.0F, 0.0F)),
        Y("y", COLOR_AXIS_Y, new Vector3f(0.0F, 1.0F, 0.0F)),
        Z("z", COLOR_AXIS_Z, new Vector3f(0.0F, 0.0F, 1.0F));

        private final String label;
        private final int color;
        private final Vector3f axisVector;

        Axis(String label, int color, Vector3f axisVector) {
            this.label = label;
            this.color = color;
            this.axisVector = axisVector;
        }
    }

    private enum ChipAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    private enum QuickButtonSlot {
        NONE,
        SAVE,
        LOAD,
        UNDO,
        REDO
    }

    /**
     * The four overlay sliders; isPlacementSlider treats every one of them as a placement slider.
     */
    private enum PreviewSlider {
        SCALE,
        OFFSET_X,
        OFFSET_Y,
        ROTATION_Y
    }

    /**
     * Scale groups for scroll scaling: both arms share one value, and both legs share another.
     */
    private enum PartScaleGroup {
        BODY(KEY_PART_BODY),
        HEAD(KEY_PART_HEAD),
        ARMS(KEY_PART_ARMS),
        LEGS(KEY_PART_LEGS);

        private final String labelKey;

        PartScaleGroup(String labelKey) {
            this.labelKey = labelKey;
        }

        /**
         * MODEL and null have no group, which is why scroll over them zooms instead of scaling.
         */
        static PartScaleGroup fromPart(PosePart part) {
            if (part == null) {
                return null;
            }
            return switch (part) {
                case BODY -> BODY;
                case HEAD -> HEAD;
                case LEFT_ARM, RIGHT_ARM -> ARMS;
                case LEFT_LEG, RIGHT_LEG -> LEGS;
                default -> null;
            };
        }

        /**
         * Builds a new array on each call, so callers can iterate freely.
         */
        PosePart[] parts() {
            return switch (this) {
                case BODY -> new PosePart[] { PosePart.BODY };
                case HEAD -> new PosePart[] { PosePart.HEAD };
                case ARMS -> new PosePart[] { PosePart.LEFT_ARM, PosePart.RIGHT_ARM };
                case LEGS -> new PosePart[] { PosePart.LEFT_LEG, PosePart.RIGHT_LEG };
            };
        }

        float getScale(PlayerDollPose pose) {
            return switch (this) {
                case BODY -> pose.bodyScale;
                case HEAD -> pose.headScale;
                case ARMS -> pose.armScale;
                case LEGS -> pose.legScale;
            };
        }

        /**
         * Values are clamped to the part scale limits before storing.
         */
        void setScale(PlayerDollPose pose, float value) {
            float clamped = class_3532.method_15363(value, PlayerDollPose.MIN_PART_SCALE, PlayerDollPose.MAX_PART_SCALE);
            switch (this) {
                case BODY -> pose.bodyScale = clamped;
                case HEAD -> pose.headScale = clamped;
                case ARMS -> pose.armScale = clamped;
                case LEGS -> pose.legScale = clamped;
            }
        }
    }

    /**
     * Layout input for one quick button: its label, computed width, click action and the slot that
     * tells assignQuickButton where to keep it.
     */
    private record QuickButtonSpec(class_2561 label, int width, class_4185.class_4241 action, QuickButtonSlot slot) {
    }

    private record QuickButtonRow(List<QuickButtonSpec> buttons, int width) {
    }

    /**
     * A lower score means more even rows; equal widths score 0.
     */
    private record BalancedQuickButtonRows(List<QuickButtonSpec> buttons, int splitIndex, int firstRowWidth, int secondRowWidth) {
        int score() {
            return Math.abs(this.firstRowWidth - this.secondRowWidth);
        }
    }

    /**
     * Edges are half-open: left and top are inside, right and bottom are outside.
     */
    private record PreviewArea(int left, int top, int right, int bottom) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom;
        }

        int width() {
            return right - left;
        }

        int height() {
            return bottom - top;
        }

        /**
         * Centres are floats so odd widths land on half pixels rather than being rounded.
         */
        float centerX() {
            return left + width() / 2.0F;
        }

        float centerY() {
            return top + height() / 2.0F;
        }
    }

    /**
     * All values are in sixteenth-unit pixels and divided by 16 when turned into model units.
     */
    private record PartGeometry(float pivotX, float pivotY, float pivotZ, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        Vector3f pivot() {
            return new Vector3f(this.pivotX / 16.0F, this.pivotY / 16.0F, this.pivotZ / 16.0F);
        }

        /**
         * The box centre is the average of min and max divided by 16, which is why the divisor is
         * 32.
         */
        Vector3f center() {
            return new Vector3f((this.minX + this.maxX) / 32.0F, (this.minY + this.maxY) / 32.0F, (this.minZ + this.maxZ) / 32.0F);
        }

        Vector3f corner(boolean useMaxX, boolean useMaxY, boolean useMaxZ) {
            return new Vector3f(
                    (useMaxX ? this.maxX : this.minX) / 16.0F,
                    (useMaxY ? this.maxY : this.minY) / 16.0F,
                    (useMaxZ ? this.maxZ : this.minZ) / 16.0F
            );
        }
    }

    private record ScreenPoint(float x, float y, float z) {
    }

    /**
     * The projected ends of one axis handle in screen coordinates.
     */
    private record AxisProjection(ScreenPoint negative, ScreenPoint positive) {
        /**
         * Returns the distance from the pointer to the nearest point on the segment, with the
         * projection parameter clamped to the ends. A handle pointing straight at the viewer has
         * almost no length on screen and returns Float.MAX_VALUE, so it cannot be picked.
         */
        float distanceTo(float mouseX, float mouseY) {
            float dx = this.positive.x() - this.negative.x();
            float dy = this.positive.y() - this.negative.y();
            float lengthSquared = dx * dx + dy * dy;
            if (lengthSquared <= 0.0001F) {
                return Float.MAX_VALUE;
            }

            float t = ((mouseX - this.negative.x()) * dx + (mouseY - this.negative.y()) * dy) / lengthSquared;
            t = class_3532.method_15363(t, 0.0F, 1.0F);
            float nearestX = this.negative.x() + dx * t;
            float nearestY = this.negative.y() + dy * t;
            return class_3532.method_15355((mouseX - nearestX) * (mouseX - nearestX) + (mouseY - nearestY) * (mouseY - nearestY));
        }

        /**
         * The mouse delta projected onto the handle's unit direction. For a handle from (0,0) to
         * (30,40), length 50, a drag of (5,0) gives 5 × 30 / 50 = 3 pixels. A zero-length handle
         * gives 0, so the rotation stops.
         */
        float dragAmount(float deltaX, float deltaY) {
            float dx = this.positive.x() - this.negative.x();
            float dy = this.positive.y() - this.negative.y();
            float length = class_3532.method_15355(dx * dx + dy * dy);
            if (length <= 0.0001F) {
                return 0.0F;
            }
            return (deltaX * dx + deltaY * dy) / length;
        }
    }

    /**
     * Projected corners, centre and axis handles of one part; pickScore ranks parts under the
     * pointer.
     */
    private record PartProjection(ScreenPoint[] corners, ScreenPoint center, EnumMap<Axis, AxisProjection> axes) {
        /**
         * Inside the bounding box padded by PART_PICK_PADDING, the score is the distance to the
         * centre plus 1.5 percent of the box area, so a small part wins over a large one behind
         * it. A 40×80 box adds 48.
         */
        float pickScore(float mouseX, float mouseY) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;

            for (ScreenPoint corner : this.corners) {
                minX = Math.min(minX, corner.x());
                minY = Math.min(minY, corner.y());
                maxX = Math.max(maxX, corner.x());
                maxY = Math.max(maxY, corner.y());
            }

            float expandedMinX = minX - PART_PICK_PADDING;
            float expandedMinY = minY - PART_PICK_PADDING;
            float expandedMaxX = maxX + PART_PICK_PADDING;
            float expandedMaxY = maxY + PART_PICK_PADDING;
            boolean inside = mouseX >= expandedMinX && mouseX <= expandedMaxX
                    && mouseY >= expandedMinY && mouseY <= expandedMaxY;
            float centerDistance = class_3532.method_15355((mouseX - this.center.x()) * (mouseX - this.center.x()) + (mouseY - this.center.y()) * (mouseY - this.center.y()));

            // Outside the padded box, the part can still be picked within max(16, 35 percent of
            // the diagonal) of its centre, but with 64 added so any part containing the pointer
            // wins.
            if (!inside) {
                float diagonal = class_3532.method_15355((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY));
                return centerDistance <= Math.max(16.0F, diagonal * 0.35F) ? centerDistance + 64.0F : Float.MAX_VALUE;
            }

            float area = Math.max(1.0F, (maxX - minX) * (maxY - minY));
            return centerDistance + area * 0.015F;
        }
    }

    /**
     * The projection set plus the skin it was built with; empty() gives a default skin and no
     * parts until the first ensureSnapshot, so picking before then finds nothing.
     */
    private record PreviewSnapshot(PlayerDollRenderer.ResolvedSkin skin, EnumMap<PosePart, PartProjection> parts) {
        static PreviewSnapshot empty() {
            return new PreviewSnapshot(
                    new PlayerDollRenderer.ResolvedSkin(class_2960.method_60655("playerdollmod", "textures/entity/alex.png"), true, null),
                    new EnumMap<>(PosePart.class)
            );
        }

        PartProjection part(PosePart part) {
            return this.parts.get(part);
        }
    }
}
