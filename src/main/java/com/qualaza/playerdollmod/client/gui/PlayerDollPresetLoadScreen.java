/*
 * Lists the saved pose presets from PlayerDollPosePresetStore, previews the selected one on a 3D
 * player model, and hands the chosen entry back to the PlayerDollPoseScreen that opened it through
 * applyPresetFromLoadScreen. method_25426 reloads the presets and builds the two footer buttons.
 * method_25394 rebuilds every rectangle from the current screen size on each frame through the
 * chain of get…Area helpers, so drawing and the click tests in handlePresetListClick use the same
 * geometry. Selection and scroll live in selectedPresetIndex and presetListScroll, and
 * clampListScroll and ensureSelectedVisible bring them back into range after each change. Deleting
 * a row either saves at once or first opens an in-screen confirmation dialog, depending on a flag
 * file in the config directory; while that dialog is open it takes the mouse and key input.
 */
package com.qualaza.playerdollmod.client.gui;

import com.qualaza.playerdollmod.client.renderer.PlayerDollRenderer;
import com.qualaza.playerdollmod.util.PlayerDollConfig;
import com.qualaza.playerdollmod.util.PlayerDollPose;
import com.qualaza.playerdollmod.util.PlayerDollPosePresetStore;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_591;
import net.minecraft.class_7833;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Screen that owns a working copy of the preset list and all selection, scroll and dialog state;
 * it is package-private, so only classes in this package can construct it.
 */
final class PlayerDollPresetLoadScreen extends class_437 {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Texture stretched over the whole screen at the start of method_25394, before the dimming fill
    * and the panel are drawn.
    */
   private static final class_2960 BACKGROUND_TEXTURE = class_2960.method_60655("playerdollmod", "textures/gui/background.png");
   /**
    * Translation keys passed to class_2561.method_43471 or method_43469; the ones built with
    * method_43469 (count, selected, scale, offset) fill in arguments at run time.
    */
   private static final String KEY_TITLE = "playerdollmod.screen.pose.preset.load_prompt.title";
   private static final String KEY_HINT = "playerdollmod.screen.pose.preset.load_prompt.hint";
   private static final String KEY_HINT_CONTROLS = "playerdollmod.screen.pose.preset.load_prompt.shortcuts";
   private static final String KEY_PRESET_COUNT = "playerdollmod.screen.pose.preset.load_prompt.count";
   private static final String KEY_PRESET_LIST = "playerdollmod.screen.pose.preset.list";
   private static final String KEY_PRESET_PREVIEW = "playerdollmod.screen.pose.preset.preview";
   private static final String KEY_PRESET_PREVIEW_EMPTY = "playerdollmod.screen.pose.preset.preview.empty";
   private static final String KEY_PRESET_SELECTED = "playerdollmod.screen.pose.preset.preview.selected";
   private static final String KEY_PRESET_DEFAULT = "playerdollmod.screen.pose.preset.preview.default_pose";
   private static final String KEY_PRESET_EMPTY = "playerdollmod.screen.pose.preset.empty";
   private static final String KEY_PRESET_SCALE = "playerdollmod.screen.pose.preset.preview.scale";
   private static final String KEY_PRESET_OFFSET = "playerdollmod.screen.pose.preset.preview.offset";
   /**
    * Label keys for the seven pose parts; PosePart stores one each and createPartText puts the
    * translated label in front of the part's angles.
    */
   private static final String KEY_PART_MODEL = "playerdollmod.screen.pose.part.model";
   private static final String KEY_PART_BODY = "playerdollmod.screen.pose.part.body";
   private static final String KEY_PART_HEAD = "playerdollmod.screen.pose.part.head";
   private static final String KEY_PART_LEFT_ARM = "playerdollmod.screen.pose.part.left_arm";
   private static final String KEY_PART_RIGHT_ARM = "playerdollmod.screen.pose.part.right_arm";
   private static final String KEY_PART_LEFT_LEG = "playerdollmod.screen.pose.part.left_leg";
   private static final String KEY_PART_RIGHT_LEG = "playerdollmod.screen.pose.part.right_leg";
   private static final String KEY_DELETE_CONFIRM_TITLE = "playerdollmod.screen.pose.preset.delete_confirm.title";
   private static final String KEY_DELETE_CONFIRM_MESSAGE = "playerdollmod.screen.pose.preset.delete_confirm.message";
   private static final String KEY_DELETE_CONFIRM_CHECKBOX = "playerdollmod.screen.pose.preset.delete_confirm.checkbox";
   private static final String KEY_DELETE_CONFIRM_BUTTON = "playerdollmod.screen.pose.preset.delete_confirm.button";
   private static final String KEY_DELETE_BUTTON = "playerdollmod.screen.pose.preset.delete";
   /**
    * Layout sizes in GUI pixels. The panel margins are upper limits that getPanelArea shrinks on
    * small screens, and HEADER_HEIGHT is used only when the panel is at least 620 wide and 260
    * tall.
    */
   private static final int PANEL_MARGIN = 22;
   private static final int TOP_MARGIN = 42;
   private static final int BOTTOM_MARGIN = 56;
   private static final int PANEL_INSET = 18;
   private static final int CONTENT_GAP = 18;
   private static final int HEADER_HEIGHT = 38;
   private static final int PRESET_LIST_ROW_HEIGHT = 38;
   /**
    * Width kept for the preview pane when getListArea picks the list width: the list may grow only
    * to the content width minus this and CONTENT_GAP.
    */
   private static final int PREVIEW_MIN_WIDTH = 200;
   private static final int SCROLLBAR_WIDTH = 6;
   private static final int BUTTON_HEIGHT = 20;
   private static final int BUTTON_GAP = 12;
   /**
    * Size of the per-row delete button and its gap to the row's right edge. getDeleteButtonArea
    * uses these values both for drawing and for click tests, so a change here moves both together.
    */
   private static final int DELETE_BUTTON_WIDTH = 44;
   private static final int DELETE_BUTTON_HEIGHT = 18;
   private static final int DELETE_BUTTON_GAP = 8;
   /**
    * ARGB colours passed straight to the fill and text calls; the theme is changed here and
    * nowhere else, except for a few literal colours written inline in the render methods.
    */
   private static final int COLOR_PANEL = -787342812;
   private static final int COLOR_PANEL_BORDER = -11705994;
   private static final int COLOR_PANEL_SHADE = 2132420406;
   private static final int COLOR_SURFACE = -1491458766;
   private static final int COLOR_SURFACE_SOFT = 1712792112;
   private static final int COLOR_SURFACE_LINE = 1429949795;
   private static final int COLOR_STAGE_BG = -1004853708;
   private static final int COLOR_STAGE_LIGHT = 1278297433;
   private static final int COLOR_STAGE_CORE = 1715295595;
   private static final int COLOR_STAGE_FLOOR = 1193554239;
   private static final int COLOR_STAGE_GRID = 405684048;
   private static final int COLOR_TEXT_MAIN = -1584230;
   private static final int COLOR_TEXT_SUB = -3615262;
   private static final int COLOR_TEXT_DIM = -6114364;
   private static final int COLOR_HINT_MARK = -1006006;
   private static final int COLOR_PRESET_TAG_BG = -701877181;
   private static final int COLOR_PRESET_TAG_BORDER = -1519286628;
   private static final int COLOR_PRESET_TAG_TEXT = -722691;
   private static final int COLOR_LIST_ROW = 270543673;
   private static final int COLOR_LIST_ROW_SELECTED = 1245795951;
   private static final int COLOR_LIST_ACCENT = -1584230;
   private static final int COLOR_DELETE_BUTTON = -1185270975;
   private static final int COLOR_DELETE_BUTTON_HOVER = -781041329;
   private static final int COLOR_DELETE_BUTTON_BORDER = -860652405;
   private static final int COLOR_DELETE_BUTTON_TEXT = -599329;
   private static final int COLOR_SCROLLBAR_TRACK = 607668827;
   private static final int COLOR_SCROLLBAR_THUMB = -865172068;
   /**
    * Fixed size of the delete confirmation dialog, which is always centred on the screen whatever
    * the panel layout is.
    */
   private static final int DELETE_CONFIRM_WIDTH = 264;
   private static final int DELETE_CONFIRM_HEIGHT = 108;
   private static final int DELETE_CONFIRM_CHECKBOX_SIZE = 14;
   private static final int COLOR_MODAL_SCRIM = -1476395008;
   /**
    * Vertical shift applied in model space after the camera rotation, so the model's middle rather
    * than its origin sits at the chosen centre point.
    */
   private static final float MODEL_CENTER_OFFSET_Y = -0.55F;
   /**
    * Fixed camera angles in degrees for the preview, applied before the preset's own model
    * rotation so every preset is seen from the same three-quarter view.
    */
   private static final float PREVIEW_YAW = -18.0F;
   private static final float PREVIEW_PITCH = -8.0F;
   /**
    * Screen that method_25419 returns to and that receives the applied preset.
    */
   private final PlayerDollPoseScreen parent;
   /**
    * Skin inputs passed unchanged to PlayerDollRenderer.resolveSkin each time a preview frame is
    * drawn.
    */
   private final GameProfile previewProfile;
   private final String customSkinUrl;
   private final boolean customSkinSlim;
   private final byte[] customSkinData;
   private final boolean isChibi;
   /**
    * Name to select when nothing is selected yet; it is used only if it matches a loaded preset's
    * name exactly.
    */
   private final String preferredPresetName;
   /**
    * Working copy of the stored presets. It is replaced only by reloadPresets or by a successful
    * deletePreset, so list indices stay valid between those calls.
    */
   private final List<PlayerDollPosePresetStore.PresetEntry> presets = new ArrayList<>();
   /**
    * Index into presets, or -1 for no selection; getSelectedPreset also treats an out-of-range
    * value as no selection.
    */
   private int selectedPresetIndex = -1;
   /**
    * Index of the first row shown; clampListScroll keeps it between 0 and getMaxListScroll.
    */
   private int presetListScroll;
   /**
    * Kept so updateButtons can turn the load button on or off as the selection changes; it stays
    * null until method_25426 has run.
    */
   private class_4185 loadButton;
   /**
    * Model is created lazily and rebuilt only when the slim flag of the resolved skin changes;
    * previewSlimModel records which variant it is.
    */
   private class_591<class_1309> previewModel;
   private boolean previewSlimModel;
   /**
    * Dialog state. deleteConfirmPresetIndex is the row the dialog will delete, and
    * deleteConfirmDontAskAgain is the checkbox, cleared again each time the dialog opens.
    */
   private boolean deleteConfirmOpen;
   private int deleteConfirmPresetIndex = -1;
   private boolean deleteConfirmDontAskAgain;

   PlayerDollPresetLoadScreen(
      PlayerDollPoseScreen parent,
      GameProfile previewProfile,
      String customSkinUrl,
      boolean customSkinSlim,
      byte[] customSkinData,
      String preferredPresetName,
      boolean isChibi
   ) {
      // Screen title comes from KEY_TITLE and is drawn centred at y 12 after the widgets in
      // method_25394.
      super(class_2561.method_43471(KEY_TITLE));
      this.parent = parent;
      this.previewProfile = previewProfile;
      // Nulls become an empty string or an empty array here, so later reads of these fields never
      // see null.
      this.customSkinUrl = customSkinUrl == null ? "" : customSkinUrl;
      this.customSkinSlim = customSkinSlim;
      this.customSkinData = customSkinData == null ? new byte[0] : customSkinData;
      this.isChibi = isChibi;
      this.preferredPresetName = preferredPresetName == null ? "" : preferredPresetName;
   }

   /**
    * Builds the screen state. The name of the current selection is read before the reload so that
    * re-running this keeps the same preset selected by name even if indices moved; only when
    * nothing is selected does the preferred name from the constructor apply.
    */
   protected void method_25426() {
      String selectedPresetName = this.getSelectedPresetName();
      this.reloadPresets(selectedPresetName.isEmpty() ? this.preferredPresetName : selectedPresetName);
      PlayerDollPresetLoadScreen.PreviewArea panel = this.getPanelArea();
      // Button widths scale with the panel but are clamped, for example a 810-wide panel gives
      // 810/7 = 115 for load and 810/9 = 90 for cancel; the pair plus BUTTON_GAP (217) is centred,
      // so buttonsX = 22 + (810 - 217) / 2 = 318.
      int loadWidth = class_3532.method_15340(panel.width() / 7, 96, 132);
      int cancelWidth = class_3532.method_15340(panel.width() / 9, 80, 104);
      int buttonsY = this.getButtonsY(panel);
      int totalWidth = loadWidth + cancelWidth + BUTTON_GAP;
      int buttonsX = panel.left() + (panel.width() - totalWidth) / 2;
      // The load button's callback goes through applySelectedPreset, which does nothing if no
      // preset is selected; updateButtons also disables it in that case.
      this.loadButton = this.method_37063(
         class_4185.method_46430(class_2561.method_43471("playerdollmod.screen.pose.preset.load"), button -> this.applySelectedPreset())
            .method_46434(buttonsX, buttonsY, loadWidth, BUTTON_HEIGHT)
            .method_46431()
      );
      // Second button uses the shared class_5244.field_24335 text, and its callback calls the
      // overridden method_25419, so it returns to the parent screen.
      this.method_37063(
         class_4185.method_46430(class_5244.field_24335, button -> this.method_25419())
            .method_46434(buttonsX + loadWidth + BUTTON_GAP, buttonsY, cancelWidth, BUTTON_HEIGHT)
            .method_46431()
      );
      // Called last because loadButton must already be assigned for its enabled state to be set.
      this.updateButtons();
   }

   @Override
   public boolean method_25421() {
      return false;
   }

   @Override
   public void method_25419() {
      if (this.field_22787 != null) {
         this.field_22787.method_1507(this.parent);
      } else {
         super.method_25419();
      }
   }

   @Override
   public boolean method_25404(int keyCode, int scanCode, int modifiers) {
      if (this.deleteConfirmOpen) {
         if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.closeDeleteConfirm();
            return true;
         } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            this.confirmDeletePreset();
            return true;
         } else {
            return false;
         }
      } else if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
         this.method_25419();
         return true;
      } else if (keyCode == GLFW.GLFW_KEY_UP) {
         this.moveSelection(-1);
         return true;
      } else if (keyCode == GLFW.GLFW_KEY_DOWN) {
         this.moveSelection(1);
         return true;
      } else if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_KP_ENTER) {
         return super.method_25404(keyCode, scanCode, modifiers);
      } else {
         this.applySelectedPreset();
         return true;
      }
   }

   @Override
   public boolean method_25402(double mouseX, double mouseY, int button) {
      if (this.deleteConfirmOpen) {
         return this.handleDeleteConfirmClick(mouseX, mouseY);
      } else if (super.method_25402(mouseX, mouseY, button)) {
         return true;
      } else if (this.handlePresetListClick(mouseX, mouseY)) {
         return true;
      } else {
         return true;
      }
   }

   @Override
   public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
      if (this.deleteConfirmOpen) {
         return true;
      } else if (super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
         return true;
      } else {
         return this.handlePresetListScroll(mouseX, mouseY, verticalAmount);
      }
   }

   /**
    * Left empty; the screen paints its own background texture and dimming at the start of
    * method_25394.
    */
   public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
   }

   public void method_52752(class_332 context) {
   }

   /**
    * Draw order matters: background and dimming, panel, header, section cards, list rows, preview,
    * footer line, then the super call for the widgets and the title. The dialog is drawn last so
    * it covers the buttons drawn by the super call.
    */
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      PlayerDollPresetLoadScreen.PreviewArea panel = this.getPanelArea();
      PlayerDollPresetLoadScreen.PreviewArea headerArea = this.getHeaderArea();
      PlayerDollPresetLoadScreen.PreviewArea contentArea = this.getContentArea();
      PlayerDollPresetLoadScreen.PreviewArea listArea = this.getListArea();
      // The pane flag is computed once per frame and used for both the card frame and its
      // contents.
      boolean showPreviewPane = this.shouldShowPreviewPane(contentArea);
      context.method_25290(BACKGROUND_TEXTURE, 0, 0, 0.0F, 0.0F, this.field_22789, this.field_22790, this.field_22789, this.field_22790);
      context.method_25294(0, 0, this.field_22789, this.field_22790, -872415232);
      this.renderPanel(context, panel);
      this.renderHeaderCard(context, headerArea);
      this.renderSectionCard(context, listArea, class_2561.method_43471(KEY_PRESET_LIST));
      if (showPreviewPane) {
         PlayerDollPresetLoadScreen.PreviewArea previewArea = this.getPreviewArea();
         this.renderSectionCard(context, previewArea, class_2561.method_43471(KEY_PRESET_PREVIEW));
      }

      // List and preview contents are drawn into the inner areas (8 pixels in from the sides, 24
      // from the top) so they sit below each card's title and divider.
      this.renderPresetList(context, this.getListContentArea(), mouseX, mouseY);
      if (showPreviewPane) {
         this.renderPreview(context, this.getPreviewContentArea());
      }

      this.renderFooter(context, panel);
      super.method_25394(context, mouseX, mouseY, delta);
      context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, COLOR_TEXT_MAIN);
      if (this.deleteConfirmOpen) {
         this.renderDeleteConfirm(context, mouseX, mouseY);
      }
   }

   /**
    * Replaces the working list with a fresh load and reselects by name. A name that is not found
    * falls back to the first preset, and an empty list leaves the index at -1. The scroll is reset
    * to 0 here; later calls to ensureSelectedVisible bring the selection back into view.
    */
   private void reloadPresets(String preferredSelectionName) {
      this.presets.clear();
      this.presets.addAll(PlayerDollPosePresetStore.loadPresets());
      this.selectedPresetIndex = this.findPresetIndex(preferredSelectionName);
      if (this.selectedPresetIndex < 0 && !this.presets.isEmpty()) {
         this.selectedPresetIndex = 0;
      }

      this.presetListScroll = 0;
   }

   private String getSelectedPresetName() {
      PlayerDollPosePresetStore.PresetEntry selectedPreset = this.getSelectedPreset();
      return selectedPreset == null ? "" : selectedPreset.name();
   }

   /**
    * Hands the entry to the parent before closing, so the parent already holds the preset when it
    * becomes the current screen again.
    */
   private void applySelectedPreset() {
      PlayerDollPosePresetStore.PresetEntry selectedPreset = this.getSelectedPreset();
      if (selectedPreset != null) {
         this.parent.applyPresetFromLoadScreen(selectedPreset);
         this.method_25419();
      }
   }

   /**
    * Moves by delta rows without wrapping. With no selection, moving down picks the first row and
    * moving up picks the last; otherwise the index is clamped, so Up on row 0 stays on row 0. An
    * empty list or a zero delta changes nothing.
    */
   private void moveSelection(int delta) {
      if (!this.presets.isEmpty() && delta != 0) {
         if (this.selectedPresetIndex < 0) {
            this.selectedPresetIndex = delta > 0 ? 0 : this.presets.size() - 1;
         } else {
            this.selectedPresetIndex = class_3532.method_15340(this.selectedPresetIndex + delta, 0, this.presets.size() - 1);
         }

         this.ensureSelectedVisible();
         this.updateButtons();
      }
   }

   private void updateButtons() {
      if (this.loadButton != null) {
         // Button is enabled exactly when getSelectedPreset returns an entry, so an empty list or
         // an index of -1 disables it.
         this.loadButton.field_22763 = this.getSelectedPreset() != null;
      }
   }

   /**
    * Linear search by exact, case-sensitive name that returns the first match. If several presets
    * share a name, the earliest one wins; a null or empty name always gives -1.
    */
   private int findPresetIndex(String presetName) {
      if (presetName != null && !presetName.isEmpty()) {
         for (int i = 0; i < this.presets.size(); i++) {
            if (presetName.equals(this.presets.get(i).name())) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   private PlayerDollPosePresetStore.PresetEntry getSelectedPreset() {
      return this.selectedPresetIndex >= 0 && this.selectedPresetIndex < this.presets.size() ? this.presets.get(this.selectedPresetIndex) : null;
   }

   // File holding "true" when the delete confirmation dialog should be skipped.
   private static Path getDeleteConfirmConfigPath() {
      return FabricLoader.getInstance().getConfigDir().resolve("playerdollmod_delete_confirm.json");
   }

   /**
    * Reads the flag file on every delete click instead of caching it. Only file content that
    * equals "true" after trimming and ignoring case skips the dialog; a missing, non-regular or
    * unreadable file means the dialog is shown.
    */
   private static boolean isSkipDeleteConfirmation() {
      Path configPath = getDeleteConfirmConfigPath();
      if (!Files.isRegularFile(configPath)) {
         return false;
      }
      try {
         String content = Files.readString(configPath, StandardCharsets.UTF_8).trim();
         boolean result = "true".equalsIgnoreCase(content);
         LOGGER.info("PlayerDollPresetLoadScreen: read delete_confirm config from {}, content='{}', result={}", configPath, content, result);
         return result;
      } catch (IOException e) {
         LOGGER.warn("PlayerDollPresetLoadScreen: failed to read delete_confirm config from {}", configPath, e);
         return false;
      }
   }

   /**
    * Writes "true" or "false" as plain text, creating the config directory first so the write does
    * not fail on a fresh install; an IOException is swallowed, and the file on disk stays as it
    * was.
    */
   private static void setSkipDeleteConfirmation(boolean skip) {
      Path configPath = getDeleteConfirmConfigPath();
      try {
         Files.createDirectories(configPath.getParent());
         Files.writeString(configPath, String.valueOf(skip), StandardCharsets.UTF_8);
      } catch (IOException ignored) {
      }
   }

   /**
    * Repeats the row geometry of renderPresetList so clicks match what is drawn. With the list
    * area starting at y 132, rows start at 140; at 38 pixels per row, a click at y 200 gives
    * rowIndex (200 - 140) / 38 = 1, which is preset presetListScroll + 1. A click on that row's
    * delete button is handled before selection, so deleting never also selects the row.
    */
   private boolean handlePresetListClick(double mouseX, double mouseY) {
      PlayerDollPresetLoadScreen.PreviewArea area = this.getListContentArea();
      if (area.contains(mouseX, mouseY) && !this.presets.isEmpty()) {
         // Clamping first keeps the row-to-preset mapping consistent with the last frame even if
         // the list shrank since then.
         this.clampListScroll(area);
         int visibleRows = this.getVisibleRows(area);
         int rowHeight = this.getPresetListRowHeight(area);
         int renderedRows = Math.min(this.presets.size() - this.presetListScroll, visibleRows);
         int startY = this.getListRowsStartY(area, rowHeight, renderedRows);
         // Clicks above the first row or below the last drawn row, including the gap under a short
         // list, select nothing.
         if (!(mouseY < startY) && !(mouseY >= startY + renderedRows * rowHeight)) {
            int rowIndex = (int)((mouseY - startY) / rowHeight);
            int presetIndex = this.presetListScroll + rowIndex;
            if (rowIndex >= 0 && presetIndex >= 0 && presetIndex < this.presets.size()) {
               PlayerDollPresetLoadScreen.PreviewArea deleteButtonArea = this.getDeleteButtonArea(area, rowHeight, renderedRows, rowIndex);
               if (deleteButtonArea.contains(mouseX, mouseY)) {
                  if (isSkipDeleteConfirmation()) {
                     this.deletePreset(presetIndex);
                  } else {
                     this.openDeleteConfirm(presetIndex);
                  }
                  return true;
               }

               // Selecting by click does not apply the preset; only the load button or Enter calls
               // applySelectedPreset.
               this.selectedPresetIndex = presetIndex;
               this.ensureSelectedVisible();
               this.updateButtons();
               return true;
            }

            return false;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Saves a copy without the row first and changes the working list only if savePresets reports
    * success, so a failed save leaves the screen as it was. The selection then follows its preset:
    * with 4 presets and row 3 selected, deleting row 1 moves it to 2, and deleting row 3 itself
    * gives min(3, 2) = 2, the new last row.
    */
   private void deletePreset(int presetIndex) {
      if (presetIndex >= 0 && presetIndex < this.presets.size()) {
         List<PlayerDollPosePresetStore.PresetEntry> updatedPresets = new ArrayList<>(this.presets);
         updatedPresets.remove(presetIndex);
         if (PlayerDollPosePresetStore.savePresets(updatedPresets)) {
            this.presets.clear();
            this.presets.addAll(updatedPresets);
            if (this.presets.isEmpty()) {
               this.selectedPresetIndex = -1;
               this.presetListScroll = 0;
            } else if (presetIndex < this.selectedPresetIndex) {
               this.selectedPresetIndex--;
            } else if (presetIndex == this.selectedPresetIndex) {
               this.selectedPresetIndex = Math.min(presetIndex, this.presets.size() - 1);
            }

            // Re-clamps against the shorter list so the last page does not leave empty rows below
            // the final preset.
            PlayerDollPresetLoadScreen.PreviewArea area = this.getListContentArea();
            this.clampListScroll(area);
            this.ensureSelectedVisible();
            this.updateButtons();
         }
      }
   }

   /**
    * Only records which row to delete; the preset itself is removed later, in confirmDeletePreset.
    */
   private void openDeleteConfirm(int presetIndex) {
      this.deleteConfirmOpen = true;
      this.deleteConfirmPresetIndex = presetIndex;
      this.deleteConfirmDontAskAgain = false;
   }

   private void closeDeleteConfirm() {
      this.deleteConfirmOpen = false;
      this.deleteConfirmPresetIndex = -1;
   }

   /**
    * The index is copied before closeDeleteConfirm resets deleteConfirmPresetIndex to -1; calling
    * deletePreset after that reset would find -1 and delete nothing. The skip flag is written
    * before the delete, whether or not the delete then succeeds.
    */
   private void confirmDeletePreset() {
      if (this.deleteConfirmDontAskAgain) {
         setSkipDeleteConfirmation(true);
      }

      int presetIndex = this.deleteConfirmPresetIndex;
      this.closeDeleteConfirm();
      this.deletePreset(presetIndex);
   }

   /**
    * Checks hits in order: confirm button, cancel button, checkbox row, then outside the dialog,
    * which cancels. Every branch returns true, including clicks on empty dialog space, so nothing
    * behind the dialog can be clicked.
    */
   private boolean handleDeleteConfirmClick(double mouseX, double mouseY) {
      PlayerDollPresetLoadScreen.PreviewArea dialogArea = this.getDeleteConfirmArea();
      PlayerDollPresetLoadScreen.PreviewArea confirmButtonArea = this.getDeleteConfirmButtonArea(true);
      if (confirmButtonArea.contains(mouseX, mouseY)) {
         this.confirmDeletePreset();
         return true;
      } else {
         PlayerDollPresetLoadScreen.PreviewArea cancelButtonArea = this.getDeleteConfirmButtonArea(false);
         if (cancelButtonArea.contains(mouseX, mouseY)) {
            this.closeDeleteConfirm();
            return true;
         } else {
            PlayerDollPresetLoadScreen.PreviewArea checkboxArea = this.getDeleteConfirmCheckboxArea();
            if (checkboxArea.contains(mouseX, mouseY)) {
               this.deleteConfirmDontAskAgain = !this.deleteConfirmDontAskAgain;
               return true;
            } else if (!dialogArea.contains(mouseX, mouseY)) {
               this.closeDeleteConfirm();
               return true;
            } else {
               return true;
            }
         }
      }
   }

   /**
    * At 854×480 the dialog spans x 295 to 559 and y 186 to 294; integer division can leave it one
    * pixel off centre for odd differences.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getDeleteConfirmArea() {
      int left = (this.field_22789 - DELETE_CONFIRM_WIDTH) / 2;
      int top = (this.field_22790 - DELETE_CONFIRM_HEIGHT) / 2;
      return new PlayerDollPresetLoadScreen.PreviewArea(left, top, left + DELETE_CONFIRM_WIDTH, top + DELETE_CONFIRM_HEIGHT);
   }

   /**
    * The clickable region covers the box plus an 8-pixel gap and the label's measured width, so
    * clicking the label text also toggles the checkbox.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getDeleteConfirmCheckboxArea() {
      PlayerDollPresetLoadScreen.PreviewArea dialogArea = this.getDeleteConfirmArea();
      int boxX = dialogArea.left() + 14;
      int boxY = dialogArea.top() + 46;
      int textWidth = this.field_22793.method_27525(class_2561.method_43471(KEY_DELETE_CONFIRM_CHECKBOX));
      return new PlayerDollPresetLoadScreen.PreviewArea(boxX, boxY, boxX + DELETE_CONFIRM_CHECKBOX_SIZE + 8 + textWidth, boxY + DELETE_CONFIRM_CHECKBOX_SIZE);
   }

   /**
    * Two 72-pixel buttons with a 10-pixel gap, centred 28 pixels above the dialog bottom. At
    * 854×480, confirm is x 350 to 422 and cancel is x 432 to 504, both from y 266 to 286.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getDeleteConfirmButtonArea(boolean isConfirm) {
      PlayerDollPresetLoadScreen.PreviewArea dialogArea = this.getDeleteConfirmArea();
      int buttonWidth = 72;
      int buttonHeight = 20;
      int buttonY = dialogArea.bottom() - 28;
      int gap = 10;
      int totalWidth = buttonWidth * 2 + gap;
      int buttonsLeft = dialogArea.left() + (dialogArea.width() - totalWidth) / 2;
      if (isConfirm) {
         return new PlayerDollPresetLoadScreen.PreviewArea(buttonsLeft, buttonY, buttonsLeft + buttonWidth, buttonY + buttonHeight);
      } else {
         return new PlayerDollPresetLoadScreen.PreviewArea(buttonsLeft + buttonWidth + gap, buttonY, buttonsLeft + totalWidth, buttonY + buttonHeight);
      }
   }

   private void renderDeleteConfirmButton(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, class_2561 text, boolean hovered, boolean confirm) {
      // Confirm uses the delete palette, while cancel uses neutral inline colours; each gets a
      // lighter background when hovered.
      int backgroundColor = confirm ? (hovered ? -781496998 : COLOR_DELETE_BUTTON) : (hovered ? -784050584 : -1489483172);
      int borderColor = confirm ? COLOR_DELETE_BUTTON_BORDER : -1519286628;
      int textColor = confirm ? COLOR_DELETE_BUTTON_TEXT : COLOR_TEXT_SUB;
      // A one-pixel border is drawn as a larger fill behind the background, then a one-pixel
      // highlight along the top edge.
      context.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, borderColor);
      context.method_25294(area.left(), area.top(), area.right(), area.bottom(), backgroundColor);
      context.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 1090519039);
      context.method_27534(this.field_22793, text, Math.round(area.centerX()), area.top() + 6, textColor);
   }

   /**
    * The checkbox position (14, 46 from the dialog corner) is repeated here and must match
    * getDeleteConfirmCheckboxArea, or the drawn box and the clickable one drift apart.
    */
   private void renderDeleteConfirm(class_332 context, int mouseX, int mouseY) {
      PlayerDollPresetLoadScreen.PreviewArea dialogArea = this.getDeleteConfirmArea();
      PlayerDollPresetLoadScreen.PreviewArea checkboxArea = this.getDeleteConfirmCheckboxArea();
      int boxX = dialogArea.left() + 14;
      int boxY = dialogArea.top() + 46;
      // Everything in the dialog is lifted 400 units in depth inside a saved transform state, so
      // it covers the widgets drawn earlier; method_22909 at the end restores the state.
      context.method_51448().method_22903();
      context.method_51448().method_46416(0.0F, 0.0F, 400.0F);
      // Full-screen scrim under the dialog to dim the screen behind it.
      context.method_25294(0, 0, this.field_22789, this.field_22790, COLOR_MODAL_SCRIM);
      context.method_25294(
         dialogArea.left() - 1, dialogArea.top() - 1, dialogArea.right() + 1, dialogArea.bottom() + 1, COLOR_PANEL_BORDER
      );
      context.method_25294(dialogArea.left(), dialogArea.top(), dialogArea.right(), dialogArea.bottom(), COLOR_PANEL);
      context.method_25294(dialogArea.left(), dialogArea.top(), dialogArea.right(), dialogArea.top() + 22, COLOR_PANEL_SHADE);
      context.method_27534(this.field_22793, class_2561.method_43471(KEY_DELETE_CONFIRM_TITLE), Math.round(dialogArea.centerX()), dialogArea.top() + 6, COLOR_TEXT_MAIN);
      // Message wraps to the dialog width minus 14 pixels on each side and is cut off after two
      // lines.
      this.drawWrappedText(context, class_2561.method_43471(KEY_DELETE_CONFIRM_MESSAGE), dialogArea.left() + 14, dialogArea.top() + 26, dialogArea.width() - 28, COLOR_TEXT_SUB, 2);
      int borderColor = checkboxArea.contains(mouseX, mouseY) ? COLOR_SURFACE_LINE : -11705994;
      context.method_25294(boxX - 1, boxY - 1, boxX + DELETE_CONFIRM_CHECKBOX_SIZE + 1, boxY + DELETE_CONFIRM_CHECKBOX_SIZE + 1, borderColor);
      context.method_25294(boxX, boxY, boxX + DELETE_CONFIRM_CHECKBOX_SIZE, boxY + DELETE_CONFIRM_CHECKBOX_SIZE, COLOR_SURFACE);
      // The tick is drawn as five small fills stepping across the box.
      if (this.deleteConfirmDontAskAgain) {
         int cx = boxX + 2;
         int cy = boxY + 3;
         context.method_25294(cx, cy + 1, cx + 1, cy + 4, -1006006);
         context.method_25294(cx + 2, cy + 3, cx + 3, cy + 5, -1006006);
         context.method_25294(cx + 4, cy + 3, cx + 5, cy + 4, -1006006);
         context.method_25294(cx + 6, cy + 1, cx + 7, cy + 2, -1006006);
         context.method_25294(cx + 8, cy - 1, cx + 9, cy, -1006006);
      }

      context.method_51439(this.field_22793, class_2561.method_43471(KEY_DELETE_CONFIRM_CHECKBOX), boxX + DELETE_CONFIRM_CHECKBOX_SIZE + 6, boxY + 3, COLOR_TEXT_SUB, false);
      this.renderDeleteConfirmButton(context, this.getDeleteConfirmButtonArea(true), class_2561.method_43471(KEY_DELETE_CONFIRM_BUTTON), this.getDeleteConfirmButtonArea(true).contains(mouseX, mouseY), true);
      this.renderDeleteConfirmButton(context, this.getDeleteConfirmButtonArea(false), class_5244.field_24335, this.getDeleteConfirmButtonArea(false).contains(mouseX, mouseY), false);
      context.method_51448().method_22909();
   }

   /**
    * Moves one row for each scroll event, whatever the size of verticalAmount: a positive amount
    * lowers presetListScroll by one, a negative one raises it. A list that fits entirely still
    * consumes the scroll over its area, and a zero amount is left for others.
    */
   private boolean handlePresetListScroll(double mouseX, double mouseY, double verticalAmount) {
      if (verticalAmount == 0.0) {
         return false;
      } else {
         PlayerDollPresetLoadScreen.PreviewArea area = this.getListContentArea();
         if (area.contains(mouseX, mouseY) && !this.presets.isEmpty()) {
            int maxScroll = this.getMaxListScroll(area);
            if (maxScroll <= 0) {
               return true;
            } else {
               this.presetListScroll = class_3532.method_15340(this.presetListScroll - (int)Math.signum(verticalAmount), 0, maxScroll);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Scrolls as little as possible: a selection above the window becomes the top row, and one
    * below becomes the bottom row. For example, with 5 visible rows, scroll 0 and selection 7, the
    * scroll becomes 7 - 5 + 1 = 3. The clamps before and after keep the result inside the valid
    * range.
    */
   private void ensureSelectedVisible() {
      PlayerDollPresetLoadScreen.PreviewArea area = this.getListContentArea();
      this.clampListScroll(area);
      if (this.selectedPresetIndex >= 0) {
         int visibleRows = this.getVisibleRows(area);
         if (this.selectedPresetIndex < this.presetListScroll) {
            this.presetListScroll = this.selectedPresetIndex;
         } else if (this.selectedPresetIndex >= this.presetListScroll + visibleRows) {
            this.presetListScroll = this.selectedPresetIndex - visibleRows + 1;
         }

         this.clampListScroll(area);
      }
   }

   private void clampListScroll(PlayerDollPresetLoadScreen.PreviewArea area) {
      this.presetListScroll = class_3532.method_15340(this.presetListScroll, 0, this.getMaxListScroll(area));
   }

   /**
    * Subtracts 4 pixels of padding before dividing and never returns less than one row. A 230-high
    * area with 38-pixel rows gives 226 / 38 = 5 rows.
    */
   private int getVisibleRows(PlayerDollPresetLoadScreen.PreviewArea area) {
      return Math.max(1, Math.max(0, area.height() - 4) / this.getPresetListRowHeight(area));
   }

   /**
    * Scroll values run from 0 to this value: 12 presets with 5 visible rows give 7, and a list
    * that fits gives 0.
    */
   private int getMaxListScroll(PlayerDollPresetLoadScreen.PreviewArea area) {
      return Math.max(0, this.presets.size() - this.getVisibleRows(area));
   }

   /**
    * Margins shrink with the screen but are capped by the constants. At 854×480 the margins are
    * 22, 34 and 56, giving a panel from (22, 34) to (832, 424). At 320×240 they are 14, 18 and 32,
    * a panel only 190 tall, which selects the list-only sizes.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getPanelArea() {
      int horizontalMargin = Math.min(PANEL_MARGIN, Math.max(8, this.field_22789 / 22));
      int topMargin = Math.min(TOP_MARGIN, Math.max(18, this.field_22790 / 14));
      int bottomMargin = Math.min(BOTTOM_MARGIN, Math.max(32, this.field_22790 / 8));
      return new PlayerDollPresetLoadScreen.PreviewArea(horizontalMargin, topMargin, this.field_22789 - horizontalMargin, this.field_22790 - bottomMargin);
   }

   /**
    * Header is 42 tall in list-only layouts, 48 when the panel is narrower than 620 or shorter
    * than 260 so the hint can take more room, and HEADER_HEIGHT otherwise.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getHeaderArea() {
      PlayerDollPresetLoadScreen.PreviewArea panel = this.getPanelArea();
      int headerHeight = this.getHeaderHeight(panel);
      return new PlayerDollPresetLoadScreen.PreviewArea(
         panel.left() + PANEL_INSET, panel.top() + PANEL_INSET, panel.right() - PANEL_INSET, panel.top() + PANEL_INSET + headerHeight
      );
   }

   /**
    * Gaps and minimum height depend on the layout class. The bottom comes from the footer line
    * unless that would leave less than the minimum height below the header. For the 854×480 panel:
    * header bottom 90, footer top 380, so the content is (40, 108) to (814, 370).
    */
   private PlayerDollPresetLoadScreen.PreviewArea getContentArea() {
      PlayerDollPresetLoadScreen.PreviewArea panel = this.getPanelArea();
      PlayerDollPresetLoadScreen.PreviewArea header = this.getHeaderArea();
      boolean listOnlyLayout = this.isListOnlyLayout(panel);
      int topGap = listOnlyLayout ? 8 : (this.useCompactHeightLayout(panel) ? 12 : 18);
      int bottomGap = listOnlyLayout ? 8 : (this.useCompactHeightLayout(panel) ? 18 : 10);
      int minContentHeight = listOnlyLayout ? 96 : (this.useCompactHeightLayout(panel) ? 68 : 80);
      int contentBottom = Math.max(header.bottom() + minContentHeight, this.getFooterTop(panel) - bottomGap);
      return new PlayerDollPresetLoadScreen.PreviewArea(panel.left() + PANEL_INSET, header.bottom() + topGap, panel.right() - PANEL_INSET, contentBottom);
   }

   /**
    * List width is one third of the content width, clamped between a minimum (120 at most) and
    * whatever leaves PREVIEW_MIN_WIDTH plus CONTENT_GAP for the preview. For a 774-wide content
    * area: clamp(258, 120, 556) = 258.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getListArea() {
      PlayerDollPresetLoadScreen.PreviewArea content = this.getContentArea();
      if (!this.shouldShowPreviewPane(content)) {
         return content;
      } else {
         int minListWidth = Math.min(120, Math.max(56, content.width() / 4));
         int maxListWidth = Math.max(minListWidth, content.width() - PREVIEW_MIN_WIDTH - CONTENT_GAP);
         int listWidth = class_3532.method_15340(content.width() / 3, minListWidth, maxListWidth);
         return new PlayerDollPresetLoadScreen.PreviewArea(content.left(), content.top(), content.left() + listWidth, content.bottom());
      }
   }

   /**
    * Insets below the card's 16-pixel title strip; this inner area is what rows, scrolling and
    * clicks use.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getListContentArea() {
      PlayerDollPresetLoadScreen.PreviewArea area = this.getListArea();
      return new PlayerDollPresetLoadScreen.PreviewArea(area.left() + 8, area.top() + 24, area.right() - 8, area.bottom() - 8);
   }

   /**
    * Preview fills the content area to the right of the list after CONTENT_GAP; for the 854×480
    * example it runs from x 316 to 814.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getPreviewArea() {
      PlayerDollPresetLoadScreen.PreviewArea content = this.getContentArea();
      if (!this.shouldShowPreviewPane(content)) {
         return new PlayerDollPresetLoadScreen.PreviewArea(content.right(), content.bottom(), content.right(), content.bottom());
      } else {
         PlayerDollPresetLoadScreen.PreviewArea listArea = this.getListArea();
         return new PlayerDollPresetLoadScreen.PreviewArea(listArea.right() + CONTENT_GAP, content.top(), content.right(), content.bottom());
      }
   }

   private PlayerDollPresetLoadScreen.PreviewArea getPreviewContentArea() {
      PlayerDollPresetLoadScreen.PreviewArea area = this.getPreviewArea();
      return new PlayerDollPresetLoadScreen.PreviewArea(area.left() + 8, area.top() + 24, area.right() - 8, area.bottom() - 8);
   }

   private int getHeaderHeight(PlayerDollPresetLoadScreen.PreviewArea panel) {
      return this.isListOnlyLayout(panel) ? 42 : (panel.width() < 620 || panel.height() < 260 ? 48 : HEADER_HEIGHT);
   }

   /**
    * Buttons sit a small inset above the panel bottom, and the footer line sits 8 to 18 pixels
    * above the buttons; getContentArea stops above that line.
    */
   private int getButtonsY(PlayerDollPresetLoadScreen.PreviewArea panel) {
      int bottomInset = this.isListOnlyLayout(panel) ? 4 : (this.useCompactHeightLayout(panel) ? 8 : 10);
      return panel.bottom() - BUTTON_HEIGHT - bottomInset;
   }

   private int getFooterTop(PlayerDollPresetLoadScreen.PreviewArea panel) {
      return this.getButtonsY(panel) - (this.isListOnlyLayout(panel) ? 8 : (this.useCompactHeightLayout(panel) ? 18 : 14));
   }

   /**
    * Two height thresholds: below 280 the gaps are compact, and below 260 the list-only sizes
    * apply. A panel under 260 is therefore always compact as well, but the list-only checks are
    * tested first wherever both are used.
    */
   private boolean useCompactHeightLayout(PlayerDollPresetLoadScreen.PreviewArea panel) {
      return panel.height() < 280;
   }

   private boolean isListOnlyLayout(PlayerDollPresetLoadScreen.PreviewArea panel) {
      return panel.height() < 260;
   }

   private boolean shouldShowPreviewPane(PlayerDollPresetLoadScreen.PreviewArea content) {
      return true;
   }

   /**
    * Rows shrink from 38 to 32 pixels when the list area is under 150 tall, so short screens still
    * fit more than one or two rows.
    */
   private int getPresetListRowHeight(PlayerDollPresetLoadScreen.PreviewArea area) {
      return area.height() < 150 ? 32 : PRESET_LIST_ROW_HEIGHT;
   }

   /**
    * With the preview pane shown, rows start 8 pixels below the area top.
    */
   private int getListRowsStartY(PlayerDollPresetLoadScreen.PreviewArea area, int rowHeight, int renderedRows) {
      int baseY = area.top() + 8;
      if (renderedRows > 0 && !this.shouldShowPreviewPane(this.getContentArea())) {
         int availableHeight = Math.max(0, area.height() - 16);
         int rowsHeight = renderedRows * rowHeight;
         return area.top() + Math.max(8, (availableHeight - rowsHeight) / 2);
      } else {
         return baseY;
      }
   }

   /**
    * Computes one row's delete button exactly as renderPresetList lays it out. The row's right
    * edge moves 10 pixels further left when a scrollbar is shown. For a 38-pixel row the button is
    * 18 tall, placed 8 pixels below the row top, and ends DELETE_BUTTON_GAP before the row edge.
    */
   private PlayerDollPresetLoadScreen.PreviewArea getDeleteButtonArea(
      PlayerDollPresetLoadScreen.PreviewArea listArea, int rowHeight, int renderedRows, int rowIndex
   ) {
      int rowRight = listArea.right() - 10 - (this.getMaxListScroll(listArea) > 0 ? 10 : 0);
      int rowTop = this.getListRowsStartY(listArea, rowHeight, renderedRows) + rowIndex * rowHeight;
      // A row's bottom never goes past 8 pixels above the list area bottom.
      int rowBottom = Math.min(rowTop + rowHeight - 4, listArea.bottom() - 8);
      int buttonHeight = Math.min(DELETE_BUTTON_HEIGHT, Math.max(16, rowBottom - rowTop - 8));
      int buttonTop = rowTop + Math.max(4, (rowBottom - rowTop - buttonHeight) / 2);
      int buttonLeft = rowRight - DELETE_BUTTON_WIDTH - DELETE_BUTTON_GAP;
      return new PlayerDollPresetLoadScreen.PreviewArea(buttonLeft, buttonTop, rowRight - DELETE_BUTTON_GAP, buttonTop + buttonHeight);
   }

   private void renderDeleteButton(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, boolean hovered) {
      int backgroundColor = hovered ? COLOR_DELETE_BUTTON_HOVER : COLOR_DELETE_BUTTON;
      context.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, COLOR_DELETE_BUTTON_BORDER);
      context.method_25294(area.left(), area.top(), area.right(), area.bottom(), backgroundColor);
      context.method_25294(area.left(), area.top(), area.right(), area.top() + 1, 905969663);
      context.method_27534(this.field_22793, this.getDeleteButtonText(), Math.round(area.centerX()), area.top() + Math.max(3, (area.height() - 8) / 2), COLOR_DELETE_BUTTON_TEXT);
   }

   private class_2561 getDeleteButtonText() {
      return class_2561.method_43471(KEY_DELETE_BUTTON);
   }

   /**
    * Returns the text unchanged if it fits. Otherwise it passes the width left after reserving
    * room for "..." to the font, appends "...", and keeps the original style. If even the ellipsis
    * does not fit, or the text is null or the width is not positive, it returns the empty
    * component from method_43473.
    */
   private class_2561 fitText(class_2561 text, int maxWidth) {
      if (text != null && maxWidth > 0) {
         if (this.field_22793.method_27525(text) <= maxWidth) {
            return text;
         } else {
            int ellipsisWidth = this.field_22793.method_1727("...");
            if (maxWidth <= ellipsisWidth) {
               return class_2561.method_43473();
            } else {
               String trimmed = this.field_22793.method_27523(text.getString(), maxWidth - ellipsisWidth);
               return class_2561.method_43470(trimmed + "...").method_10862(text.method_10866());
            }
         }
      } else {
         return class_2561.method_43473();
      }
   }

   /**
    * Panel frame: a one-pixel border drawn as a larger fill, the body, a top shade band, a bottom
    * shade band, and an outline drawn over the edge with method_49601.
    */
   private void renderPanel(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      context.method_25294(area.left() - 1, area.top() - 1, area.right() + 1, area.bottom() + 1, COLOR_PANEL_BORDER);
      context.method_25294(area.left(), area.top(), area.right(), area.bottom(), COLOR_PANEL);
      context.method_25294(area.left() + 1, area.top() + 1, area.right() - 1, area.top() + 18, COLOR_PANEL_SHADE);
      context.method_25294(area.left() + 1, area.bottom() - 16, area.right() - 1, area.bottom() - 1, 839981603);
      context.method_49601(area.left(), area.top(), area.width(), area.height(), 1714832724);
   }

   private void renderHeaderCard(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      context.method_25294(area.left(), area.bottom() - 1, area.right(), area.bottom(), COLOR_SURFACE_LINE);
      context.method_25294(area.left() + 2, area.top() + 6, area.left() + 5, area.bottom() - 6, COLOR_HINT_MARK);
      int textX = area.left() + 12;
      int textWidth = Math.max(90, area.width() - 180);
      this.drawWrappedText(
         context, class_2561.method_43471(KEY_HINT), textX, area.top() + 4, textWidth, COLOR_TEXT_SUB, 1
      );
      context.method_51439(
         this.field_22793, class_2561.method_43471(KEY_HINT_CONTROLS), textX, area.top() + 18, COLOR_TEXT_DIM, false
      );
      this.drawCountPill(context, area);
   }

   private void renderSectionCard(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, class_2561 title) {
      this.renderSectionFrame(context, area);
      context.method_25294(area.left(), area.top() + 16, area.right(), area.top() + 17, COLOR_SURFACE_LINE);
      context.method_27535(this.field_22793, title, area.left() + 8, area.top() + 5, COLOR_TEXT_MAIN);
   }

   private void renderSectionFrame(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      context.method_25294(area.left(), area.top(), area.right(), area.bottom(), COLOR_SURFACE);
      context.method_25294(area.left(), area.top(), area.left() + 1, area.bottom(), COLOR_SURFACE_LINE);
      context.method_25294(area.right() - 1, area.top(), area.right(), area.bottom(), COLOR_SURFACE_LINE);
   }

   private void renderFooter(class_332 context, PlayerDollPresetLoadScreen.PreviewArea panel) {
      // No divider is drawn in the list-only layout, where the footer gap is only 8 pixels.
      if (!this.isListOnlyLayout(panel)) {
         int lineY = this.getFooterTop(panel);
         context.method_25294(panel.left() + PANEL_INSET, lineY, panel.right() - PANEL_INSET, lineY + 1, COLOR_SURFACE_LINE);
      }
   }

   private void drawCountPill(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      // Count shows the size of the working list, so it drops as soon as a delete has been saved.
      class_2561 text = class_2561.method_43469(KEY_PRESET_COUNT, new Object[]{this.presets.size()});
      int width = this.field_22793.method_27525(text) + 16;
      int height = 18;
      int x = area.right() - width;
      int y = area.top() + 3;
      context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, COLOR_SURFACE_LINE);
      context.method_25294(x, y, x + width, y + height, COLOR_SURFACE_SOFT);
      context.method_51439(this.field_22793, text, x + 8, y + 5, COLOR_TEXT_SUB, false);
   }

   /**
    * Uses the same scroll, row-height and start-row calculations as handlePresetListClick, so rows
    * drawn here are the rows that can be clicked. The clamp here also corrects the scroll each
    * frame after the screen size changes.
    */
   private void renderPresetList(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, int mouseX, int mouseY) {
      if (this.presets.isEmpty()) {
         this.drawWrappedText(
            context, class_2561.method_43471(KEY_PRESET_EMPTY), area.left() + 6, area.top() + 6, area.width() - 12, COLOR_TEXT_SUB, 4
         );
      } else {
         context.method_25294(area.left(), area.top(), area.right(), area.bottom(), 303768624);
         this.clampListScroll(area);
         int visibleRows = this.getVisibleRows(area);
         int rowHeight = this.getPresetListRowHeight(area);
         int startIndex = this.presetListScroll;
         int endIndex = Math.min(this.presets.size(), startIndex + visibleRows);
         int renderedRows = endIndex - startIndex;
         int maxScroll = this.getMaxListScroll(area);
         int rowRight = area.right() - 10 - (maxScroll > 0 ? 10 : 0);
         int y = this.getListRowsStartY(area, rowHeight, renderedRows);

         for (int index = startIndex; index < endIndex; index++) {
            int rowIndex = index - startIndex;
            boolean selected = index == this.selectedPresetIndex;
            int rowLeft = area.left() + 10;
            int rowBottom = Math.min(y + rowHeight - 4, area.bottom() - 8);
            context.method_25294(rowLeft, y, rowRight, rowBottom, selected ? COLOR_LIST_ROW_SELECTED : COLOR_LIST_ROW);
            if (selected) {
               context.method_25294(rowLeft, y, rowLeft + 4, rowBottom, COLOR_LIST_ACCENT);
               context.method_25294(rowLeft + 4, y, rowLeft + 10, rowBottom, 575496566);
            }

            PlayerDollPresetLoadScreen.PreviewArea deleteButtonArea = this.getDeleteButtonArea(area, rowHeight, renderedRows, rowIndex);
            // The name gets the space between its start (38 pixels into the row) and 8 pixels
            // before the delete button, but never less than 24 pixels; longer names are cut with
            // an ellipsis by fitText.
            int presetNameMaxWidth = Math.max(24, deleteButtonArea.left() - (rowLeft + 38) - 8);
            class_2561 presetName = this.fitText(class_2561.method_43470(this.presets.get(index).name()), presetNameMaxWidth);
            if (selected) {
               int textY = y + Math.max(8, (rowHeight - 14) / 2);
               // Numbers are shown starting at 1 (index + 1) and drawn one pixel lower than the
               // name.
               context.method_51439(this.field_22793, class_2561.method_43470(Integer.toString(index + 1)), rowLeft + 14, textY + 1, COLOR_TEXT_MAIN, false);
               context.method_27535(this.field_22793, presetName, rowLeft + 38, textY, -722691);
            } else {
               int textY = y + Math.max(8, (rowHeight - 14) / 2);
               context.method_51439(this.field_22793, class_2561.method_43470(Integer.toString(index + 1)), rowLeft + 14, textY + 1, COLOR_TEXT_DIM, false);
               context.method_51439(this.field_22793, presetName, rowLeft + 38, textY, COLOR_TEXT_SUB, false);
            }

            this.renderDeleteButton(context, deleteButtonArea, deleteButtonArea.contains(mouseX, mouseY));
            y += rowHeight;
         }

         if (maxScroll > 0) {
            this.renderScrollbar(context, area, visibleRows, maxScroll);
         }
      }
   }

   /**
    * Thumb height is the visible share of the track, but at least 18 pixels; its position is the
    * scroll share of the remaining travel. With a 222-pixel track, 5 of 12 rows visible and a
    * maximum scroll of 7: the thumb is round(92.5) = 93 tall, and scroll 3 puts it round(129 ×
    * 3/7) = 55 pixels down.
    */
   private void renderScrollbar(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, int visibleRows, int maxScroll) {
      int trackLeft = area.right() - SCROLLBAR_WIDTH;
      int trackTop = area.top() + 4;
      int trackBottom = area.bottom() - 4;
      int trackHeight = trackBottom - trackTop;
      context.method_25294(trackLeft, trackTop, trackLeft + 2, trackBottom, COLOR_SCROLLBAR_TRACK);
      int thumbHeight = Math.max(18, Math.round(trackHeight * ((float)visibleRows / this.presets.size())));
      int thumbTravel = Math.max(0, trackHeight - thumbHeight);
      int thumbTop = trackTop + (maxScroll <= 0 ? 0 : Math.round(thumbTravel * ((float)this.presetListScroll / maxScroll)));
      context.method_25294(trackLeft - 1, thumbTop, trackLeft + 3, thumbTop + thumbHeight, COLOR_SCROLLBAR_THUMB);
   }

   /**
    * With nothing selected, or when the model area would be smaller than 48×32, only the
    * empty-preview text is drawn. Zoom takes the smaller of width × 0.24 and height × 0.43: a
    * 482×198 model area gives min(115.68, 85.14) = 85.14.
    */
   private void renderPreview(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      PlayerDollPosePresetStore.PresetEntry preset = this.getSelectedPreset();
      if (preset == null) {
         this.drawWrappedText(
            context, class_2561.method_43471(KEY_PRESET_PREVIEW_EMPTY), area.left(), area.top(), area.width(), COLOR_TEXT_SUB, 4
         );
      } else {
         PlayerDollPose pose = preset.pose();
         int labelHeight = this.drawPreviewHeader(context, area, preset.name());
         // The model area starts below the header pill, at least 28 pixels and here 20 + 12 = 32
         // pixels under the preview content top.
         PlayerDollPresetLoadScreen.PreviewArea modelArea = new PlayerDollPresetLoadScreen.PreviewArea(
            area.left(), area.top() + Math.max(28, labelHeight + 12), area.right(), area.bottom()
         );
         if (modelArea.width() >= 48 && modelArea.height() >= 32) {
            this.renderStageBackground(context, modelArea);
            PlayerDollRenderer.ResolvedSkin resolvedSkin = PlayerDollRenderer.resolveSkin(
               this.previewProfile, this.customSkinUrl, this.customSkinSlim, this.customSkinData
            );
            float previewZoom = Math.min(modelArea.width() * 0.24F, modelArea.height() * 0.43F);
            this.renderPosePreview(context, modelArea, resolvedSkin, pose, previewZoom);
            this.renderPresetValueTags(context, modelArea, pose);
         } else {
            this.drawWrappedText(
               context, class_2561.method_43471(KEY_PRESET_PREVIEW_EMPTY), area.left(), modelArea.top(), area.width(), COLOR_TEXT_SUB, 4
            );
         }
      }
   }

   /**
    * Draws the preset name pill, capped at the area width, and a divider line under it. It always
    * returns 20 whatever the name length, because the pill has a fixed height.
    */
   private int drawPreviewHeader(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, String presetName) {
      class_2561 title = class_2561.method_43469(KEY_PRESET_SELECTED, new Object[]{presetName});
      int pillWidth = Math.min(area.width(), this.field_22793.method_27525(title) + 22);
      int x = area.left();
      int y = area.top() + 2;
      context.method_25294(x, y + 18, x + area.width(), y + 19, COLOR_SURFACE_LINE);
      context.method_25294(x, y, x + pillWidth, y + 18, COLOR_SURFACE_SOFT);
      context.method_25294(x, y + 17, x + pillWidth, y + 18, -1584230);
      context.method_27535(this.field_22793, title, x + 8, y + 5, COLOR_TEXT_MAIN);
      return 20;
   }

   /**
    * Stage decoration: an outer beam at least 72 wide, a core at least 36 wide, a floor band and
    * two grid lines, all placed from the area edges.
    */
   private void renderStageBackground(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area) {
      context.method_25294(area.left(), area.top(), area.right(), area.bottom(), COLOR_STAGE_BG);
      int centerX = Math.round(area.centerX());
      int beamWidth = Math.max(72, area.width() / 3);
      int coreWidth = Math.max(36, beamWidth / 2);
      context.method_25294(centerX - beamWidth / 2, area.top() + 6, centerX + beamWidth / 2, area.bottom() - 18, COLOR_STAGE_LIGHT);
      context.method_25294(centerX - coreWidth / 2, area.top() + 18, centerX + coreWidth / 2, area.bottom() - 44, COLOR_STAGE_CORE);
      context.method_25294(area.left() + 18, area.bottom() - 24, area.right() - 18, area.bottom() - 16, COLOR_STAGE_FLOOR);
      context.method_25294(area.left() + 12, area.top() + 18, area.right() - 12, area.top() + 19, COLOR_STAGE_GRID);
      context.method_25294(area.left() + 12, area.bottom() - 40, area.right() - 12, area.bottom() - 39, COLOR_STAGE_GRID);
   }

   /**
    * A single centred default chip appears when no part is rotated by more than 0.01 and no scale
    * or offset differs from neutral. Otherwise the scale chip goes top-left, one chip per rotated
    * part goes at its anchor, and the offset chip goes bottom-right. The scale chip prints only
    * modelScale, flattenY and widthScale; the other shape fields only decide whether it appears.
    */
   private void renderPresetValueTags(class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, PlayerDollPose pose) {
      boolean hasPartRotationChanges = this.hasAnyPartRotationChanges(pose);
      boolean hasShapeTransform = this.hasShapeTransform(pose);
      boolean hasOffsetTransform = this.hasOffsetTransform(pose);
      if (!hasPartRotationChanges && !hasShapeTransform && !hasOffsetTransform) {
         this.drawChip(
            context, Math.round(area.centerX()), area.top() + 6, class_2561.method_43471(KEY_PRESET_DEFAULT), PlayerDollPresetLoadScreen.ChipAlign.CENTER, area
         );
      } else {
         if (hasShapeTransform) {
            this.drawChip(
               context,
               area.left() + 6,
               area.top() + 6,
               class_2561.method_43469(
                  KEY_PRESET_SCALE,
                  new Object[]{this.formatNumber(pose.modelScale), this.formatNumber(pose.flattenY), this.formatNumber(pose.widthScale)}
               ),
               PlayerDollPresetLoadScreen.ChipAlign.LEFT,
               area
            );
         }

         for (PlayerDollPresetLoadScreen.PosePart part : PlayerDollPresetLoadScreen.PosePart.values()) {
            class_2561 valueText = this.createPartText(part, pose);
            if (valueText != null) {
               this.drawChip(context, this.getPresetTagAnchorX(area, part), this.getPresetTagAnchorY(area, part), valueText, this.getPresetTagAlignment(part), area);
            }
         }

         if (hasOffsetTransform) {
            this.drawChip(
               context,
               area.right() - 6,
               area.bottom() - 18,
               class_2561.method_43469(
                  KEY_PRESET_OFFSET, new Object[]{this.formatNumber(pose.offsetX), this.formatNumber(pose.offsetY), this.formatNumber(pose.offsetZ)}
               ),
               PlayerDollPresetLoadScreen.ChipAlign.RIGHT,
               area
            );
         }
      }
   }

   /**
    * Uses a 0.01 threshold on each angle, the same one createPartText uses to skip a part, so the
    * default chip appears only when no part chip would be drawn.
    */
   private boolean hasAnyPartRotationChanges(PlayerDollPose pose) {
      for (PlayerDollPresetLoadScreen.PosePart part : PlayerDollPresetLoadScreen.PosePart.values()) {
         if (Math.abs(part.getPitch(pose)) > 0.01F || Math.abs(part.getYaw(pose)) > 0.01F || Math.abs(part.getRoll(pose)) > 0.01F) {
            return true;
         }
      }

      return false;
   }

   /**
    * Each part's chip goes near where that part appears on the model: head at the top centre, arms
    * at the sides above the middle, legs lower, body and model near the bottom. drawChip then
    * clamps the chip inside the area.
    */
   private int getPresetTagAnchorX(PlayerDollPresetLoadScreen.PreviewArea area, PlayerDollPresetLoadScreen.PosePart part) {
      return switch (part) {
      case MODEL -> area.left() + 12;
      case BODY, HEAD -> Math.round(area.centerX());
      case LEFT_ARM -> area.left() + 12;
      case RIGHT_ARM -> area.right() - 12;
      case LEFT_LEG -> area.left() + 18;
      case RIGHT_LEG -> area.right() - 18;
      };
   }

   private int getPresetTagAnchorY(PlayerDollPresetLoadScreen.PreviewArea area, PlayerDollPresetLoadScreen.PosePart part) {
      int centerY = Math.round(area.centerY()) + 4;
      return switch (part) {
      case MODEL -> area.bottom() - 48;
      case BODY -> area.bottom() - 30;
      case HEAD -> area.top() + 10;
      case LEFT_ARM, RIGHT_ARM -> centerY - 44;
      case LEFT_LEG, RIGHT_LEG -> centerY + 48;
      };
   }

   private PlayerDollPresetLoadScreen.ChipAlign getPresetTagAlignment(PlayerDollPresetLoadScreen.PosePart part) {
      return switch (part) {
      case MODEL, LEFT_ARM, LEFT_LEG -> PlayerDollPresetLoadScreen.ChipAlign.LEFT;
      case BODY, HEAD -> PlayerDollPresetLoadScreen.ChipAlign.CENTER;
      case RIGHT_ARM, RIGHT_LEG -> PlayerDollPresetLoadScreen.ChipAlign.RIGHT;
      };
   }

   /**
    * Lowers the model centre by 8% of the area height, at most 18 pixels: a 198-tall area centred
    * at 263 gives 263 + 15.84 = 278.84.
    */
   private float getModelRenderCenterY(PlayerDollPresetLoadScreen.PreviewArea area) {
      return area.centerY() + Math.min(18.0F, area.height() * 0.08F);
   }

   /**
    * Builds the transform in a fixed order: move to the area centre at depth 120, scale by zoom
    * (with Z negated, which mirrors the depth axis), apply the fixed camera yaw and pitch, shift
    * by MODEL_CENTER_OFFSET_Y, then apply the preset's model rotation and root pose. Each step
    * acts in the space set up by the previous one, so reordering them changes the result. The
    * calls opened at the start are closed in reverse order at the end.
    */
   private void renderPosePreview(
      class_332 context, PlayerDollPresetLoadScreen.PreviewArea area, PlayerDollRenderer.ResolvedSkin resolvedSkin, PlayerDollPose pose, float zoom
   ) {
      // Must run before applyPose, because the slim flag can replace previewModel with a new
      // instance.
      this.ensurePreviewModel(resolvedSkin.slimModel());
      context.method_44379(area.left(), area.top(), area.right(), area.bottom());
      context.method_51448().method_22903();
      context.method_51448().method_46416(area.centerX(), this.getModelRenderCenterY(area), 120.0F);
      context.method_51448().method_22905(zoom, zoom, -zoom);
      context.method_51448().method_22907(new Quaternionf().rotationY((float)Math.toRadians(PREVIEW_YAW)));
      context.method_51448().method_22907(new Quaternionf().rotationX((float)Math.toRadians(PREVIEW_PITCH)));
      context.method_51448().method_46416(0.0F, MODEL_CENTER_OFFSET_Y, 0.0F);
      PlayerDollRenderer.applyModelRotation(context.method_51448(), pose);
      PlayerDollRenderer.applyRootPose(context.method_51448(), pose);
      // Sets the part rotations on the shared model for this frame; the layer methods below only
      // toggle part visibility and draw.
      PlayerDollRenderer.applyPose(this.previewModel, pose, resolvedSkin.slimModel());
      class_308.method_34742();
      PlayerDollConfig.DollType previewType = this.isChibi ? PlayerDollConfig.DollType.CHIBI : PlayerDollConfig.DollType.PLAYER;
      boolean capeEnabled = PlayerDollConfig.isCapeEnabled(previewType);
      if (this.isChibi) {
         this.renderChibiBaseLayer(context, resolvedSkin.texture(), pose);
         this.renderChibiOuterLayer(context, resolvedSkin.texture(), pose);
         if (capeEnabled) {
            this.renderChibiCapePreview(context, resolvedSkin.capeTexture());
         }
      } else {
         this.renderBaseLayer(context, resolvedSkin.texture());
         this.renderOuterLayer(context, resolvedSkin.texture());
         if (capeEnabled) {
            this.renderCapePreview(context, resolvedSkin.capeTexture());
         }
      }

      // Calls method_51452 before the transform state is restored and before method_44380 is
      // called, so the queued geometry is drawn with the preview's settings still in place.
      context.method_51452();
      context.method_51448().method_22909();
      context.method_44380();
      class_308.method_24211();
   }

   /**
    * Skips drawing when the resolved skin has no cape. Otherwise it pushes the cape back by 0.125,
    * tilts it by 6 degrees plus the swing from computeCapeSwing, turns it 180 degrees, and draws
    * it with the model's method_2823 inside its own saved transform state.
    */
   private void renderCapePreview(class_332 context, class_2960 capeTexture) {
      if (capeTexture != null) {
         float swing = PlayerDollRenderer.computeCapeSwing(class_310.method_1551().method_60646().method_60637(false), 0.0, 0.0, 0.0);
         context.method_51448().method_22903();
         context.method_51448().method_46416(0.0F, 0.0F, 0.125F);
         context.method_51448().method_22907(class_7833.field_40714.rotationDegrees(6.0F + swing));
         context.method_51448().method_22907(class_7833.field_40716.rotationDegrees(180.0F));
         class_4588 cape = context.method_51450().getBuffer(class_1921.method_23578(capeTexture));
         this.previewModel.method_2823(context.method_51448(), cape, 15728880, class_4608.field_21444);
         context.method_51448().method_22909();
      }
   }

   /**
    * Shrinks the regular cape to the chibi body scale of 0.55; the head scale is not applied to
    * it.
    */
   private void renderChibiCapePreview(class_332 context, class_2960 capeTexture) {
      if (capeTexture != null) {
         context.method_51448().method_22903();
         context.method_51448().method_22905(0.55F, 0.55F, 0.55F);
         this.renderCapePreview(context, capeTexture);
         context.method_51448().method_22909();
      }
   }

   /**
    * Draws the base layer in four groups, each with its own scale around the same origin: body,
    * arms and legs at 0.55 and head at 1.4. Before each group all base parts are hidden again, so
    * each method_60879 call draws only the parts just turned on. The four calls share one vertex
    * buffer from the same texture.
    */
   private void renderChibiBaseLayer(class_332 context, class_2960 texture, PlayerDollPose pose) {
      float bodyScale = 0.55F;
      float headScale = 1.4F;
      class_4588 bodyVerts = context.method_51450().getBuffer(class_1921.method_23578(texture));
      this.setBasePartsVisible(false);
      this.setOuterPartsVisible(false);
      this.previewModel.field_3391.field_3665 = true;
      context.method_51448().method_22903();
      context.method_51448().method_22905(bodyScale, bodyScale, bodyScale);
      this.previewModel.method_60879(context.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setBasePartsVisible(false);
      this.previewModel.field_27433.field_3665 = true;
      this.previewModel.field_3401.field_3665 = true;
      context.method_51448().method_22903();
      context.method_51448().method_22905(bodyScale, bodyScale, bodyScale);
      this.previewModel.method_60879(context.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setBasePartsVisible(false);
      this.previewModel.field_3397.field_3665 = true;
      this.previewModel.field_3392.field_3665 = true;
      context.method_51448().method_22903();
      context.method_51448().method_22905(bodyScale, bodyScale, bodyScale);
      this.previewModel.method_60879(context.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setBasePartsVisible(false);
      this.previewModel.field_3398.field_3665 = true;
      context.method_51448().method_22903();
      context.method_51448().method_22905(headScale, headScale, headScale);
      this.previewModel.method_60879(context.method_51448(), bodyVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
   }

   /**
    * Same grouping as renderChibiBaseLayer for the outer parts, with each scale multiplied by 1.01
    * so the outer layer sits just outside the base layer. Base parts are hidden once at the start
    * and stay hidden, so only outer parts are drawn.
    */
   private void renderChibiOuterLayer(class_332 context, class_2960 texture, PlayerDollPose pose) {
      float bodyScale = 0.55F;
      float headScale = 1.4F;
      float outerScale = 1.01F;
      class_4588 bodyOuterVerts = context.method_51450().getBuffer(class_1921.method_28116(texture));
      this.setBasePartsVisible(false);
      this.setOuterPartsVisible(false);
      this.previewModel.field_3483.field_3665 = true;
      context.method_51448().method_22903();
      float bodyOuterScale = bodyScale * outerScale;
      context.method_51448().method_22905(bodyOuterScale, bodyOuterScale, bodyOuterScale);
      this.previewModel.method_60879(context.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setOuterPartsVisible(false);
      this.previewModel.field_3484.field_3665 = true;
      this.previewModel.field_3486.field_3665 = true;
      context.method_51448().method_22903();
      float armOuterScale = bodyScale * outerScale;
      context.method_51448().method_22905(armOuterScale, armOuterScale, armOuterScale);
      this.previewModel.method_60879(context.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setOuterPartsVisible(false);
      this.previewModel.field_3482.field_3665 = true;
      this.previewModel.field_3479.field_3665 = true;
      context.method_51448().method_22903();
      float legOuterScale = bodyScale * outerScale;
      context.method_51448().method_22905(legOuterScale, legOuterScale, legOuterScale);
      this.previewModel.method_60879(context.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
      this.setOuterPartsVisible(false);
      this.previewModel.field_3394.field_3665 = true;
      context.method_51448().method_22903();
      float headOuterScale = headScale * outerScale;
      context.method_51448().method_22905(headOuterScale, headOuterScale, headOuterScale);
      this.previewModel.method_60879(context.method_51448(), bodyOuterVerts, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
   }

   private void ensurePreviewModel(boolean slimModel) {
      if (this.previewModel == null || this.previewSlimModel != slimModel) {
         this.previewSlimModel = slimModel;
         this.previewModel = PlayerDollRenderer.createPlayerModel(slimModel);
      }
   }

   /**
    * Draws the base parts and hides the outer ones, using the buffer from method_23578 for the
    * skin texture.
    */
   private void renderBaseLayer(class_332 context, class_2960 texture) {
      this.setBasePartsVisible(true);
      this.setOuterPartsVisible(false);
      class_4588 base = context.method_51450().getBuffer(class_1921.method_23578(texture));
      this.previewModel.method_60879(context.method_51448(), base, 15728880, class_4608.field_21444);
   }

   /**
    * Draws only the outer parts, scaled 1.01 so they do not overlap the base layer, using the
    * buffer from method_28116; the scale is undone by the matching restore.
    */
   private void renderOuterLayer(class_332 context, class_2960 texture) {
      this.setBasePartsVisible(false);
      this.setOuterPartsVisible(true);
      context.method_51448().method_22903();
      context.method_51448().method_22905(1.01F, 1.01F, 1.01F);
      class_4588 outer = context.method_51450().getBuffer(class_1921.method_28116(texture));
      this.previewModel.method_60879(context.method_51448(), outer, 15728880, class_4608.field_21444);
      context.method_51448().method_22909();
   }

   /**
    * Visibility flags live on the shared model and stay as they were last set, so each render
    * method sets all the flags it depends on before drawing.
    */
   private void setBasePartsVisible(boolean visible) {
      this.previewModel.field_3398.field_3665 = visible;
      this.previewModel.field_3391.field_3665 = visible;
      this.previewModel.field_27433.field_3665 = visible;
      this.previewModel.field_3401.field_3665 = visible;
      this.previewModel.field_3397.field_3665 = visible;
      this.previewModel.field_3392.field_3665 = visible;
   }

   private void setOuterPartsVisible(boolean visible) {
      this.previewModel.field_3394.field_3665 = visible;
      this.previewModel.field_3483.field_3665 = visible;
      this.previewModel.field_3484.field_3665 = visible;
      this.previewModel.field_3486.field_3665 = visible;
      this.previewModel.field_3482.field_3665 = visible;
      this.previewModel.field_3479.field_3665 = visible;
   }

   /**
    * Returns null when all three angles are within 0.01 of zero, so that part gets no chip.
    * Otherwise it returns the translated label followed by pitch/yaw/roll in whole degrees, for
    * example "<label> 29/0/-90".
    */
   private class_2561 createPartText(PlayerDollPresetLoadScreen.PosePart part, PlayerDollPose pose) {
      float pitch = part.getPitch(pose);
      float yaw = part.getYaw(pose);
      float roll = part.getRoll(pose);
      if (Math.abs(pitch) < 0.01F && Math.abs(yaw) < 0.01F && Math.abs(roll) < 0.01F) {
         return null;
      } else {
         return class_2561.method_43470(
            class_2561.method_43471(part.labelKey).getString() + " " + this.formatAngle(pitch) + "/" + this.formatAngle(yaw) + "/" + this.formatAngle(roll)
         );
      }
   }

   /**
    * Shape counts as changed when any scale differs from 1 by more than 0.001 or any per-part
    * offset differs from 0 by more than that amount.
    */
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
    * Root offset is checked separately, because its values are shown in their own bottom-right
    * chip.
    */
   private boolean hasOffsetTransform(PlayerDollPose pose) {
      return Math.abs(pose.offsetX) > 0.001F || Math.abs(pose.offsetY) > 0.001F || Math.abs(pose.offsetZ) > 0.001F;
   }

   /**
    * Chip is 12 pixels wider than its text and 15 pixels tall. x is the left edge, centre or right
    * edge depending on align. The position is then clamped to keep 4 pixels inside the area, so
    * anchors near the edges still give a visible chip.
    */
   private void drawChip(
      class_332 context, int x, int y, class_2561 text, PlayerDollPresetLoadScreen.ChipAlign align, PlayerDollPresetLoadScreen.PreviewArea area
   ) {
      int textWidth = this.field_22793.method_27525(text);
      int chipWidth = textWidth + 12;
      int chipHeight = 15;
      int alignedX = switch (align) {
      case LEFT -> x;
      case CENTER -> x - chipWidth / 2;
      case RIGHT -> x - chipWidth;
      };
      int drawX = alignedX;
      int drawY = y;
      drawX = class_3532.method_15340(drawX, area.left() + 4, area.right() - chipWidth - 4);
      drawY = class_3532.method_15340(drawY, area.top() + 4, area.bottom() - chipHeight - 4);
      context.method_25294(drawX - 1, drawY - 1, drawX + chipWidth + 1, drawY + chipHeight + 1, COLOR_PRESET_TAG_BORDER);
      context.method_25294(drawX, drawY, drawX + chipWidth, drawY + chipHeight, COLOR_PRESET_TAG_BG);
      context.method_25294(drawX, drawY, drawX + chipWidth, drawY + 1, 1090519039);
      context.method_51439(this.field_22793, text, drawX + 6, drawY + 4, COLOR_PRESET_TAG_TEXT, false);
   }

   private int drawWrappedText(class_332 context, class_2561 text, int x, int y, int maxWidth, int color, int maxLines) {
      if (text != null && maxWidth > 0 && maxLines > 0) {
         List<class_5481> lines = this.field_22793.method_1728(text, maxWidth);
         int lineCount = Math.min(maxLines, lines.size());

         for (int i = 0; i < lineCount; i++) {
            context.method_51430(this.field_22793, lines.get(i), x, y + i * 10, color, false);
         }

         return lineCount * 10;
      } else {
         return 0;
      }
   }

   /**
    * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so 1.5
    * always prints as "1.50".
    */
   private String formatNumber(float value) {
      return String.format(Locale.ROOT, "%.2f", value);
   }

   /**
    * Input is in radians and the result is whole degrees: 0.5 gives 28.65 degrees, which prints as
    * "29".
    */
   private String formatAngle(float radians) {
      return Integer.toString(Math.round((float)Math.toDegrees(radians)));
   }

   /**
    * Screen rectangle with exclusive right and bottom edges; contains therefore counts a point on
    * the right or bottom edge as outside, matching the fill calls that stop before those edges.
    */
   private record PreviewArea(int left, int top, int right, int bottom) {
      boolean contains(double mouseX, double mouseY) {
         return mouseX >= this.left && mouseX < this.right && mouseY >= this.top && mouseY < this.bottom;
      }

      int width() {
         return this.right - this.left;
      }

      int height() {
         return this.bottom - this.top;
      }

      /**
       * Centres are floats so odd widths keep the half pixel; callers round them when they need a
       * pixel position.
       */
      float centerX() {
         return this.left + this.width() / 2.0F;
      }

      float centerY() {
         return this.top + this.height() / 2.0F;
      }
   }

   private static enum ChipAlign {
      LEFT,
      CENTER,
      RIGHT;
   }

   /**
    * One constant for each rotatable group in PlayerDollPose. The switches below map each constant
    * to its pitch, yaw and roll fields, and values() order decides the order in which the part
    * chips are drawn.
    */
   private static enum PosePart {
      MODEL(KEY_PART_MODEL),
      BODY(KEY_PART_BODY),
      HEAD(KEY_PART_HEAD),
      LEFT_ARM(KEY_PART_LEFT_ARM),
      RIGHT_ARM(KEY_PART_RIGHT_ARM),
      LEFT_LEG(KEY_PART_LEFT_LEG),
      RIGHT_LEG(KEY_PART_RIGHT_LEG);

      private final String labelKey;

      private PosePart(String labelKey) {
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
   }
}
