/*
 * Shows the gun in the hotbar slot that was selected when the screen opened as a 3D model the user
 * can rotate, pan and zoom, with clickable slot hotspots and a top slot bar; choosing a slot
 * slides in a right-hand panel listing fitting attachments from the inventory plus compatible ones
 * the player does not own. Each render call refits the 16:9 viewport and advances the animations.
 * It then builds a preview copy of the gun with the previewOverrides installed, draws the model
 * and reprojects the hotspots, which the next frame's mouse handling uses for hit tests. After
 * that it draws the panel, property diagrams, toggles, slot bar, tracer popup and scope preview.
 * Mouse and key handlers change the shared view, slot, filter and search state, send equip or
 * unequip messages, and bump generation counters that the lazily rebuilt list caches compare
 * against. Closing takes two steps: onClose starts a reverse animation, and render performs the
 * real close once that animation has run.
 */
package com.lorvidor.tacz.client.refit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvidor.tacz.client.ArcanaSkinCompat;
import com.lorvidor.tacz.client.TaczCompat;
import com.lorvidor.tacz.network.ClientMessageCreativeEquipAttachment;
import com.lorvidor.tacz.network.ClientMessageCreativeUnequipAttachment;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IAttachment;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.client.gui.components.refit.GunPropertyDiagrams;
import com.tacz.guns.client.gui.components.refit.HSVSliderGroup;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.model.bedrock.ModelRendererWrapper;
import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.pojo.display.LaserConfig;
import com.tacz.guns.compat.ar.ARCompat;
import com.tacz.guns.network.message.ClientMessageLaserColor;
import com.tacz.guns.network.message.ClientMessageRefitGun;
import com.tacz.guns.network.message.ClientMessageUnloadAttachment;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.modifier.AttachmentCacheProperty;
import com.tacz.guns.resource.modifier.AttachmentPropertyManager;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.util.AttachmentDataUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * 枪械改装预览界面。
 *
 * <p>中间是 3D 枪模（左键拖拽旋转、右键拖拽平移、滚轮缩放），通过枪模上的热点或顶部槽位栏选择槽位。
 * 选中槽位后右侧展开候选列表：背包里可装配的附具（点击直接装上），以及未拥有的兼容附具
 * （生存模式点击只在枪模上预览，创造模式点击直接装上）。已装附具可在列表顶行卸下。</p>
 */
public class GunRefitPreviewScreen extends Screen {
    /**
     * Panel width in the panel's own unscaled units. On screen the panel covers PANEL_WIDTH *
     * uiScale pixels, so at uiScale 0.6 it is 108 pixels wide. Every panel hit test first converts
     * the mouse into these units.
     */
    private static final int PANEL_WIDTH = 180;
    /**
     * Height of one candidate row in panel units. It is also the list scroll step for one wheel
     * notch or arrow key, so each step moves exactly one row.
     */
    private static final int ROW_HEIGHT = 20;
    /**
     * Half-size of the square hit area around a hotspot: isHovering accepts the mouse when both
     * axis distances are at most 6, which gives a 13 by 13 pixel area. The same value is the dot
     * diameter for a mounted slot and half the ring diameter for an empty one.
     */
    private static final int HOTSPOT_RADIUS = 6;

    /** 锁定为 16:9 的渲染视口 —— 即使窗口比例变了，内容会按最大的 16:9 区域居中，多余部分在两侧/上下补黑边。 */
    private static final float LOCKED_ASPECT = 16f / 9f;
    /**
     * The largest 16:9 rectangle centred on the screen, recomputed by updateViewport at the start
     * of every render. Layout, clamping, the black bars and the scope-preview fractions all read
     * these fields instead of width and height.
     */
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    /** UI 缩放：随视口高度按比例缩放，避免大窗口时字太小。仅作用于界面 chrome。 */
    private float uiScale;

    /**
     * Fits the locked aspect into the current screen. For a 480 by 200 screen the aspect 2.4
     * exceeds 16:9, so the viewport becomes 356 by 200 at x 62, y 0, with 62-pixel bars on both
     * sides. uiScale then follows the viewport height: 200/540 is about 0.37 and is clamped up to
     * 0.6, while a 540-tall viewport gives exactly 1.0.
     */
    private void updateViewport() {
        float windowAspect = (float) width / (float) height;
        if (windowAspect > LOCKED_ASPECT) {
            viewportHeight = height;
            viewportWidth = Math.round(height * LOCKED_ASPECT);
        } else {
            viewportWidth = width;
            viewportHeight = Math.round(width / LOCKED_ASPECT);
        }
        viewportX = (width - viewportWidth) / 2;
        viewportY = (height - viewportHeight) / 2;
        uiScale = Mth.clamp(viewportHeight / 540f, 0.6f, 1.2f);
    }

    private int viewportRight() {
        return viewportX + viewportWidth;
    }

    private int viewportBottom() {
        return viewportY + viewportHeight;
    }

    /**
     * The three hotspot textures are sampled as whole 128 by 128 images by blitCentered and scaled
     * down to the requested diameter.
     */
    private static final ResourceLocation HOTSPOT_RING_TEXTURE = ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "textures/gui/hotspot_ring.png");
    private static final ResourceLocation HOTSPOT_DOT_TEXTURE = ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "textures/gui/hotspot_dot.png");
    private static final ResourceLocation HOTSPOT_RING_HOVER_TEXTURE = ResourceLocation.fromNamespaceAndPath("melon_tacz_additions", "textures/gui/hotspot_ring_hover.png");

    /**
     * Hotbar slot that held the gun when the screen opened. Every gun lookup and network message
     * uses this index, so selecting a different hotbar slot later does not retarget the screen; if
     * the slot stops holding a gun, render shows a message instead.
     */
    private final int gunSlotIndex;
    /**
     * Live camera values: yaw and pitch are rotation angles in degrees and zoom is the uniform
     * pose scale. Dragging, scrolling and the closeup animation all write these directly, and
     * render reads them every frame.
     */
    private float yaw = 90f;
    private float pitch = 0f;
    private float zoom = 130f;
    private boolean dragging = false;
    private double lastDragX, lastDragY;
    /**
     * Set when a press lands outside the open panel. mouseReleased closes the panel only if the
     * mouse moved less than 4 pixels in between; a hotspot hit or a slot change clears the flag so
     * that press cannot also close the panel.
     */
    private boolean pendingOutsideClickClose = false;
    private double mouseDownX, mouseDownY;

    // —— 基准视图：拖拽/缩放实时更新它，作为"返回原状"的目标 ——
    private float baseYaw = 90f;
    private float basePitch = 0f;
    private float baseZoom = 130f;
    /**
     * Pan part of the base view. Panning copies panX and panY here on every drag step, so
     * returnToBaseView lands where the user last left the model.
     */
    private double basePanX = 0.0, basePanY = 0.0;

    // —— 视角过渡动画：从起始 view 过渡到目标 view（300ms）——
    private float closeupStartYaw, closeupStartPitch, closeupTargetYaw, closeupTargetPitch;
    // —— 枪模平移：右键拖拽位移 (panX, panY)，叠加在居中变换之上 ——
    private double panX = 0.0, panY = 0.0;

    /** 静止视角：枪模向右下偏移的量（占视口宽/高的比例）。 */
    private static final double RESTING_OFFSET_X_FRACTION = 0.038;
    /**
     * With a 960 by 540 viewport, the resting offsets shift the model about 36 pixels right and 70
     * pixels down from the centre.
     */
    private static final double RESTING_OFFSET_Y_FRACTION = 0.130;
    /**
     * True while the right button drags the model. mouseReleased clears it together with dragging
     * for any button.
     */
    private boolean panning = false;
    private double lastPanX, lastPanY;

    /**
     * Length of the view transition. updateCloseupAnimation snaps to the target values once this
     * much time has passed.
     */
    private static final long CLOSEUP_DURATION_MS = 300;
    /**
     * Start values captured by beginCloseupTransition or returnToBaseView; updateCloseupAnimation
     * interpolates from these to the target fields.
     */
    private double closeupStartPanX, closeupStartPanY, closeupStartZoom;
    private double closeupTargetPanX, closeupTargetPanY, closeupTargetZoom;
    /**
     * Zero means no view transition is running, and updateCloseupAnimation returns at once. Manual
     * dragging, panning and wheel zoom set it back to zero, so the user's input is not overwritten
     * by a running animation.
     */
    private long closeupAnimStartMillis = 0L;
    // 放大前的原视角：beginCloseupReturn 时动画退回到这里，而不是退到当前基准视图。
    private boolean overviewCaptured = false;
    /**
     * Captured once, before the first closeup. beginCloseupReturn transitions back to these values
     * rather than to the current view.
     */
    private double overviewPanX, overviewPanY, overviewZoom;

    // 右侧面板滑入动画
    private static final long PANEL_SLIDE_DURATION_MS = 250;
    /**
     * Set whenever a slot is picked. renderPanel eases the panel in from the viewport's right edge
     * over 250 ms; after 125 ms the linear progress is 0.5 and the eased progress is 0.875.
     */
    private long panelSlideStartMillis = 0L;

    /** 各槽位热点的屏幕坐标（每帧由 computeHotspots 重算） */
    private final Map<AttachmentType, float[]> hotspotScreenPos = new EnumMap<>(AttachmentType.class);
    /**
     * Null means no panel is open. The value drives the panel, the zoom boost, the refit view
     * matrix, the adapter and chip rows and the list cache key.
     */
    private AttachmentType selectedSlot = null;
    // 槽位视角过渡：从哪个槽位的视角开始、何时开始
    private AttachmentType refitViewFromType = AttachmentType.NONE;
    /**
     * Start time shared by applyRefitViewTransform and viewZoomBoost. Both blend over 250 ms from
     * here, so rotation and zoom boost stay in step.
     */
    private long refitViewTransformStartMillis = 0L;
    /** 背包里可装到当前槽位的物品格子下标 */
    private final List<Integer> candidateSlots = new ArrayList<>();
    /**
     * Search text for the panel list. charTyped caps it at 32 characters, and ensureListCache
     * matches it case-insensitively against display names.
     */
    private String searchQuery = "";
    /**
     * List scroll in panel units. Wheel events may push it past the end; renderPanel clamps it to
     * the real maximum on the next draw.
     */
    private int scrollOffset = 0;

    // 面板局部坐标的布局常量
    private static final int FILTER_ROW_Y = 38;
    /**
     * Panel-local Y of the first adapter button row. The chip block and then the list start below
     * it, as computed by listTop.
     */
    private static final int LIST_TOP_BASE = 54;
    /**
     * Row pitch for adapter and chip buttons: an 11-unit-tall button plus a 2-unit gap.
     */
    private static final int CHIP_ROW_H = 13;

    // ===== 瞄具筛选标签（热成像 / 夜视 / 倍率段）=====
    /** 倍率段：{标签 id, 显示文本, 最小倍率, 最大倍率} */
    private static final String[][] MAG_BUCKETS = {{"m1", "1x", "1", "1"}, {"m2", "2-3x", "2", "3"},
            {"m4", "4-5x", "4", "5"}, {"m6", "6-9x", "6", "9"}, {"m10", "10x+", "10", "99"}};
    /**
     * Static, so the chips stay on across reopenings during a session while the candidates still
     * show them; they are not saved to disk.
     */
    private static final Set<String> SCOPE_CHIPS_ON = new HashSet<>();
    /**
     * Per-chip hit rectangles, kept index-aligned with scopeChipIds and scopeChipLabels. They are
     * rebuilt on every ensureScopeChips call so a change in the adapter block height moves the
     * chips too.
     */
    private final List<int[]> scopeChipRects = new ArrayList<>(); // [x, y, w, h]
    private final List<String> scopeChipIds = new ArrayList<>();
    private final List<String> scopeChipLabels = new ArrayList<>();
    /**
     * Number of wrapped chip rows. It is zero when no chips are shown, which makes chipBlockHeight
     * zero.
     */
    private int scopeChipRowCount = 0;
    /**
     * listGeneration value the chip set was last built for. The initial -1 never matches, so the
     * first scope selection always builds the set.
     */
    private int scopeChipsSlotGeneration = -1;

    /**
     * Vertical space taken by the chip rows, including a 3-unit margin. Two rows give 2 * 13 + 3 =
     * 29 units; no rows give 0, so the list sits directly below the adapters.
     */
    private int chipBlockHeight() {
        return scopeChipRowCount > 0 ? scopeChipRowCount * CHIP_ROW_H + 3 : 0;
    }

    // ===== 槽位适配器 =====
    private final List<SlotAdapterCompat.Adapter> adapters = new ArrayList<>();
    /**
     * Display labels parallel to adapters, fetched once per slot so that layout does not query the
     * adapter integration on every frame.
     */
    private final List<String> adapterNames = new ArrayList<>();
    /**
     * Slot that adapters was fetched for. selectSlot sets it to null, which forces a fresh fetch
     * even when the same slot is picked again.
     */
    private AttachmentType adaptersSlot;
    /**
     * Last stored adapter value seen for this slot. A difference from the current stored value
     * means the adapter choice changed.
     */
    private String adapterStoredPart;
    /**
     * Combines the stored adapter value and the equipped attachment id. When either changes, the
     * selection is read again and compatibility rechecked; null means nothing has been read yet
     * for this slot.
     */
    private String adapterSelectionKey;
    /**
     * Adapter currently selected on the gun for this slot; null means the "no adapter" button is
     * highlighted.
     */
    private ResourceLocation adapterSelected;
    private final List<int[]> adapterRects = new ArrayList<>(); // [x, y, w, h]
    private final List<Integer> adapterIndexes = new ArrayList<>(); // -1 = 无适配器
    private final List<String> adapterLabels = new ArrayList<>();
    private final List<Boolean> adapterEnabled = new ArrayList<>();
    /**
     * Number of wrapped adapter rows; it is zero whenever no adapter buttons exist, which
     * collapses adapterBlockHeight to zero.
     */
    private int adapterRowCount = 0;
    /**
     * Tooltip set by renderAdapters while a disabled button is hovered. renderPanel draws it last,
     * after popping the panel transform, so it uses screen coordinates and sits above the panel.
     */
    private Component adapterTooltip;

    /**
     * Same formula as chipBlockHeight: one adapter row takes 1 * 13 + 3 = 16 units.
     */
    private int adapterBlockHeight() {
        return adapterRowCount > 0 ? adapterRowCount * CHIP_ROW_H + 3 : 0;
    }

    /** 列表顶部（面板局部坐标）：在适配器行与瞄具标签行之下 */
    private int listTop() {
        // One adapter row and no chips give 54 + 16 + 0 = 70. The list, its scissor, the filter
        // popup and click handling all use this value, so drawing and hit testing agree.
        return LIST_TOP_BASE + adapterBlockHeight() + chipBlockHeight();
    }

    /**
     * Clears only button geometry and flags; the fetched adapters and their names stay, so later
     * layouts reuse them.
     */
    private void clearAdapterButtons() {
        adapterRects.clear();
        adapterIndexes.clear();
        adapterLabels.clear();
        adapterEnabled.clear();
        adapterRowCount = 0;
    }

    /** 当前槽位的适配器按钮：首个为「无适配器」，其余为可用适配器；与已装附具不兼容的选项禁用。 */
    private void ensureAdapters(ItemStack gunStack) {
        // The adapter list is fetched only on a slot change, but the buttons are laid out again on
        // every call because their enabled state depends on what is equipped. Without a selected
        // slot, a gun or the adapter integration, all adapter state is dropped and the adapter
        // block height becomes zero.
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (selectedSlot == null || gun == null || !SlotAdapterCompat.present()) {
            adaptersSlot = null;
            adapters.clear();
            clearAdapterButtons();
            return;
        }
        // A slot change resets the stored value and selection key, so the block below treats the
        // next read as the first one for this slot.
        if (adaptersSlot != selectedSlot) {
            adaptersSlot = selectedSlot;
            adapters.clear();
            adapterNames.clear();
            for (SlotAdapterCompat.Adapter adapter : SlotAdapterCompat.available(gunStack, selectedSlot)) {
                adapters.add(adapter);
                adapterNames.add(adapter.label());
            }
            adapterStoredPart = null;
            adapterSelectionKey = null;
        }
        if (adapters.isEmpty()) {
            clearAdapterButtons();
            return;
        }
        // The equipped attachment's id takes part in both the selection key and the enabled
        // checks; it stays null for an empty slot, and then every button is enabled.
        ItemStack equipped = gun.getAttachment(registries(), gunStack, selectedSlot);
        ResourceLocation equippedId = null;
        if (!equipped.isEmpty()) {
            IAttachment attachment = IAttachment.getIAttachmentOrNull(equipped);
            equippedId = attachment != null ? attachment.getAttachmentId(equipped) : null;
        }
        String stored = SlotAdapterCompat.stored(gunStack, selectedSlot);
        // Appending the equipped id means that installing or removing an attachment also re-reads
        // the selected adapter, not only a change of the stored adapter.
        String key = stored + "|" + equippedId;
        if (!key.equals(adapterSelectionKey)) {
            // On the first read after a slot change the stored value is only recorded. selectSlot
            // has just rebuilt the candidate lists, so nothing needs to be invalidated.
            boolean firstTime = adapterSelectionKey == null;
            adapterSelectionKey = key;
            adapterSelected = SlotAdapterCompat.selected(gunStack, selectedSlot);
            if (!stored.equals(adapterStoredPart)) {
                boolean choiceChanged = adapterStoredPart != null;
                adapterStoredPart = stored;
                // A real adapter switch can change which attachments fit, so a preview that no
                // longer fits is removed and both candidate lists are rebuilt from the top.
                if (choiceChanged && !firstTime) {
                    // 适配器换了：不再兼容的预览撤掉，候选列表重算
                    ResourceLocation previewed = previewOverrides.get(selectedSlot);
                    // The previewed attachment is checked against the gun with the new adapter; a
                    // preview that fails allowAttachment would otherwise keep showing an
                    // impossible setup.
                    if (previewed != null && !gun.allowAttachment(gunStack, previewStackFor(previewed))) {
                        previewOverrides.remove(selectedSlot);
                    }
                    rebuildCandidateSlots(gunStack, selectedSlot);
                    rebuildAllCompatibleCandidates(gunStack, selectedSlot);
                    scrollOffset = 0;
                }
            }
        }
        clearAdapterButtons();
        List<String> labels = new ArrayList<>();
        labels.add(Component.translatable("gui.tacz.refit.adapter_none").getString());
        labels.addAll(adapterNames);
        // Buttons are laid out left to right from x 8 and wrap when they would pass PANEL_WIDTH -
        // 8 = 172. A 60-unit button at x 120 would end at 180, so it moves to x 8 on the next row;
        // the x > 8 guard keeps an over-wide first button on its row instead of producing empty
        // rows.
        int x = 8;
        int row = 0;
        for (int i = 0; i < labels.size(); i++) {
            int w = this.font.width(labels.get(i)) + 8;
            if (x + w > PANEL_WIDTH - 8 && x > 8) {
                x = 8;
                row++;
            }
            // Button 0 is the "no adapter" choice, so adapterIndex is -1 for it and the adapters
            // index for every other button.
            int adapterIndex = i - 1;
            // With nothing equipped every choice is enabled. Otherwise "no adapter" is enabled
            // only if the equipped attachment fits without an adapter, and each adapter only if it
            // allows that attachment, so the user has to unload before switching to something
            // incompatible.
            boolean enabled = equippedId == null || (adapterIndex < 0
                    ? SlotAdapterCompat.allowsDirectAttachment(gunStack, equippedId)
                    : adapters.get(adapterIndex).allows(equippedId));
            // Rectangles are stored as x, y, width, height in panel units, 11 tall, with each row
            // 13 units below the previous one.
            adapterRects.add(new int[]{x, LIST_TOP_BASE + row * CHIP_ROW_H, w, 11});
            adapterIndexes.add(adapterIndex);
            adapterLabels.add(labels.get(i));
            adapterEnabled.add(enabled);
            x += w + 3;
        }
        // There is always at least the "no adapter" label here, so the row count is at least one
        // whenever adapters exist.
        adapterRowCount = row + 1;
    }

    /**
     * lx and ly are mouse coordinates already converted to panel units; the tooltip field is reset
     * first so it shows only while a disabled button is hovered during this call.
     */
    private void renderAdapters(GuiGraphics guiGraphics, double lx, double ly) {
        adapterTooltip = null;
        for (int i = 0; i < adapterRects.size(); i++) {
            int[] r = adapterRects.get(i);
            int index = adapterIndexes.get(i);
            boolean enabled = adapterEnabled.get(i);
            // The "no adapter" button is on when no adapter is selected; any other button is on
            // when its adapter id equals the selection.
            boolean on = index < 0 ? adapterSelected == null : adapters.get(index).id.equals(adapterSelected);
            boolean hovered = lx >= r[0] && lx <= r[0] + r[2] && ly >= r[1] && ly <= r[1] + r[3];
            // The selected button is green, a hovered enabled one lighter, and the rest dark. The
            // bottom stripe drawn next marks selected, enabled and disabled states in green, grey
            // and red.
            int fill = on ? 0xFF3A6A3A : (hovered && enabled ? 0xFF3A3A3A : 0xFF262626);
            guiGraphics.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], fill);
            guiGraphics.fill(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3],
                    on ? 0xFF55FF55 : (enabled ? 0xFF555555 : 0xFF884444));
            int textColor = !enabled ? 0xFF777777 : (!on && !hovered ? 0xFFBBBBBB : 0xFFFFFFFF);
            guiGraphics.drawString(this.font, adapterLabels.get(i), r[0] + 4, r[1] + 2, textColor, false);
            if (hovered && !enabled) {
                adapterTooltip = Component.translatable("gui.tacz.refit.adapter_requires_unload");
            }
        }
    }

    /**
     * Any hit returns true, even on a disabled button, so the click does not fall through to the
     * list underneath. The selection is sent with the screen's hotbar index; the highlight only
     * moves once ensureAdapters sees the new stored value.
     */
    private boolean clickAdapter(double lx, double ly) {
        for (int i = 0; i < adapterRects.size(); i++) {
            int[] r = adapterRects.get(i);
            if (lx >= r[0] && lx <= r[0] + r[2] && ly >= r[1] && ly <= r[1] + r[3]) {
                if (adapterEnabled.get(i)) {
                    int index = adapterIndexes.get(i);
                    SlotAdapterCompat.select(gunSlotIndex, selectedSlot, index < 0 ? null : adapters.get(index).id);
                }
                return true;
            }
        }
        return false;
    }

    /** 瞄具槽的筛选标签：只列出候选里实际出现的类别；倍率段不止一种时才显示倍率标签。 */
    private void ensureScopeChips() {
        // Chips apply only to the scope slot; every other slot clears them, which also sets the
        // chip block height to zero.
        if (selectedSlot != AttachmentType.SCOPE) {
            scopeChipIds.clear();
            scopeChipLabels.clear();
            scopeChipRects.clear();
            scopeChipRowCount = 0;
            return;
        }
        // The chip set is rebuilt only after the candidate lists change (listGeneration advanced)
        // or while it is empty, so a scope slot without any chips re-derives the set on each call.
        if (scopeChipsSlotGeneration != listGeneration || scopeChipIds.isEmpty()) {
            scopeChipsSlotGeneration = listGeneration;
            scopeChipIds.clear();
            scopeChipLabels.clear();
            boolean thermal = false;
            boolean night = false;
            boolean[] bucketPresent = new boolean[MAG_BUCKETS.length];
            LocalPlayer player = Minecraft.getInstance().player;
            // Chips are derived from every candidate the list can show: the compatible unowned ids
            // plus the ids of the owned inventory candidates.
            List<ResourceLocation> ids = new ArrayList<>(compatibleNotOwned);
            if (player != null) {
                for (int slot : candidateSlots) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    IAttachment attachment = IAttachment.getIAttachmentOrNull(stack);
                    if (attachment != null) ids.add(attachment.getAttachmentId(stack));
                }
            }
            for (ResourceLocation id : ids) {
                ScopePreview.Info info = ScopePreview.infoFor(id);
                // Attachments without scope-preview info add no chip categories; scopePassesChips
                // also rejects them as soon as any chip is on.
                if (info == null) continue;
                thermal |= info.thermal;
                night |= info.nightVision;
                for (int i = 0; i < MAG_BUCKETS.length; i++) {
                    // Each bucket's range is parsed from the table: for the "4-5x" bucket the
                    // range is 4 to 5, and for "10x+" it is 10 to 99.
                    bucketPresent[i] |= info.hasMagnificationIn(Integer.parseInt(MAG_BUCKETS[i][2]),
                            Integer.parseInt(MAG_BUCKETS[i][3]));
                }
            }
            if (thermal) {
                scopeChipIds.add("thermal");
                scopeChipLabels.add(Component.translatable("gui.melon_tacz_additions.refit.chip_thermal").getString());
            }
            if (night) {
                scopeChipIds.add("night");
                scopeChipLabels.add(Component.translatable("gui.melon_tacz_additions.refit.chip_night").getString());
            }
            int presentBuckets = 0;
            for (boolean present : bucketPresent) {
                if (present) presentBuckets++;
            }
            // A magnification chip is offered only when at least two buckets occur; with a single
            // bucket every candidate would pass it, so it could not narrow the list.
            if (presentBuckets > 1) {
                for (int i = 0; i < MAG_BUCKETS.length; i++) {
                    if (bucketPresent[i]) {
                        scopeChipIds.add(MAG_BUCKETS[i][0]);
                        scopeChipLabels.add(MAG_BUCKETS[i][1]);
                    }
                }
            }
            // A chip left on that these candidates do not show could not be turned off, so it is dropped.
            if (SCOPE_CHIPS_ON.retainAll(scopeChipIds)) filterVersion++;
        }
        // Positions are recomputed on every call, even when the chip set is unchanged, because the
        // adapter block above may have grown or shrunk.
        scopeChipRects.clear();
        int x = 8;
        int row = 0;
        for (int i = 0; i < scopeChipIds.size(); i++) {
            int w = this.font.width(scopeChipLabels.get(i)) + 8;
            if (x + w > PANEL_WIDTH - 8 && x > 8) {
                x = 8;
                row++;
            }
            // Chip rows start right below the adapter block: with one adapter row the first chip
            // row sits at 54 + 16 = 70.
            scopeChipRects.add(new int[]{x, LIST_TOP_BASE + adapterBlockHeight() + row * CHIP_ROW_H, w, 11});
            x += w + 3;
        }
        scopeChipRowCount = scopeChipIds.isEmpty() ? 0 : row + 1;
    }

    /** 瞄具是否通过已开启的标签：类型标签（热成像/夜视）之间取或，倍率标签之间取或，两组之间取与。 */
    private boolean scopePassesChips(ResourceLocation id) {
        // Outside the scope slot, or with no chip on, every id passes. Chips inside one group are
        // combined with OR and the two groups with AND.
        if (selectedSlot != AttachmentType.SCOPE || SCOPE_CHIPS_ON.isEmpty()) return true;
        ScopePreview.Info info = ScopePreview.infoFor(id);
        if (info == null) return false;
        boolean kindOn = SCOPE_CHIPS_ON.contains("thermal") || SCOPE_CHIPS_ON.contains("night");
        // With the thermal and night chips on, a scope passes this step if it is thermal or
        // night-vision. With only the thermal chip on, a night-vision scope without thermal fails
        // here.
        if (kindOn && !(SCOPE_CHIPS_ON.contains("thermal") && info.thermal)
                && !(SCOPE_CHIPS_ON.contains("night") && info.nightVision)) {
            return false;
        }
        boolean magOn = false;
        boolean magOk = false;
        // With the "2-3x" and "6-9x" chips on, a scope passes if it has any magnification in 2 to
        // 3 or in 6 to 9; a scope that only offers 4x fails.
        for (String[] bucket : MAG_BUCKETS) {
            if (SCOPE_CHIPS_ON.contains(bucket[0])) {
                magOn = true;
                magOk |= info.hasMagnificationIn(Integer.parseInt(bucket[2]), Integer.parseInt(bucket[3]));
            }
        }
        // If no magnification chip is on, the magnification group does not restrict anything.
        return !magOn || magOk;
    }

    /**
     * Clicking a chip toggles it in the shared static set, so the choice also applies to the next
     * scope slot opened during this session.
     */
    private boolean clickScopeChip(double lx, double ly) {
        for (int i = 0; i < scopeChipRects.size(); i++) {
            int[] r = scopeChipRects.get(i);
            if (lx >= r[0] && lx <= r[0] + r[2] && ly >= r[1] && ly <= r[1] + r[3]) {
                String id = scopeChipIds.get(i);
                // remove returns false when the chip was off, and the chip is then added, so one
                // call toggles either way.
                if (!SCOPE_CHIPS_ON.remove(id)) SCOPE_CHIPS_ON.add(id);
                // Bumping filterVersion invalidates ensureListCache; the scroll goes back to the
                // top because the list length may shrink.
                filterVersion++;
                scrollOffset = 0;
                return true;
            }
        }
        return false;
    }

    private void renderScopeChips(GuiGraphics guiGraphics, double lx, double ly) {
        for (int i = 0; i < scopeChipRects.size(); i++) {
            int[] r = scopeChipRects.get(i);
            boolean on = SCOPE_CHIPS_ON.contains(scopeChipIds.get(i));
            boolean hovered = lx >= r[0] && lx <= r[0] + r[2] && ly >= r[1] && ly <= r[1] + r[3];
            // Chip colours follow the adapter buttons: green when on, lighter when hovered,
            // otherwise dark, with a green or grey bottom stripe.
            int fill = on ? 0xFF3A6A3A : (hovered ? 0xFF3A3A3A : 0xFF262626);
            guiGraphics.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], fill);
            guiGraphics.fill(r[0], r[1] + r[3] - 1, r[0] + r[2], r[1] + r[3], on ? 0xFF55FF55 : 0xFF555555);
            guiGraphics.drawString(this.font, scopeChipLabels.get(i), r[0] + 4, r[1] + 2,
                    !on && !hovered ? 0xFFBBBBBB : 0xFFFFFFFF, false);
        }
    }

    // ===== 面板其余状态 =====
    private final List<String> availablePacks = new ArrayList<>();
    /**
     * Number of candidates per namespace, filled by rebuildAllCompatibleCandidates and shown
     * beside each entry in the filter popup.
     */
    private final Map<String, Integer> packCounts = new TreeMap<>();
    /**
     * While open, the popup replaces the candidate list: renderPanel draws empty lists and
     * mouseClicked routes panel clicks to clickFilterPopup.
     */
    private boolean filterPopupOpen = false;
    private int filterPopupScroll = 0;
    /**
     * Maximum list scroll measured by the last renderPanel call; keyPressed uses it to clamp
     * keyboard scrolling between draws.
     */
    private int lastMaxScroll = 0;
    /**
     * Toggled by the text link at the bottom left; when false the property diagrams are not drawn,
     * but the link stays visible.
     */
    private boolean showDiagrams = true;
    /** 未拥有附具的预览覆盖：槽位 → 预览中的附具 id */
    private final Map<AttachmentType, ResourceLocation> previewOverrides = new EnumMap<>(AttachmentType.class);
    /**
     * Id of the candidate row under the mouse, reset on every panel draw. scopeSubject prefers it,
     * so hovering a scope row previews that scope.
     */
    private ResourceLocation hoveredRowAttachmentId = null;
    private ResourceLocation scopePreviewShown = null;
    /**
     * Index of the magnification step shown in the scope preview. A click without dragging
     * increments it, and it goes back to zero whenever the preview subject changes.
     */
    private int scopePreviewStep = 0;
    private float scopePreviewZoom = 0f;
    /**
     * Screen rectangle of the scope preview from the last draw; mouseClicked tests presses against
     * it only when scopePreviewVisible is true.
     */
    private final int[] scopePreviewRect = new int[4]; // [x0, y0, x1, y1]
    /**
     * Cleared at the start of every renderScopePreview call, so a stale rectangle from an earlier
     * frame cannot catch clicks after the preview is hidden.
     */
    private boolean scopePreviewVisible = false;

    // 打开动画：整体下滑 + 渐变显示
    private final long openedAtMillis = System.currentTimeMillis();
    // 整界面分段动画时间线（从 openedAtMillis 起算的偏移）
    private static final long BG_FADE_START_MS = 0;
    /**
     * The opening timeline overlaps: the background darkens from 0 to 250 ms, the gun slides in
     * from 150 to 600 ms, the diagrams from 400 to 750 ms and the hints from 600 to 900 ms.
     */
    private static final long BG_FADE_DURATION_MS = 250;   // 背景先渐变变暗
    private static final long GUN_SLIDE_START_MS = 150;
    private static final long GUN_SLIDE_DURATION_MS = 450; // 枪模下滑稍慢
    private static final long DIAGRAMS_SLIDE_START_MS = 400;
    private static final long DIAGRAMS_SLIDE_DURATION_MS = 350;
    private static final long HINT_SLIDE_START_MS = 600;
    private static final long HINT_SLIDE_DURATION_MS = 300;
    // 关闭动画：各段动画反向播放
    private static final long CLOSING_DURATION_MS = 250;
    /**
     * Set by the first onClose call. From then on every reveal progress runs in reverse and render
     * performs the real close after CLOSING_DURATION_MS.
     */
    private boolean closing = false;
    /**
     * Start of the closing clock; revealProgress and render both measure from it.
     */
    private long closingStartMillis = 0L;

    /**
     * Cubic ease-out: t 0.5 gives 1 - 0.125 = 0.875, so motion is fast at first and slows at the
     * end.
     */
    private static float easeOutCubic(float t) {
        float inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /** 计算某段打开动画的当前进度（0~1，ease-out）。 */
    private float openAnimProgress(long openStartOffsetMs, long openDurationMs) {
        // Progress of one opening segment. For the gun slide (start 150, duration 450) at 375 ms
        // after opening, t = (375 - 150) / 450 = 0.5 and the eased value is 0.875; before 150 ms
        // it is 0.
        long openElapsed = System.currentTimeMillis() - openedAtMillis;
        float t = Mth.clamp((openElapsed - openStartOffsetMs) / (float) openDurationMs, 0f, 1f);
        return easeOutCubic(t);
    }

    /**
     * closing 期间用独立时钟保证关闭总时长恒为 CLOSING_DURATION_MS，且每段动画反向。
     */
    private float revealProgress(long openStartOffsetMs, long openDurationMs) {
        if (closing) {
            // While closing, the segment offsets are ignored: every element fades or slides out on
            // the same 250 ms curve, so the whole screen is gone when render performs the real
            // close.
            long closeElapsed = System.currentTimeMillis() - closingStartMillis;
            // 关闭总时长独立恒 CLOSING_DURATION_MS，每段动画反向播放
            float globalCloseProgress = Mth.clamp(closeElapsed / (float) CLOSING_DURATION_MS, 0f, 1f);
            // At 125 ms into closing the eased progress is 0.875, so every element is left at
            // 0.125 of its opened state.
            return 1f - easeOutCubic(globalCloseProgress);
        }
        return openAnimProgress(openStartOffsetMs, openDurationMs);
    }

    public GunRefitPreviewScreen() {
        // Literal title; this screen draws no title of its own, so the text is not shown by this
        // code.
        super(Component.literal("melon_tacz refit preview"));
        // 每次打开重新构建新的预览栈，避免上次会话的附具实例残留。
        PREVIEW_STACKS.clear();
        // PREVIEW_STACKS and the part cache are static, so each opening starts from a clean state
        // instead of reusing preview stacks or bone lookups from the previous visit.
        PART_CACHE.clear();
        partCacheOwner = null;
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player the slot defaults to 0; every lookup then reads slot 0 of an inventory
        // that does not exist, and getCurrentGunStack returns EMPTY.
        this.gunSlotIndex = player != null ? player.getInventory().selected : 0;
    }

    /**
     * Reads the inventory on every call, so an attachment change applied to the stack by the
     * server shows up on the next frame.
     */
    private ItemStack getCurrentGunStack() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return ItemStack.EMPTY;
        }
        return player.getInventory().getItem(gunSlotIndex);
    }

    /**
     * Left empty on purpose: render draws its own dark fill, and the default background would
     * otherwise be drawn underneath it.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 关闭原版背景——由 render() 自绘半透明暗色背景。
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 关闭动画播完 → 真正关闭。
        if (closing && System.currentTimeMillis() - closingStartMillis >= CLOSING_DURATION_MS) {
            // The reverse animation has finished, so the parent close removes the screen now and
            // nothing else is drawn this frame.
            super.onClose();
            return;
        }
        // The viewport is refitted on every frame, so window resizes take effect immediately. The
        // scope preferences load only once per game session because of their static flag.
        updateViewport();
        loadScopePrefs();
        // 背景暗化：closing 时反向渐退，否则打开时正向渐显
        float bgFadeP = revealProgress(BG_FADE_START_MS, BG_FADE_DURATION_MS);
        // Background alpha rises to 0xC0 (192 of 255); halfway through the eased fade it is 96.
        int bgAlpha = (int) (bgFadeP * 0xC0);
        guiGraphics.fill(0, 0, width, height, (bgAlpha << 24) | 0x101010);
        // 锁定 16:9 视口 —— 视口外的区域再补一层纯黑不透明。
        if (viewportX > 0) {
            // The areas outside the 16:9 viewport are covered by opaque black bars left and right,
            // or top and bottom, depending on which side has spare space.
            guiGraphics.fill(0, 0, viewportX, height, 0xFF000000);
            guiGraphics.fill(viewportRight(), 0, width, height, 0xFF000000);
        }
        if (viewportY > 0) {
            guiGraphics.fill(0, 0, width, viewportY, 0xFF000000);
            guiGraphics.fill(0, viewportBottom(), width, height, 0xFF000000);
        }

        // 延迟刷新：到期一次性刷新客户端附具缓存。
        if (pendingCacheRefreshAtMillis != 0L && System.currentTimeMillis() >= pendingCacheRefreshAtMillis) {
            // The second, delayed attachment-cache refresh scheduled 300 ms after an equip or
            // unequip runs here, at most once.
            doRefreshClientAttachmentCache();
            pendingCacheRefreshAtMillis = 0L;
        }

        ItemStack gunStack = getCurrentGunStack();
        // If the remembered slot no longer holds a gun, only a message and the widgets are drawn;
        // none of the model, hotspot or panel code runs.
        if (gunStack.isEmpty() || IGun.getIGunOrNull(gunStack) == null) {
            // 该格子里已经不是枪：中间提示。
            guiGraphics.drawCenteredString(this.font,
                    Component.translatable("gui.melon_tacz_additions.refit.gun_gone").getString(),
                    this.width / 2, this.height / 2, 0xFFFF5555);
            super.render(guiGraphics, mouseX, mouseY, partialTick);
            return;
        }
        // Runs before the model is drawn so the slider widgets exist when super.render draws all
        // widgets at the end.
        updateLaserSliders(gunStack);
        // 图纸/枪模用的预览栈：预览附具装到枪的副本上；hover/选槽仍用真实的 gunStack。
        ItemStack effectiveGunStack = buildEffectiveGunStack(gunStack);

        // 枪模居中偏移：选了槽位时向左让出半个面板宽。
        int renderOffset = selectedSlot != null ? 90 : 0;
        // With a panel open, the model centre moves left by 90, half of PANEL_WIDTH in unscaled
        // units, so the gun stays visible beside the panel.
        int centerX = width / 2 - renderOffset;
        int centerY = height / 2;
        // 推进视角过渡动画
        updateCloseupAnimation();
        // 整体画面下滑：枪模从上方滑入（closing 时 reveal 反向播放→反滑出）
        float gunSlideP = revealProgress(GUN_SLIDE_START_MS, GUN_SLIDE_DURATION_MS);
        // At progress 0 the gun sits height + 200 pixels above its place (470 pixels on a 270-tall
        // screen); at progress 1 the offset is 0.
        double gunSlideY = (1f - gunSlideP) * -(height + 200);
        // 平移 = 用户右键拖拽 (panX/Y) + 槽位焦点 (focusX/Y) + 按视口尺寸缩放的静止偏移。
        double appliedTranslateX = centerX + panX + focusX + viewportWidth * RESTING_OFFSET_X_FRACTION;
        // The vertical translation adds the user's pan, the slot focus, the slide-in offset and
        // the resting offset, in that order.
        double appliedTranslateY = centerY + panY + focusY + gunSlideY + viewportHeight * RESTING_OFFSET_Y_FRACTION;
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        // The model is pushed to z 150 so it lies in front of the 2D fills drawn at z 0 when the
        // depth test is on.
        poseStack.translate(appliedTranslateX, appliedTranslateY, 150.0);
        // 选中槽位时叠加额外放大倍数
        float baseScale = zoom * viewZoomBoost();
        // The Y scale is negated because GUI Y grows downward. The scale is zoom times the slot
        // boost; zoom 130 with a full boost of 1.7 gives 221.
        poseStack.scale(baseScale, -baseScale, baseScale);
        // Pitch rotates about X and yaw about Y, both converted from degrees; no roll is applied.
        poseStack.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(pitch), (float) Math.toRadians(yaw), 0));

        // 清深度缓冲
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // Depth is cleared and enabled only around the 3D model, so the model's own parts hide
        // each other correctly.
        RenderSystem.enableDepthTest();

        // The display is looked up from the preview stack, so previewed attachments change the
        // rendered model as well.
        Optional<GunDisplayInstance> displayOpt = TimelessAPI.getGunDisplay(effectiveGunStack);
        BedrockGunModel gunModel = displayOpt.map(GunDisplayInstance::getGunModel).orElse(null);
        if (displayOpt.isPresent() && gunModel != null) {
            GunDisplayInstance display = displayOpt.get();

            // 渲染期间关闭 AR 加速，渲染后恢复
            ARCompat.disableAcceleration();
            // The model's hand flag is saved and turned off so no arms are drawn in the preview,
            // then restored afterwards because the model object is shared with normal rendering.
            boolean renderHandBefore = gunModel.getRenderHand();
            gunModel.setRenderHand(false);
            poseStack.pushPose();
            // 与 computeHotspots 使用同一套模型变换
            poseStack.translate(0f, 1.5f, 0f);
            // The 1.5 lift and the 180-degree Z turn must match the ones in computeHotspots;
            // otherwise the hotspots would be projected from a different pose than the drawn gun.
            poseStack.mulPose(Axis.ZP.rotationDegrees(180));
            // 选中槽位时把枪身朝向切到该槽位的改装视角，其它状态为恒等。
            applyRefitViewTransform(poseStack, gunModel);

            // Translucent rendering is used when the gun display enables transparency, cutout
            // otherwise; a skin texture found below replaces either choice.
            RenderType renderType = TaczCompat.enablesTransparency(display)
                    ? RenderType.entityTranslucent(display.getModelTexture())
                    : RenderType.entityCutout(display.getModelTexture());
            // 有皮肤贴图时改用皮肤贴图渲染
            ResourceLocation skinTex = ArcanaSkinCompat.resolveSkinTexture(effectiveGunStack);
            if (skinTex != null) {
                renderType = RenderType.entityCutoutNoCull(skinTex);
            }
            // The first-person right-hand context is used for rendering; the pose stack supplies
            // all placement.
            gunModel.render(poseStack, effectiveGunStack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    renderType, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();

            gunModel.setRenderHand(renderHandBefore);
            // Clears animation transforms left on the shared model by this render call, so other
            // rendering of the same model is not affected.
            gunModel.cleanAnimationTransform();

            ARCompat.resetAcceleration();
            // 立即提交枪模批次
            guiGraphics.flush();
            // Ending the batch draws the gun now, while depth testing is still on and before the
            // 2D markers are drawn.
            guiGraphics.bufferSource().endBatch();
        }

        // 用上一帧的热点位置判定当前 hover 的槽位，再按本帧枪姿重算热点。
        AttachmentType hoveredType = null;
        // Hover is detected against the positions from the previous frame, because computeHotspots
        // clears and recomputes the map below; the hovered slot is passed in so its attachment is
        // drawn brightened this frame.
        for (Map.Entry<AttachmentType, float[]> e : hotspotScreenPos.entrySet()) {
            float[] p = e.getValue();
            if (isHovering(Math.round(p[0]), Math.round(p[1]), mouseX, mouseY)) {
                hoveredType = e.getKey();
                break;
            }
        }
        // computeHotspots has to run while the gun's base transform is still pushed, because it
        // projects bone origins through basePose.last().pose() into screen space.
        computeHotspots(guiGraphics, effectiveGunStack, poseStack, hoveredType);
        // 焦点：选中槽位时把热点拉向中心；未选中时焦点衰减。
        updateSlotFocus(centerX, centerY);
        // Pops the camera transform pushed before rendering, so the following 2D drawing uses the
        // plain screen pose.
        poseStack.popPose();
        // A missing model still leaves the slot bar, diagrams and panel usable; only this notice
        // is added.
        if (gunModel == null) {
            guiGraphics.drawCenteredString(this.font,
                    Component.translatable("gui.melon_tacz_additions.refit.no_model").getString(),
                    this.width / 2, this.height / 2 - 20, 0xFFFFAA55);
        }

        RenderSystem.disableDepthTest();
        // 再清一次深度缓冲，后续 2D 界面不受枪模深度影响。
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // 热点标记
        IGun gun = IGun.getIGunOrNull(gunStack);
        // Marker rules: a hovered slot gets an 18-pixel ring, arrows and a name label; a mounted
        // slot a 6-pixel dot; an empty slot a 12-pixel ring with a plus.
        for (Map.Entry<AttachmentType, float[]> entry : hotspotScreenPos.entrySet()) {
            AttachmentType type = entry.getKey();
            float[] pos = entry.getValue();
            int hx = Math.round(pos[0]);
            int hy = Math.round(pos[1]);
            boolean hovered = isHovering(hx, hy, mouseX, mouseY);
            // Uses the preview stack and includes built-in attachments, so previewed and built-in
            // parts both show as mounted.
            boolean mounted = gun != null && !resolveEquippedAttachment(gun, effectiveGunStack, type).isEmpty();
            if (hovered) {
                int ringRadius = 9;
                blitCentered(guiGraphics, HOTSPOT_RING_HOVER_TEXTURE, hx, hy, ringRadius * 2);
                // 悬停：两侧箭头 + 槽位名
                guiGraphics.drawString(this.font, "<", hx - ringRadius - 9, hy - 4, 0xFFFFFFFF, false);
                guiGraphics.drawString(this.font, ">", hx + ringRadius + 3, hy - 4, 0xFFFFFFFF, false);
                String label = attachmentLabel(type);
                int labelW = this.font.width(label);
                int labelY = hy + ringRadius + 5;
                // Label background padded by 4 pixels on each side and 12 pixels tall, placed
                // below the hover ring.
                guiGraphics.fill(hx - labelW / 2 - 4, labelY - 2, hx + labelW / 2 + 4, labelY + 10, 0xE0000000);
                guiGraphics.drawCenteredString(this.font, label, hx, labelY, 0xFFFFFFFF);
            } else if (mounted) {
                blitCentered(guiGraphics, HOTSPOT_DOT_TEXTURE, hx, hy, HOTSPOT_RADIUS);
            } else {
                // 空槽：圆环 + 加号
                blitCentered(guiGraphics, HOTSPOT_RING_TEXTURE, hx, hy, HOTSPOT_RADIUS * 2);
                drawPlusSign(guiGraphics, hx, hy, 6, 2, 0xFFFFFFFF);
            }
        }
        // 提交热点贴图批次
        guiGraphics.flush();
        // The panel is drawn only while a slot is selected; its hit areas in mouseClicked use the
        // fully slid-in position.
        if (selectedSlot != null) {
            renderPanel(guiGraphics, gunStack, mouseX, mouseY);
        }

        float diagP = revealProgress(DIAGRAMS_SLIDE_START_MS, DIAGRAMS_SLIDE_DURATION_MS);
        // The diagrams slide in from 320 pixels left of the viewport to 11 pixels inside it.
        int propertyX = (int) Mth.lerp(diagP, viewportX - 320f, viewportX + 11f);
        int diagYBase = diagramHeightForLayout();
        int diagScaledHeight = Math.round(diagYBase * uiScale);
        // 给底部提示可能占用的多行（最多 3 行）留位：第一行 bottom-30，后续行向上叠
        int hintLineCount = hintLines().size();
        // With a 540-pixel viewport bottom, a 120-pixel scaled diagram and two hint lines,
        // propertyY = 540 - 120 - 30 - 10 = 380, which keeps the diagram above the stacked hint
        // lines.
        int propertyY = viewportBottom() - diagScaledHeight - 30 - (hintLineCount - 1) * 10;
        if (showDiagrams) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(propertyX, propertyY, 0);
            // Diagram drawing uses unscaled coordinates from (0, 0); the translate and the uiScale
            // scale place and size it.
            guiGraphics.pose().scale(uiScale, uiScale, 1);
            drawPropertyDiagrams(guiGraphics, effectiveGunStack, 0, 0);
            guiGraphics.pose().popPose();
        }
        // The toggle label stays at a fixed spot near the bottom, but slides horizontally with the
        // diagrams; isHoveringDiagramsToggle tests against the resting position.
        guiGraphics.drawString(this.font, diagramsToggleLabel(), propertyX, viewportBottom() - 12, 0xFFAAAAAA, false);
        // 光学开关（紧跟图纸开关右侧）：开启后可预览当前瞄具的倍率/夜视显示效果
        if (gunHasScopeSlot(effectiveGunStack)) {
            boolean scopeHover = isHoveringScopeToggle(mouseX, mouseY);
            // The scope toggle is green while on, white when hovered and grey otherwise; it
            // appears only for guns that accept scopes.
            guiGraphics.drawString(this.font, scopeToggleLabel(), scopeToggleX(), viewportBottom() - 12,
                    SCOPE_VIEW_ON ? 0xFF88DD88 : scopeHover ? 0xFFFFFFFF : 0xFFAAAAAA, false);
        }
        // The slot bar is drawn from the preview stack, so underlines reflect previews; it also
        // rebuilds the slot and tracer hit rectangles used by the next click.
        renderSlotBar(guiGraphics, mouseX, mouseY, effectiveGunStack);
        // Any active preview is named in red at the top, so the user can tell the model shows
        // attachments they do not own.
        if (!previewOverrides.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (ResourceLocation id : previewOverrides.values()) {
                names.add(previewStackFor(id).getHoverName().getString());
            }
            guiGraphics.drawCenteredString(this.font,
                    Component.translatable("gui.melon_tacz_additions.refit.previewing_not_owned",
                            String.join(", ", names)).getString(),
                    this.width / 2, viewportY + 6, 0xFFFF5555);
        }
        float hintP = revealProgress(HINT_SLIDE_START_MS, HINT_SLIDE_DURATION_MS);
        // 多行底部提示：hintBaseY 是最底行的 Y，其余行往上排。
        int hintBaseY = (int) Mth.lerp(hintP, viewportBottom() + 20f, viewportBottom() - 24f);
        // Hint lines are laid out bottom-up: with three lines and a base Y of 516 they sit at 496,
        // 506 and 516.
        List<FormattedCharSequence> hintLines = hintLines();
        for (int i = 0; i < hintLines.size(); i++) {
            FormattedCharSequence line = hintLines.get(i);
            int lineY = hintBaseY - (hintLines.size() - 1 - i) * 10;
            guiGraphics.drawString(this.font, line,
                    viewportX + (viewportWidth - hintPanelReserve()) / 2 - this.font.width(line) / 2, lineY, 0xFFAAAAAA, false);
        }

        // Drawn after the slot bar because it needs the tracer button rectangle that renderSlotBar
        // has just computed.
        renderTracerPopup(guiGraphics, mouseX, mouseY, effectiveGunStack);

        // The scope preview uses the real gun stack, but scopeSubject still checks the slot's
        // preview entry first, so a previewed scope is shown too.
        renderScopePreview(guiGraphics, gunStack);

        // The parent render draws the registered widgets, here the laser colour sliders, on top of
        // everything else.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * The preview box side scales with the UI: 100 pixels at uiScale 1.0, 60 at 0.6.
     */
    private int scopePreviewSize() {
        return Math.round(100f * uiScale);
    }

    // ===== 光学预览开关（开启后浮出当前瞄具的倍率/夜视显示效果）=====
    private static boolean SCOPE_VIEW_ON = false;
    // 预览浮窗位置：占视口的比例坐标（负数 = 未自定义，走默认位置）；持久保存
    private static float SCOPE_FX = -1f;
    /**
     * Stored as fractions of the viewport so the box keeps its relative place when the window size
     * changes.
     */
    private static float SCOPE_FY = -1f;
    /**
     * Static so the file is read at most once per game session, no matter how often the screen
     * opens.
     */
    private static boolean scopePrefsLoaded = false;

    /**
     * The scope preference file lives next to the pack-filter file in the config directory.
     */
    private static Path scopePrefsFile() {
        return filterFile().resolveSibling("melon_tacz_additions-scope-view.json");
    }

    /**
     * Any read or parse error leaves the defaults: the preview off and the box at its default
     * position.
     */
    private static void loadScopePrefs() {
        if (scopePrefsLoaded) return;
        scopePrefsLoaded = true;
        try {
            Path file = scopePrefsFile();
            if (Files.exists(file)) {
                JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // Missing keys fall back individually: no "enabled" means off, and no "x" or "y"
                // means the default position.
                SCOPE_VIEW_ON = o.has("enabled") && o.get("enabled").getAsBoolean();
                SCOPE_FX = o.has("x") ? o.get("x").getAsFloat() : -1f;
                SCOPE_FY = o.has("y") ? o.get("y").getAsFloat() : -1f;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes the whole state every time; write errors are ignored, so the preference then lasts
     * only for this session.
     */
    private static void saveScopePrefs() {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("enabled", SCOPE_VIEW_ON);
            o.addProperty("x", SCOPE_FX);
            o.addProperty("y", SCOPE_FY);
            Files.writeString(scopePrefsFile(), o.toString());
        } catch (Exception ignored) {}
    }

    // ===== 预览浮窗拖动（按下框内拖到别处，松手无位移=点击，切到下一个倍率）=====
    private boolean scopePreviewDragging = false;
    /**
     * Set by any nonzero movement during a preview drag; on release it decides between saving the
     * position and advancing the magnification step.
     */
    private boolean scopePreviewDragMoved = false;
    /**
     * Offset of the grab point inside the box, so the box moves with the mouse without jumping its
     * corner to the cursor.
     */
    private double scopePreviewGrabX, scopePreviewGrabY;

    private String scopeToggleLabel() {
        return Component.translatable(SCOPE_VIEW_ON
                ? "gui.melon_tacz_additions.refit.scope_view_on"
                : "gui.melon_tacz_additions.refit.scope_view_off").getString();
    }

    /**
     * Placed 16 pixels right of the diagrams toggle, which starts at viewportX + 11, so the two
     * labels never overlap whatever their translated widths.
     */
    private int scopeToggleX() {
        return viewportX + 11 + this.font.width(diagramsToggleLabel()) + 16;
    }

    /**
     * Guns that cannot take a scope get neither the toggle nor the preview box.
     */
    private boolean gunHasScopeSlot(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        return gun != null && gun.allowAttachmentType(gunStack, AttachmentType.SCOPE);
    }

    private boolean isHoveringScopeToggle(double mouseX, double mouseY) {
        // Hit box matches the drawn text: from the label's left edge to its width, and from one
        // pixel above the text baseline row to nine below it.
        int tx = scopeToggleX();
        int ty = viewportBottom() - 12;
        return mouseX >= tx && mouseX <= tx + this.font.width(scopeToggleLabel())
                && mouseY >= ty - 1 && mouseY <= ty + 9;
    }

    /** 当前瞄具的显示主体：列表悬停 > 预览覆盖 > 已挂瞄具；必须是可预览瞄具 */
    private ResourceLocation scopeSubject(ItemStack gunStack) {
        // Priority: a hovered list row, then the slot's preview, then the equipped or built-in
        // scope; each must have preview info, otherwise the next source is tried.
        if (hoveredRowAttachmentId != null && ScopePreview.infoFor(hoveredRowAttachmentId) != null) {
            return hoveredRowAttachmentId;
        }
        ResourceLocation preview = previewOverrides.get(AttachmentType.SCOPE);
        if (preview != null && ScopePreview.infoFor(preview) != null) return preview;
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun != null) {
            ItemStack equipped = resolveEquippedAttachment(gun, gunStack, AttachmentType.SCOPE);
            IAttachment attachment = IAttachment.getIAttachmentOrNull(equipped);
            if (attachment != null) {
                ResourceLocation id = attachment.getAttachmentId(equipped);
                if (ScopePreview.infoFor(id) != null) return id;
            }
        }
        return null;
    }

    /** 光学视野预览浮窗：切换瞄具时倍率档位归零，点一下切下一个倍率 */
    private void renderScopePreview(GuiGraphics graphics, ItemStack gunStack) {
        scopePreviewVisible = false;
        // With the toggle off, or for a gun without a scope slot, nothing is drawn and the box
        // cannot be clicked this frame.
        if (!SCOPE_VIEW_ON || !gunHasScopeSlot(gunStack)) {
            scopePreviewZoom = 0f;
            return;
        }
        ResourceLocation subject = scopeSubject(gunStack);
        ScopePreview.Info info = ScopePreview.infoFor(subject);
        if (info == null) {
            scopePreviewZoom = 0f;
            return;
        }
        // A new subject starts at its first magnification step, so a step chosen for one scope
        // does not carry over to another.
        if (!subject.equals(scopePreviewShown)) {
            scopePreviewShown = subject;
            scopePreviewStep = 0;
        }
        scopePreviewZoom = info.zoomAt(scopePreviewStep);
        int box = scopePreviewSize();
        // 位置：自定义过则走自定义（占视口比例），否则默认位置
        float fx = SCOPE_FX >= 0f ? SCOPE_FX : 0.60f;
        float fy = SCOPE_FY >= 0f ? SCOPE_FY : 0.27f;
        // Default position is 60% across and 27% down: in a 960 by 540 viewport at the origin that
        // is (576, 146). The clamps keep the whole box inside the viewport with a 2-pixel margin.
        int bx = Mth.clamp(viewportX + Math.round(fx * viewportWidth), viewportX + 2, viewportRight() - box - 2);
        int by = Mth.clamp(viewportY + Math.round(fy * viewportHeight), viewportY + 2, viewportBottom() - box - 2);
        scopePreviewRect[0] = bx;
        scopePreviewRect[1] = by;
        scopePreviewRect[2] = bx + box;
        scopePreviewRect[3] = by + box;
        scopePreviewVisible = true;
        // The caption tells the user to click when the scope has more than one magnification step,
        // and only to drag otherwise.
        String step = info.stepCount() > 1
                ? Component.translatable("gui.melon_tacz_additions.refit.scope_click").getString()
                : Component.translatable("gui.melon_tacz_additions.refit.scope_drag").getString();
        ScopePreview.draw(graphics, this.font, bx, by, box, info, scopePreviewStep, step);
    }

    /** 底部提示可用宽度：全宽减去右侧改装面板区 */
    private int hintPanelReserve() {
        // Space reserved for the panel, in screen pixels, when one is open; hint text is centred
        // in the rest.
        return selectedSlot != null ? Math.round(PANEL_WIDTH * uiScale) : 0;
    }

    /** 底部控制提示按宽度自动换行，最多 3 行 */
    private List<FormattedCharSequence> hintLines() {
        // With a 960-pixel viewport and a 180-pixel panel, lines wrap at 756 pixels; the width
        // never drops below 80.
        int maxWidth = Math.max(80, viewportWidth - hintPanelReserve() - 24);
        List<FormattedCharSequence> lines = this.font.split(
                Component.translatable("gui.melon_tacz_additions.refit.controls_hint"), maxWidth);
        // At most three lines are shown; propertyY above reserves room for exactly that count.
        return lines.size() > 3 ? lines.subList(0, 3) : lines;
    }

    /** 底部按钮文案：切换当前显示状态 */
    private String diagramsToggleLabel() {
        return Component.translatable(showDiagrams
                ? "gui.melon_tacz_additions.refit.hide_diagrams"
                : "gui.melon_tacz_additions.refit.show_diagrams").getString();
    }

    /**
     * Hit box matches the label's resting position, from viewportX + 11 across the current label
     * width.
     */
    private boolean isHoveringDiagramsToggle(double mouseX, double mouseY) {
        String label = diagramsToggleLabel();
        int textW = this.font.width(label);
        int boxX = viewportX + 11;
        int boxY = viewportBottom() - 12;
        return mouseX >= boxX && mouseX <= boxX + textW && mouseY >= boxY - 1 && mouseY <= boxY + 9;
    }

    /**
     * 构建用于图纸/枪模渲染的"预览枪栈"：把预览附具装到枪的副本上，
     * 图纸和枪模就会体现预览附具的效果。不改动背包里的真枪。
     */
    private ItemStack buildEffectiveGunStack(ItemStack realGunStack) {
        // Without previews the real stack itself is returned, so callers must not modify the
        // result.
        if (previewOverrides.isEmpty()) {
            return realGunStack;
        }
        // Previews go onto a copy, so the gun in the inventory is never changed by previewing.
        ItemStack preview = realGunStack.copy();
        IGun gun = IGun.getIGunOrNull(preview);
        if (gun == null) {
            return realGunStack;
        }
        for (Map.Entry<AttachmentType, ResourceLocation> e : previewOverrides.entrySet()) {
            // The cached preview stack is copied before installing, so the shared instance in
            // PREVIEW_STACKS is not handed to the gun.
            ItemStack attStack = previewStackFor(e.getValue()).copy();
            gun.installAttachment(registries(), preview, attStack);
        }
        return preview;
    }


    /** 上一帧算出的属性标签列宽/面板右边界，用于面板随内容变宽；0 表示尚未测量 */
    private int diagramLabelMax = 0;
    /**
     * The "Now" fields collect measurements while one frame draws; drawPropertyDiagrams copies
     * them into the layout fields at the start of the next frame, so size changes settle one frame
     * later.
     */
    private int diagramLabelMaxNow = 0;
    private int diagramExtra = 0;
    private int diagramContentRightNow = 0;
    private int diagramOriginX = 0;
    /** 本帧属性区纵向占用的末端 */
    private int diagramContentBottomNow = 0;
    /**
     * Starting panel width before anything has been measured.
     */
    private int diagramPanelWidth = 288;
    /**
     * Zero means not yet measured; diagramHeightForLayout then falls back to a height derived from
     * the library's hide-button offset.
     */
    private int diagramPanelHeight = 0;

    /** 画属性数值并统计右边界（自动宽度用） */
    private void drawValue(GuiGraphics guiGraphics, String text, int x, int y, int color, boolean shadow, int originX) {
        // The right edge is measured relative to the diagram's origin, so the panel width is
        // independent of where the diagram sits on screen.
        diagramContentRightNow = Math.max(diagramContentRightNow, (x - originX) + this.font.width(text));
        guiGraphics.drawString(this.font, text, x, y, color, shadow);
    }

    /**
     * The layout height is also used by render to place the diagram above the hints, so the
     * diagram position moves once measurements exist.
     */
    private int diagramHeightForLayout() {
        // 首帧（未测量前）按默认布局预留空间
        return diagramPanelHeight > 0 ? diagramPanelHeight : GunPropertyDiagrams.getHidePropertyButtonYOffset() - 11;
    }

    /** 画属性行名称，并统计最大标签宽度供面板自适应 */
    private void drawName(GuiGraphics guiGraphics, Component text, int x, int y, int color, int indent) {
        // The indent counts toward the label width: the fire-mode line, drawn 12 units in, reports
        // its text width plus 12.
        diagramLabelMaxNow = Math.max(diagramLabelMaxNow, this.font.width(text) + indent);
        diagramContentRightNow = Math.max(diagramContentRightNow, (x - diagramOriginX) + this.font.width(text));
        guiGraphics.drawString(this.font, text, x, y, color, false);
    }

    /**
     * 自绘 TACZ 属性图纸：属性列表（标签+进度条+数值）。
     * 直接读枪的 GunData + AttachmentCacheProperty，
     * 传 {@link #buildEffectiveGunStack} 出来的预览枪时含预览附具的效果。
     */
    private void drawPropertyDiagrams(GuiGraphics guiGraphics, ItemStack gunItem, int x, int y) {
        // 用上一帧测得的标签宽度决定进度条右移量
        diagramLabelMax = diagramLabelMaxNow;
        // Labels measured in the previous frame decide this frame's bar offset; the counters
        // restart at zero for the current frame.
        diagramLabelMaxNow = 0;
        // Bars and values shift right by the amount the widest label exceeds 72 units: a 100-unit
        // label gives 100 + 6 - 78 = 28. Labels of 72 units or less give no shift.
        diagramExtra = Math.max(0, diagramLabelMax + 6 - 78);
        // 用上一帧测得的内容边界调整面板宽高
        if (diagramContentRightNow > 0) {
            // The panel is never narrower than 150 or shorter than 40 units, even when the content
            // measures smaller.
            diagramPanelWidth = Math.max(150, diagramContentRightNow + 8);
            diagramPanelHeight = Math.max(40, diagramContentBottomNow + 6);
        }
        diagramContentRightNow = 0;
        diagramContentBottomNow = 0;
        diagramOriginX = x;
        // The background uses the size measured earlier, so it is already in place when no gun
        // data is found and nothing else is drawn.
        guiGraphics.fill(x, y, x + diagramPanelWidth, y + diagramHeightForLayout(), 0xAF222222);
        IGun iGun = IGun.getIGunOrNull(gunItem);
        if (iGun == null) {
            return;
        }
        // An unknown gun id leaves only the background; the lambda below then never runs, and the
        // content bottom stays zero for this frame.
        ResourceLocation gunId = iGun.getGunId(gunItem);
        TimelessAPI.getCommonGunIndex(gunId).ifPresent(index -> {
            GunData gunData = index.getGunData();
            AttachmentCacheProperty cacheProperty = new AttachmentCacheProperty();
            // 按当前附具状态计算属性缓存
            cacheProperty.eval(gunItem, gunData);
            // The fire-mode label reads the mode from the gun stack itself, not from the
            // attachment cache.
            FireMode fireMode = iGun.getFireMode(gunItem);

            // Bars are 120 units wide starting at x + 83 plus the shift; values start at x + 210
            // plus the shift, 7 units after the bar end at 203.
            int diagramWidth = 120;
            int diagramLeftCol = x + 83 + diagramExtra;
            int diagramRightCol = diagramLeftCol + diagramWidth;
            int grayRectColor = 0xFF000000;
            int greenRectColor = 0xFFFFFFFF;
            int positivelyColor = 0xFF55FF55;
            int negativeColor = 0xFFFF5555;
            int textColor = 0xCCCCCC;
            int nameX = x + 5;
            int valueX = x + 210 + diagramExtra;
            // A one-element array, because the row cursor has to be advanced inside the lambdas
            // below.
            final int[] diagramYOffset = {y + 5};

            MutableComponent fireModeName = Component.translatable("gui.tacz.gun_refit.property_diagrams.fire_mode");
            if (fireMode == FireMode.AUTO) {
                fireModeName.append(Component.translatable("gui.tacz.gun_refit.property_diagrams.auto"));
            } else if (fireMode == FireMode.SEMI) {
                fireModeName.append(Component.translatable("gui.tacz.gun_refit.property_diagrams.semi"));
            } else if (fireMode == FireMode.BURST) {
                fireModeName.append(Component.translatable("gui.tacz.gun_refit.property_diagrams.burst"));
            } else {
                fireModeName.append(Component.translatable("gui.tacz.gun_refit.property_diagrams.unknown"));
            }
            drawName(guiGraphics, fireModeName, nameX + 12, diagramYOffset[0], textColor, 12);
            diagramYOffset[0] += 10;

            // Guns feeding from the inventory get a full bar and the text "INV" instead of a
            // count.
            if (iGun.useInventoryAmmo(gunItem)) {
                drawName(guiGraphics, Component.translatable("gui.tacz.gun_refit.property_diagrams.ammo_capacity"), nameX, diagramYOffset[0], textColor, 0);
                guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, diagramRightCol, diagramYOffset[0] + 6, grayRectColor);
                guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, diagramLeftCol + diagramWidth, diagramYOffset[0] + 6, greenRectColor);
                guiGraphics.drawString(this.font, Component.literal("INV"), valueX, diagramYOffset[0], textColor, false);
            } else {
                // A chambered round adds one to the count, except for open-bolt guns.
                int hasBulletInBarrel = iGun.hasBulletInBarrel(gunItem) && index.getGunData().getBolt() != Bolt.OPEN_BOLT ? 1 : 0;
                // Uses the base magazine size from the gun data plus the chambered round. With a
                // base of 30 and a chambered round the count is 31 and the white bar covers 31% of
                // 120, that is 37 units.
                int currentAmmoCount = gunData.getAmmoAmount() + hasBulletInBarrel;
                // Capacity bars treat 100 rounds as full, so magazines of 100 or more fill the
                // whole bar.
                double currentPercent = Math.min(currentAmmoCount / 100.0, 1.0);
                int currentSliderWidth = (int) (diagramLeftCol + diagramWidth * currentPercent);

                // Capacity with attachments: if it is 41 against a base count of 31, the green
                // extension shows 10 rounds, 12 units long, and the value reads "31 (+10)".
                int maxAmmoCount = AttachmentDataUtils.getAmmoCountWithAttachment(gunItem, index.getGunData()) + hasBulletInBarrel;
                int floatAmmoCountBar = Math.max(maxAmmoCount - currentAmmoCount, 0);
                int floatAmmoCountWidth = (int) (diagramWidth * (double) floatAmmoCountBar / 100.0);

                drawName(guiGraphics, Component.translatable("gui.tacz.gun_refit.property_diagrams.ammo_capacity"), nameX, diagramYOffset[0], textColor, 0);
                guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, diagramRightCol, diagramYOffset[0] + 6, grayRectColor);
                guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, currentSliderWidth, diagramYOffset[0] + 6, greenRectColor);
                if (floatAmmoCountBar > 0) {
                    // 增量柱条右端夹紧到进度条末端，大弹容量时不越界
                    int floatSliderWidth = Math.min(currentSliderWidth + floatAmmoCountWidth, diagramRightCol);
                    guiGraphics.fill(currentSliderWidth, diagramYOffset[0] + 2, floatSliderWidth, diagramYOffset[0] + 6, positivelyColor);
                    // The "§a" code colours the added-rounds part of the text green.
                    drawValue(guiGraphics, String.format("%d §a(+%d)", currentAmmoCount, floatAmmoCountBar), valueX, diagramYOffset[0], textColor, false, x);
                } else {
                    drawValue(guiGraphics, String.format("%d", currentAmmoCount), valueX, diagramYOffset[0], textColor, false, x);
                }
            }
            diagramYOffset[0] += 10;

            float sprintTimeOriginal = gunData.getSprintTime();
            // Sprint-time bars treat 0.5 s as full: a 0.3 s sprint time fills 60%, which is 72
            // units.
            double sprintPercent = Mth.clamp(sprintTimeOriginal / 0.5, 0.0, 1.0);
            int sprintSliderWidth = (int) (diagramLeftCol + diagramWidth * sprintPercent);
            String sprintText = String.format("%.2fs", sprintTimeOriginal);

            drawName(guiGraphics, Component.translatable("gui.tacz.gun_refit.property_diagrams.sprint_time"), nameX, diagramYOffset[0], textColor, 0);
            guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, diagramRightCol, diagramYOffset[0] + 6, grayRectColor);
            guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, sprintSliderWidth, diagramYOffset[0] + 6, greenRectColor);
            drawValue(guiGraphics, sprintText, valueX, diagramYOffset[0], textColor, false, x);
            diagramYOffset[0] += 10;

            // Each registered property modifier may contribute several rows, each computed from
            // the attachment cache evaluated above for this stack.
            AttachmentPropertyManager.getModifiers().forEach((id, modifier) -> {
                modifier.getPropertyDiagramsData(gunItem, gunData, cacheProperty).forEach(diagramsData -> {
                    double defaultPercent = diagramsData.defaultPercent();
                    double diff = diagramsData.modifierPercent();
                    double modifierValue = diagramsData.modifier().doubleValue();
                    String translationKey = diagramsData.titleKey();
                    String positivelyString = diagramsData.positivelyString();
                    String negativeString = diagramsData.negativeString();
                    String defaultString = diagramsData.defaultString();
                    boolean positivelyBetter = diagramsData.positivelyBetter();

                    defaultPercent = Mth.clamp(defaultPercent, 0.0, 1.0);
                    // The white bar ends at the unmodified value: a default of 0.5 ends 60 units
                    // into the bar.
                    int defaultSliderWidth = (int) (diagramLeftCol + diagramWidth * defaultPercent);
                    // The modified end is the default end plus diff times the bar width, clamped
                    // to the bar: a diff of 0.1 moves it from 60 to 72 units.
                    int propertySliderWidth = Mth.clamp(defaultSliderWidth + (int) (diagramWidth * diff), diagramLeftCol, diagramRightCol);

                    drawName(guiGraphics, Component.translatable(translationKey), nameX, diagramYOffset[0], textColor, 0);
                    guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, diagramRightCol, diagramYOffset[0] + 6, grayRectColor);
                    guiGraphics.fill(diagramLeftCol, diagramYOffset[0] + 2, defaultSliderWidth, diagramYOffset[0] + 6, greenRectColor);

                    // The sign of the modifier decides which text is shown; positivelyBetter
                    // decides whether an increase is drawn green and a decrease red, or the other
                    // way round.
                    if (modifierValue > 0.0) {
                        int diagramColor = positivelyBetter ? positivelyColor : negativeColor;
                        guiGraphics.fill(defaultSliderWidth, diagramYOffset[0] + 2, propertySliderWidth, diagramYOffset[0] + 6, diagramColor);
                        drawValue(guiGraphics, positivelyString, valueX, diagramYOffset[0], textColor, false, x);
                    } else if (modifierValue < 0.0) {
                        int diagramColor = positivelyBetter ? negativeColor : positivelyColor;
                        guiGraphics.fill(propertySliderWidth, diagramYOffset[0] + 2, defaultSliderWidth, diagramYOffset[0] + 6, diagramColor);
                        drawValue(guiGraphics, negativeString, valueX, diagramYOffset[0], textColor, false, x);
                    } else {
                        drawValue(guiGraphics, defaultString, valueX, diagramYOffset[0], textColor, false, x);
                    }
                    diagramYOffset[0] += 10;
                });
            });
            // The content bottom is stored relative to the origin; the next frame turns it into
            // the panel height plus 6 units.
            diagramContentBottomNow = diagramYOffset[0] - y;
        });
    }

    /**
     * Hit box of the "[X]" text in panel units, with a few units of vertical slack around the
     * text.
     */
    private boolean isHoveringPanelCloseButton(double localMouseX, double localMouseY) {
        int w = this.font.width("[X]");
        // 面板局部坐标
        return localMouseX >= 4 && localMouseX <= 4 + w
                && localMouseY >= 6 && localMouseY <= 18;
    }

    /**
     * The adapter and chip rows must be computed before listTop is read, because they set the
     * block heights the list depends on. The mouse is converted into panel units once, and every
     * hover test below uses those values.
     */
    private void renderPanel(GuiGraphics guiGraphics, ItemStack gunStack, int mouseX, int mouseY) {
        // 滑入动画：从视口右缘外滑到停泊位，ease-out。
        long slideElapsed = System.currentTimeMillis() - panelSlideStartMillis;
        float slideP = easeOutCubic(Mth.clamp(slideElapsed / (float) PANEL_SLIDE_DURATION_MS, 0f, 1f));
        int scaledWidth = Math.round(PANEL_WIDTH * uiScale);
        int startX = viewportRight();
        int rightEdge = viewportRight();
        // With a 960-pixel right edge and a 180-pixel panel, the panel starts at x 960 and comes
        // to rest at 780; at an eased progress of 0.875 it is at about 802.
        int panelX = (int) Mth.lerp(slideP, startX, rightEdge - scaledWidth);
        double localMouseX = (mouseX - panelX) / uiScale;
        double localMouseY = (mouseY - viewportY) / uiScale;
        // Viewport height expressed in panel units, used to stop drawing rows that fall below the
        // panel.
        float localHeight = (viewportBottom() - viewportY) / uiScale;
        guiGraphics.fill(panelX, viewportY, viewportRight(), viewportBottom(), 0xEE111111);
        int searchYLocal = 22;
        ensureAdapters(gunStack);
        ensureScopeChips();
        int listTopLocal = listTop();
        // scale 后的面板内容区：局部坐标 (0,0) 对应屏幕 (panelX, viewportY)
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(panelX, viewportY, 0);
        guiGraphics.pose().scale(uiScale, uiScale, 1);

        // —— 头部：关闭按钮 + 槽位标题 + 搜索框 ——
        boolean closeHover = isHoveringPanelCloseButton(localMouseX, localMouseY);
        guiGraphics.drawString(this.font, "[X]", 4, 8, closeHover ? 0xFFFFFFFF : 0xFFAAAAAA, false);
        String title = Component.translatable("gui.melon_tacz_additions.refit.panel_title",
                attachmentLabel(selectedSlot)).getString();
        guiGraphics.drawString(this.font, title, 26, 8, 0xFFFFFFFF);
        // The search box is only drawn; typing goes through charTyped and Backspace through
        // keyPressed, with no cursor or focus handling.
        guiGraphics.fill(8, searchYLocal, PANEL_WIDTH - 8, searchYLocal + 14, 0xFF222222);
        String placeholder = Component.translatable("gui.melon_tacz_additions.refit.search_placeholder").getString();
        guiGraphics.drawString(this.font, searchQuery.isEmpty() ? placeholder : searchQuery, 12, searchYLocal + 3, searchQuery.isEmpty() ? 0xFF888888 : 0xFFFFFFFF);

        // 来源筛选按钮（仅有多个来源时显示）
        if (availablePacks.size() > 1) {
            // The filter button appears only when candidates come from more than one namespace;
            // with a single source there would be nothing to filter.
            boolean filterHover = localMouseY >= FILTER_ROW_Y && localMouseY <= FILTER_ROW_Y + 12
                    && localMouseX >= 8 && localMouseX <= PANEL_WIDTH - 8;
            guiGraphics.fill(8, FILTER_ROW_Y, PANEL_WIDTH - 8, FILTER_ROW_Y + 12,
                    filterPopupOpen ? 0xFF3A5A3A : (filterHover ? 0xFF383838 : 0xFF222222));
            String filterLabel = Component.translatable("gui.melon_tacz_additions.refit.filters_button",
                    visiblePackCount(), availablePacks.size()).getString();
            // The label is cut to fit inside the button rather than wrapped.
            filterLabel = this.font.plainSubstrByWidth(filterLabel, PANEL_WIDTH - 24);
            guiGraphics.drawString(this.font, filterLabel, (PANEL_WIDTH - this.font.width(filterLabel)) / 2, FILTER_ROW_Y + 2, 0xFFFFFFFF, false);
        }

        renderAdapters(guiGraphics, localMouseX, localMouseY);
        renderScopeChips(guiGraphics, localMouseX, localMouseY);
        // —— 列表 ——
        IGun gun = IGun.getIGunOrNull(gunStack);
        // Ignores built-in attachments, so a slot that only shows a built-in part gets no unload
        // row.
        ItemStack currentAttachment = gun != null ? gun.getAttachment(registries(), gunStack, selectedSlot) : ItemStack.EMPTY;
        hoveredRowAttachmentId = null;

        // While the popup is open both lists are empty, so only the popup is drawn over the list
        // area and nothing below it reacts to hovering.
        boolean popupOpen = filterPopupOpen && availablePacks.size() > 1;
        ensureListCache();
        List<Integer> owned = popupOpen ? List.of() : filteredCandidates(gunStack);
        List<ResourceLocation> notOwned = popupOpen ? List.of() : filteredCompatibleNotOwned();
        // The top row exists when something is equipped or when this slot has a preview.
        int rowCount = (currentAttachment.isEmpty() && !previewOverrides.containsKey(selectedSlot) ? 0 : 1)
                + owned.size() + notOwned.size();
        int totalH = rowCount * 20;
        float availH = localHeight - listTopLocal;
        // With 12 rows (240 units) and 200 units of room, the list can scroll 40 units.
        int maxScroll = Math.max(0, Math.round(totalH - availH));
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);
        // Kept for keyPressed, which clamps keyboard scrolling between draws.
        lastMaxScroll = maxScroll;

        // 列表区域用 scissor 裁剪，防止滚动后内容跑出面板。scissor 用屏幕坐标。
        int scissorTopScreen = viewportY + Math.round(listTopLocal * uiScale);
        guiGraphics.enableScissor(panelX, scissorTopScreen, viewportRight(), viewportBottom());
        // Row positions start at the list top minus the scroll, so rows scrolled above the list
        // are clipped by the scissor or skipped.
        float y = listTopLocal - scrollOffset;

        if (!popupOpen) {
            if (!currentAttachment.isEmpty()) {
                boolean unloadHover = isHoveringRow(localMouseX, localMouseY, y);
                guiGraphics.fill(4, (int) y, PANEL_WIDTH - 4, (int) y + ROW_HEIGHT, unloadHover ? 0xFF662222 : 0xFF441111);
                guiGraphics.renderItem(currentAttachment, 6, (int) y + 2);
                // Flushing after each item icon makes it draw before the row's text instead of
                // later in the batch.
                guiGraphics.flush();
                String removeName = Component.translatable("gui.melon_tacz_additions.refit.remove_prefix",
                        resolveDisplayName(currentAttachment)).getString();
                guiGraphics.drawString(this.font, removeName, 26, (int) y + 6, 0xFFFF8888, false);
                // The 2-unit gap after the top row is added in mouseClicked too, so the row hit
                // tests line up with what is drawn.
                y += ROW_HEIGHT + 2;
            } else if (previewOverrides.containsKey(selectedSlot)) {
                // 预览态：当前槽位只是预览覆盖，顶行显示「停止预览」而不是「卸下」。
                ItemStack previewStack = previewStackFor(previewOverrides.get(selectedSlot));
                boolean stopHover = isHoveringRow(localMouseX, localMouseY, y);
                guiGraphics.fill(4, (int) y, PANEL_WIDTH - 4, (int) y + ROW_HEIGHT, stopHover ? 0xFF664422 : 0xFF443311);
                guiGraphics.renderItem(previewStack, 6, (int) y + 2);
                guiGraphics.flush();
                String stopName = Component.translatable("gui.melon_tacz_additions.refit.stop_previewing_prefix",
                        resolveDisplayName(previewStack)).getString();
                guiGraphics.drawString(this.font, stopName, 26, (int) y + 6, 0xFFFFAA55, false);
                y += ROW_HEIGHT + 2;
            }
        }
        // Owned rows read their stacks live from the inventory using the cached slot indices.
        for (int i = 0; i < owned.size(); i++) {
            float rowY = y + i * ROW_HEIGHT;
            // 跳过滚出顶部的行，超出底部则停止
            if (rowY + ROW_HEIGHT < listTopLocal) continue;
            if (rowY > localHeight) break;
            ItemStack rowStack = Minecraft.getInstance().player.getInventory().getItem(owned.get(i));
            boolean hovered = isHoveringRow(localMouseX, localMouseY, rowY);
            if (hovered) {
                IAttachment attachment = IAttachment.getIAttachmentOrNull(rowStack);
                if (attachment != null) hoveredRowAttachmentId = attachment.getAttachmentId(rowStack);
            }
            guiGraphics.fill(4, (int) rowY, PANEL_WIDTH - 4, (int) rowY + ROW_HEIGHT, hovered ? 0xFF334433 : 0xFF222222);
            guiGraphics.renderItem(rowStack, 6, (int) rowY + 2);
            guiGraphics.flush();
            guiGraphics.drawString(this.font, resolveDisplayName(rowStack), 26, (int) rowY + 6, 0xFFFFFFFF, false);
        }
        y += owned.size() * ROW_HEIGHT;

        LocalPlayer localPlayer = Minecraft.getInstance().player;
        // Creative mode is taken from the instabuild ability; creative rows look like owned ones
        // and clicking them equips directly.
        boolean creative = localPlayer.getAbilities().instabuild;
        for (int i = 0; i < notOwned.size(); i++) {
            float rowY = y + i * ROW_HEIGHT;
            if (rowY + ROW_HEIGHT < listTopLocal) continue;
            if (rowY > localHeight) break;
            ItemStack rowStack = previewStackFor(notOwned.get(i));
            boolean hovered = isHoveringRow(localMouseX, localMouseY, rowY);
            if (hovered) hoveredRowAttachmentId = notOwned.get(i);
            if (creative) {
                // 创造：视同已拥有，点击直接装上
                guiGraphics.fill(4, (int) rowY, PANEL_WIDTH - 4, (int) rowY + ROW_HEIGHT, hovered ? 0xFF334433 : 0xFF222222);
                guiGraphics.renderItem(rowStack, 6, (int) rowY + 2);
                guiGraphics.flush();
                guiGraphics.drawString(this.font, resolveDisplayName(rowStack), 26, (int) rowY + 6, 0xFFFFFFFF, false);
            } else {
                // 未拥有：点击预览
                guiGraphics.fill(4, (int) rowY, PANEL_WIDTH - 4, (int) rowY + ROW_HEIGHT, hovered ? 0xFF663333 : 0xFF3A2222);
                guiGraphics.renderItem(rowStack, 6, (int) rowY + 2);
                guiGraphics.flush();
                String notOwnedName = resolveDisplayName(rowStack);
                // In survival, module-slot rows carry a suffix because clicking them does not
                // start a preview (mouseClicked skips that slot).
                if ("MODULE".equals(selectedSlot.name())) {
                    // 模块槽位不可预览，追加提示
                    notOwnedName = Component.translatable("gui.melon_tacz_additions.refit.no_preview_suffix",
                            notOwnedName).getString();
                }
                guiGraphics.drawString(this.font, notOwnedName, 26, (int) rowY + 6, 0xFFFFCCCC, false);
                // The red X marks the row as not owned in survival.
                guiGraphics.drawString(this.font, "X", PANEL_WIDTH - 14, (int) rowY + 6, 0xFFFF5555, false);
            }
        }

        // The empty-list message appears only when both filtered lists are empty, so an active
        // filter can also cause it.
        if (!popupOpen && owned.isEmpty() && notOwned.isEmpty()) {
            guiGraphics.drawString(this.font, Component.translatable("gui.melon_tacz_additions.refit.nothing_compatible").getString(), 8, (int) y + 4, 0xFF888888);
        }

        // 筛选下拉浮层（覆盖在列表之上）
        if (filterPopupOpen && availablePacks.size() > 1) {
            // The popup is drawn inside the scaled panel transform and under the same scissor as
            // the list.
            renderFilterPopup(guiGraphics, localMouseX, localMouseY);
        } else if (maxScroll > 0) {
            // 滚动条：画在列表区右缘
            float barLocalH = availH;
            // Thumb height is the visible share of the list: with 200 units visible and 40
            // scrollable, it is 200 * 200 / 240, about 167 units, and never less than 12.
            float scrollbarH = Math.max(12, barLocalH * (availH / (availH + maxScroll)));
            // The thumb position is proportional to scrollOffset / maxScroll across the remaining
            // track length.
            float scrollbarY = listTopLocal + (barLocalH - scrollbarH) * ((float) scrollOffset / maxScroll);
            guiGraphics.fill(PANEL_WIDTH - 3, listTopLocal, PANEL_WIDTH - 1, (int) (listTopLocal + barLocalH), 0x44FFFFFF);
            guiGraphics.fill(PANEL_WIDTH - 3, (int) scrollbarY, PANEL_WIDTH - 1, (int) (scrollbarY + scrollbarH), 0xCCFFFFFF);
        }
        guiGraphics.pose().popPose();
        // The scissor is turned off after the pose pop, so the adapter tooltip below is not
        // clipped to the list.
        guiGraphics.disableScissor();
        // 适配器提示最后画，盖在面板之上
        if (adapterTooltip != null) guiGraphics.renderTooltip(this.font, adapterTooltip, mouseX, mouseY);
    }

    /**
     * Returns the cached list itself, which ensureListCache replaces rather than edits, so a
     * reference taken earlier stays a consistent snapshot.
     */
    private List<ResourceLocation> filteredCompatibleNotOwned() {
        ensureListCache();
        return cachedGhosts;
    }

    /** 已拥有候选槽位的身份签名：装卸时对应槽位物品会变，签名即变 */
    private int ownedSignature() {
        // Fingerprint of the owned candidates: for two slots it is (2 * 31 + h1) * 31 + h2, with h
        // the identity hash of each stack object. Replacing a stack in a slot changes the value
        // and invalidates the list cache.
        LocalPlayer player = Minecraft.getInstance().player;
        int sig = candidateSlots.size();
        if (player == null) return sig;
        for (int slot : candidateSlots) {
            sig = sig * 31 + System.identityHashCode(player.getInventory().getItem(slot));
        }
        return sig;
    }

    /** 按 namespace 区分附具所属枪包。 */
    private static String packOf(ResourceLocation id) {
        // Attachments are grouped into packs by namespace only.
        return id.getNamespace();
    }

    /**
     * Resolved pack names, cached for the whole session so the pack metadata and files are read at
     * most once per namespace.
     */
    private static final Map<String, String> PACK_LABELS = new HashMap<>();

    /** 枪包显示名：空 = 全部，tacz = 基础包，其余由 resolvePackLabel 解析并缓存。 */
    private static String packLabel(String namespace) {
        // The empty namespace and the base namespace use fixed translated labels and skip the
        // cache.
        if (namespace.isEmpty()) return Component.translatable("gui.melon_tacz_additions.refit.filter_all").getString();
        if (namespace.equals("tacz")) return Component.translatable("gui.melon_tacz_additions.refit.filter_base").getString();
        return PACK_LABELS.computeIfAbsent(namespace, GunRefitPreviewScreen::resolvePackLabel);
    }

    /** 解析顺序：已加载的包信息 → 扫描 tacz/ 目录得到的包文件名 → namespace 各段首字母大写 */
    private static String resolvePackLabel(String namespace) {
        // First source: the name from the loaded pack info, translated if it is a known language
        // key. Any error falls through to the next source.
        try {
            var info = ClientAssetsManager.INSTANCE.getPackInfo(namespace);
            if (info != null && info.getName() != null && !info.getName().isBlank()) {
                String name = info.getName();
                return I18n.exists(name) ? I18n.get(name) : name;
            }
        } catch (Throwable ignored) {}
        try {
            // The pack folder is scanned once per session, on the first label that needs it.
            if (packFileNames == null) packFileNames = scanPackFiles();
            String fromFile = packFileNames.get(namespace);
            if (fromFile != null) return fromFile;
        } catch (Throwable ignored) {}
        StringBuilder out = new StringBuilder();
        // Last resort: "my_cool-pack" becomes "My Cool Pack"; if no word remains, the raw
        // namespace is returned.
        for (String w : namespace.split("[_\\-]")) {
            if (!w.isEmpty()) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return out.length() > 0 ? out.toString() : namespace;
    }

    /**
     * Namespace to file-based label; null until the first scan.
     */
    private static Map<String, String> packFileNames;

    /** namespace → 包文件名（去掉 .zip、版本号及 beta 等后缀） */
    private static Map<String, String> scanPackFiles() {
        // Reads gunpack.meta.json from each folder or zip under the game directory's tacz folder.
        // Entries that fail or have no namespace are skipped one by one.
        Map<String, String> map = new HashMap<>();
        File tacz = new File(Minecraft.getInstance().gameDirectory, "tacz");
        File[] entries = tacz.listFiles();
        // listFiles returns null when the folder is missing, which gives an empty map.
        if (entries == null) return map;
        for (File entry : entries) {
            try {
                String json = null;
                if (entry.isDirectory()) {
                    File meta = new File(entry, "gunpack.meta.json");
                    if (meta.isFile()) json = Files.readString(meta.toPath());
                } else if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    try (ZipFile zip = new ZipFile(entry)) {
                        ZipEntry meta = zip.getEntry("gunpack.meta.json");
                        if (meta != null) json = new String(zip.getInputStream(meta).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                if (json == null) continue;
                // Extracts the namespace with a regex from the raw JSON text instead of parsing
                // it; the first match is used.
                Matcher m = Pattern.compile("\"namespace\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
                if (!m.find()) continue;
                String label = entry.getName().replaceAll("(?i)\\.zip$", "");
                // "Super_Guns-v1.2.3-beta.zip" loses ".zip", then "-v1.2.3-beta" through the
                // version rule, leaving "Super_Guns"; the next line turns it into "Super Guns".
                label = label.replaceAll("(?i)[ _-]*v?\\d+(\\.\\d+)+.*$", "")
                        .replaceAll("(?i)[ _-]+(hotfix|beta|alpha|final|release)\\d*$", "");
                label = label.replace('_', ' ').replace('-', ' ').trim();
                // The first file listed for a namespace wins; File.listFiles makes no ordering
                // guarantee.
                if (!label.isEmpty()) map.putIfAbsent(m.group(1), label);
            } catch (Throwable ignored) {}
        }
        return map;
    }

    private static Path filterFile() {
        return FMLPaths.CONFIGDIR.get().resolve("melon_tacz_additions-pack-filter.json");
    }

    /** 被隐藏的来源（默认全显示，存的是隐藏列表） */
    private static final Set<String> HIDDEN_PACKS = loadHiddenPacks();

    /**
     * Runs once in the static initializer. The file holds {"hiddenPacks": [...]}; any parse error,
     * including a missing array, leaves whatever was read up to that point.
     */
    private static Set<String> loadHiddenPacks() {
        Set<String> set = new HashSet<>();
        try {
            Path path = filterFile();
            if (Files.exists(path)) {
                JsonObject obj = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                for (JsonElement element : obj.getAsJsonArray("hiddenPacks")) set.add(element.getAsString());
            }
        } catch (Exception ignored) {}
        return set;
    }

    /**
     * Names are written sorted through a TreeSet, so the file content does not depend on hash
     * order.
     */
    private static void saveHiddenPacks() {
        try {
            JsonObject obj = new JsonObject();
            JsonArray arr = new JsonArray();
            for (String namespace : new TreeSet<>(HIDDEN_PACKS)) arr.add(namespace);
            obj.add("hiddenPacks", arr);
            Files.writeString(filterFile(), obj.toString());
        } catch (Exception ignored) {}
    }

    /** 筛选变化时递增，驱动列表缓存重算 */
    private static int filterVersion = 0;

    /**
     * remove or add returns true only when the set actually changed, so repeated clicks in the
     * same state neither save nor invalidate anything.
     */
    private void setPackVisible(String namespace, boolean visible) {
        if (visible ? HIDDEN_PACKS.remove(namespace) : HIDDEN_PACKS.add(namespace)) {
            filterVersion++;
            scrollOffset = 0;
            saveHiddenPacks();
        }
    }

    /**
     * Only the packs offered for the current slot are changed; hidden packs from other slots stay
     * as they were.
     */
    private void setAllPacksVisible(boolean visible) {
        boolean changed = false;
        for (String namespace : availablePacks) {
            changed |= visible ? HIDDEN_PACKS.remove(namespace) : HIDDEN_PACKS.add(namespace);
        }
        if (changed) {
            filterVersion++;
            scrollOffset = 0;
            saveHiddenPacks();
        }
    }

    private int visiblePackCount() {
        int visible = 0;
        for (String namespace : availablePacks) {
            if (!HIDDEN_PACKS.contains(namespace)) visible++;
        }
        return visible;
    }

    // ===== 面板内的多选下拉浮层 =====
    private static final int POPUP_ROW_HEIGHT = 14;

    /**
     * The popup ends 6 units above the viewport bottom, in panel units.
     */
    private float popupBottomLocal() {
        return (viewportBottom() - viewportY) / uiScale - 6f;
    }

    /**
     * At uiScale 0.6 with a 270-pixel viewport, the popup bottom is 444 units; with the list top
     * at 54 the row area is 372 units, so 30 packs (420 units) can scroll 48.
     */
    private int popupMaxScroll() {
        float view = popupBottomLocal() - (listTop() + 18);
        return Math.max(0, Math.round(availablePacks.size() * POPUP_ROW_HEIGHT - view));
    }

    /** 浮层本体点击处理。返回 false 表示点在浮层外（调用方应关闭浮层）。 */
    private boolean clickFilterPopup(double lx, double ly) {
        // Clicks left or right of the popup, or above the list top, count as outside, and the
        // caller then closes the popup.
        if (lx < 8 || lx > PANEL_WIDTH - 8 || ly < listTop()) return false;
        // The 16-unit header row is split in half: the left half shows every pack and the right
        // half hides every pack.
        if (ly < listTop() + 16) {
            if (lx < PANEL_WIDTH / 2) setAllPacksVisible(true);
            else setAllPacksVisible(false);
            return true;
        }
        // Rows start 18 units below the popup top; a click 30 units into the rows with no scroll
        // hits row 2.
        int row = (int) ((ly - (listTop() + 18) + filterPopupScroll) / POPUP_ROW_HEIGHT);
        if (row >= 0 && row < availablePacks.size() && ly < popupBottomLocal()) {
            String namespace = availablePacks.get(row);
            // Passing the current hidden state as the visible flag toggles the pack.
            setPackVisible(namespace, HIDDEN_PACKS.contains(namespace));
        }
        // Clicks in gaps inside the popup still return true, so they never close it.
        return true;
    }

    private void renderFilterPopup(GuiGraphics guiGraphics, double lx, double ly) {
        float popupTop = listTop();
        float bottom = popupBottomLocal();
        guiGraphics.fill(8, (int) popupTop, PANEL_WIDTH - 8, (int) bottom, 0xFF1C1C1C);
        guiGraphics.fill(8, (int) popupTop, PANEL_WIDTH - 8, (int) popupTop + 1, 0xFF555555);
        boolean allHover = ly >= popupTop && ly < popupTop + 16 && lx >= 8 && lx < PANEL_WIDTH / 2;
        boolean noneHover = ly >= popupTop && ly < popupTop + 16 && lx >= PANEL_WIDTH / 2 && lx <= PANEL_WIDTH - 8;
        guiGraphics.fill(8, (int) popupTop + 1, PANEL_WIDTH / 2, (int) popupTop + 16, allHover ? 0xFF444444 : 0xFF2A2A2A);
        guiGraphics.fill(PANEL_WIDTH / 2 + 1, (int) popupTop + 1, PANEL_WIDTH - 8, (int) popupTop + 16, noneHover ? 0xFF444444 : 0xFF2A2A2A);
        String allText = Component.translatable("gui.melon_tacz_additions.refit.filter_select_all").getString();
        String noneText = Component.translatable("gui.melon_tacz_additions.refit.filter_select_none").getString();
        guiGraphics.drawString(this.font, allText, 8 + (PANEL_WIDTH / 2 - 8 - this.font.width(allText)) / 2, (int) popupTop + 4, 0xFFFFFFFF, false);
        guiGraphics.drawString(this.font, noneText, PANEL_WIDTH / 2 + (PANEL_WIDTH / 2 - 8 - this.font.width(noneText)) / 2, (int) popupTop + 4, 0xFFFFFFFF, false);

        // The scroll is clamped on every draw, because the pack count or the window height may
        // have changed since the last scroll.
        filterPopupScroll = Mth.clamp(filterPopupScroll, 0, popupMaxScroll());
        int rowTop = (int) popupTop + 18;
        for (int i = 0; i < availablePacks.size(); i++) {
            int rowY = rowTop + i * POPUP_ROW_HEIGHT - filterPopupScroll;
            // Rows partly outside the row area are skipped rather than clipped.
            if (rowY + POPUP_ROW_HEIGHT < rowTop || rowY > bottom - POPUP_ROW_HEIGHT + 4) continue;
            String namespace = availablePacks.get(i);
            boolean visible = !HIDDEN_PACKS.contains(namespace);
            boolean hover = lx >= 8 && lx <= PANEL_WIDTH - 8 && ly >= rowY && ly < rowY + POPUP_ROW_HEIGHT;
            if (hover) guiGraphics.fill(9, rowY, PANEL_WIDTH - 9, rowY + POPUP_ROW_HEIGHT, 0xFF333333);
            // 复选框
            guiGraphics.fill(13, rowY + 2, 23, rowY + 12, 0xFF888888);
            guiGraphics.fill(14, rowY + 3, 22, rowY + 11, 0xFF111111);
            if (visible) guiGraphics.fill(15, rowY + 4, 21, rowY + 10, 0xFF55FF55);
            // Each entry shows the pack's label and how many candidates it supplies for this slot.
            String label = packLabel(namespace) + " (" + packCounts.getOrDefault(namespace, 0) + ")";
            guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(label, PANEL_WIDTH - 44), 28, rowY + 3,
                    visible ? 0xFFFFFFFF : 0xFF777777, false);
        }
    }

    /** 列表展示缓存：只在搜索/筛选/槽位/候选变化（按签名判定）时重算 */
    private List<Integer> cachedOwned = new ArrayList<>();
    /**
     * Filtered unowned ids; replaced as a whole by ensureListCache.
     */
    private List<ResourceLocation> cachedGhosts = new ArrayList<>();
    private AttachmentType cacheSlot;
    private String cacheQuery;
    private int cacheFilterVersion = -1;
    private int cacheGeneration = -1;
    private int cacheOwnedSignature;
    /**
     * Bumped by both rebuild methods. The list cache and the chip set compare against it to notice
     * rebuilt candidates.
     */
    private int listGeneration = 0;
    /**
     * Lower-cased display names of the unowned ids, computed once per rebuild so search does not
     * build stacks while typing.
     */
    private final Map<ResourceLocation, String> ghostNameLower = new HashMap<>();

    /**
     * The cache is rebuilt only when the generation, slot, owned signature, filter version or
     * query changes; otherwise the cached lists are kept.
     */
    private void ensureListCache() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || selectedSlot == null) return;
        int ownedSig = ownedSignature();
        if (cacheGeneration == listGeneration
                && cacheSlot == selectedSlot
                && ownedSig == cacheOwnedSignature
                && cacheFilterVersion == filterVersion
                && searchQuery.equals(cacheQuery)) {
            return;
        }
        cacheGeneration = listGeneration;
        cacheSlot = selectedSlot;
        cacheOwnedSignature = ownedSig;
        cacheFilterVersion = filterVersion;
        cacheQuery = searchQuery;
        String query = searchQuery.toLowerCase();

        List<Integer> owned = new ArrayList<>();
        for (int slot : candidateSlots) {
            ItemStack stack = player.getInventory().getItem(slot);
            // A slot may have emptied since the candidates were rebuilt; such rows are dropped
            // here.
            if (stack.isEmpty()) continue;
            if (!HIDDEN_PACKS.isEmpty()) {
                IAttachment a = IAttachment.getIAttachmentOrNull(stack);
                // Owned attachments from hidden packs are filtered too, not only unowned ones.
                if (a != null && HIDDEN_PACKS.contains(packOf(a.getAttachmentId(stack)))) continue;
            }
            if (selectedSlot == AttachmentType.SCOPE && !SCOPE_CHIPS_ON.isEmpty()) {
                IAttachment sa = IAttachment.getIAttachmentOrNull(stack);
                if (sa == null || !scopePassesChips(sa.getAttachmentId(stack))) continue;
            }
            // Owned items are searched by their current hover names.
            if (!query.isEmpty() && !stack.getHoverName().getString().toLowerCase().contains(query)) continue;
            owned.add(slot);
        }
        List<ResourceLocation> ghosts = new ArrayList<>();
        for (ResourceLocation id : compatibleNotOwned) {
            if (HIDDEN_PACKS.contains(packOf(id))) continue;
            if (!scopePassesChips(id)) continue;
            // Ids without a stored name count as not matching when a query is present.
            if (!query.isEmpty() && !ghostNameLower.getOrDefault(id, "").contains(query)) continue;
            ghosts.add(id);
        }
        // New lists replace the old ones instead of being edited, so references handed out earlier
        // stay unchanged.
        cachedOwned = owned;
        cachedGhosts = ghosts;
    }

    /**
     * Both edges are inclusive, so a boundary line hits two rows; the click loops take the first
     * match.
     */
    private boolean isHoveringRow(double localMouseX, double localMouseY, float y) {
        return localMouseX >= 4 && localMouseX <= PANEL_WIDTH - 4
                && localMouseY >= y && localMouseY <= y + ROW_HEIGHT;
    }

    /**
     * The stack argument is not consulted; the result always comes from the shared cache.
     */
    private List<Integer> filteredCandidates(ItemStack gunStack) {
        ensureListCache();
        return cachedOwned;
    }

    /** 遍历玩家背包，筛出类型匹配 + 玩家枪可装配的真实物品 slot。 */
    private void rebuildCandidateSlots(ItemStack gunStack, AttachmentType type) {
        // Bumping the generation invalidates the list cache and the chip set, even when the slot
        // list comes out the same.
        listGeneration++;

        candidateSlots.clear();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) return;
        Inventory inv = player.getInventory();
        // Scans the whole inventory container, not only the main slots, and keeps every stack
        // whose attachment type matches and which the gun allows.
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            IAttachment attachment = IAttachment.getIAttachmentOrNull(stack);
            if (attachment == null) continue;
            if (attachment.getType(stack) != type) continue;
            if (!gun.allowAttachment(gunStack, stack)) continue;
            candidateSlots.add(slot);
        }
    }

    /**
     * 遍历客户端附具索引，用 {@code previewStackFor} 生成的预览栈问 {@code allowAttachment}，
     * 收集类型匹配、可装配、玩家背包里没有的附具，并统计各来源的数量。
     */
    private final List<ResourceLocation> compatibleNotOwned = new ArrayList<>();

    /**
     * Owned ids come from candidateSlots, so rebuildCandidateSlots must run first; every caller in
     * this screen does that.
     */
    private void rebuildAllCompatibleCandidates(ItemStack gunStack, AttachmentType type) {
        listGeneration++;

        compatibleNotOwned.clear();
        ghostNameLower.clear();
        availablePacks.clear(); packCounts.clear();
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) return;
        Set<ResourceLocation> ownedIds = new HashSet<>();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            for (int slot : candidateSlots) {
                IAttachment a = IAttachment.getIAttachmentOrNull(player.getInventory().getItem(slot));
                if (a != null) ownedIds.add(a.getAttachmentId(player.getInventory().getItem(slot)));
            }
        }
        for (var entry : TimelessAPI.getAllClientAttachmentIndex()) {
            ResourceLocation id = entry.getKey();
            // 已拥有的跳过
            if (ownedIds.contains(id)) continue;
            // Type comes from the common attachment index; ids missing there get a null type and
            // are skipped.
            AttachmentType entryType = TimelessAPI.getCommonAttachmentIndex(id)
                    .map(CommonAttachmentIndex::getType)
                    .orElse(null);
            if (entryType != type) continue;
            // The preview stack is built once per id and cached, then used both for the
            // allowAttachment check and for the lower-cased name.
            ItemStack stack = previewStackFor(id);
            if (gun.allowAttachment(gunStack, stack)) {
                compatibleNotOwned.add(id);
                ghostNameLower.put(id, stack.getHoverName().getString().toLowerCase());
            }
        }
        // Packs and counts cover both unowned and owned candidates, so the popup lists every
        // source the slot can show.
        TreeSet<String> packs = new TreeSet<>();
        for (var id : compatibleNotOwned) {
            packs.add(packOf(id)); packCounts.merge(packOf(id), 1, Integer::sum);
        }
        if (player != null) for (int slot : candidateSlots) {
            ItemStack st = player.getInventory().getItem(slot);
            IAttachment att = IAttachment.getIAttachmentOrNull(st);
            if (att != null) { packs.add(packOf(att.getAttachmentId(st))); packCounts.merge(packOf(att.getAttachmentId(st)), 1, Integer::sum); }
        }
        // TreeSet ordering keeps the popup entries sorted by namespace.
        availablePacks.addAll(packs);
    }

    private boolean isHovering(int x, int y, int mouseX, int mouseY) {
        return Math.abs(x - mouseX) <= HOTSPOT_RADIUS && Math.abs(y - mouseY) <= HOTSPOT_RADIUS;
    }

    /** hover 名是未翻译的 key（tacz.attachment.*）时，改用附具 id 路径生成可读名称。 */
    private static String resolveDisplayName(ItemStack stack) {
        // Names that are translated keys pass through unchanged. Only untranslated
        // "tacz.attachment." keys are rebuilt from the id path: "sight/red_dot_small" becomes "Red
        // Dot Small".
        String name = stack.getHoverName().getString();
        if (!name.startsWith("tacz.attachment.")) return name;
        IAttachment att = IAttachment.getIAttachmentOrNull(stack);
        ResourceLocation id = att != null ? att.getAttachmentId(stack) : null;
        String path = id != null ? id.getPath() : name;
        int slash = path.lastIndexOf('/');
        if (slash >= 0) path = path.substring(slash + 1);
        StringBuilder out = new StringBuilder();
        for (String w : path.split("_")) {
            if (!w.isEmpty()) {
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
        }
        return out.length() > 0 ? out.toString() : name;
    }

    /**
     * The module slot is matched by name rather than by constant; slots without a mapping show
     * their raw enum name.
     */
    private static String attachmentLabel(AttachmentType type) {
        // 槽位显示名（面板标题 / 槽位栏）；未知类型显示枚举名
        if ("MODULE".equals(type.name())) return Component.translatable("gui.melon_tacz_additions.refit.attachment_type.module").getString();
        String key = switch (type) {
            case MUZZLE -> "gui.melon_tacz_additions.refit.attachment_type.muzzle";
            case SCOPE -> "gui.melon_tacz_additions.refit.attachment_type.scope";
            case GRIP -> "gui.melon_tacz_additions.refit.attachment_type.grip";
            case STOCK -> "gui.melon_tacz_additions.refit.attachment_type.stock";
            case EXTENDED_MAG -> "gui.melon_tacz_additions.refit.attachment_type.extended_mag";
            case LASER -> "gui.melon_tacz_additions.refit.attachment_type.laser";
            default -> null;
        };
        return key != null ? Component.translatable(key).getString() : type.name();
    }

    /**
     * Length 6 and thickness 2 give a horizontal bar from x - 3 to x + 3 and rows y - 1 to y + 1,
     * plus the matching vertical bar.
     */
    private static void drawPlusSign(GuiGraphics guiGraphics, int centerX, int centerY, int length, int thickness, int color) {
        int half = length / 2;
        int halfT = thickness / 2;
        guiGraphics.fill(centerX - half, centerY - halfT, centerX + half, centerY - halfT + thickness, color);
        guiGraphics.fill(centerX - halfT, centerY - half, centerX - halfT + thickness, centerY + half, color);
    }

    /** 将一张 128x128 的 GUI 贴图居中绘制到 (centerX, centerY)，diameter = 屏幕像素直径。*/
    private static void blitCentered(GuiGraphics guiGraphics, ResourceLocation texture, int centerX, int centerY, int diameter) {
        // Odd diameters are rounded down: a 13-pixel request draws 13 pixels starting 6 to the
        // left of the centre.
        int half = diameter / 2;
        guiGraphics.blit(texture, centerX - half, centerY - half, diameter, diameter, 0, 0, 128, 128, 128, 128);
    }

    /** 染色绘制贴图。shader color 绘后立刻重置，防止污染后续渲染。 */
    private static void blitCenteredTinted(
            GuiGraphics guiGraphics,
            ResourceLocation texture,
            int centerX, int centerY, int diameter,
            float r, float g, float b, float a) {
        // The shader colour is reset right after the draw, so the tint does not carry into later
        // GUI drawing.
        RenderSystem.setShaderColor(r, g, b, a);
        blitCentered(guiGraphics, texture, centerX, centerY, diameter);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /** 槽位栏按钮的命中区，renderSlotBar 每帧重算。 */
    private final List<AttachmentType> slotBarTypes = new ArrayList<>();
    /**
     * Index-aligned with slotBarTypes and stored as x0, y0, x1, y1 in screen pixels.
     */
    private final List<int[]> slotBarRects = new ArrayList<>(); // [x0,y0,x1,y1]

    /** 顶部槽位选择栏：点击切换到对应槽位；曳光弹可用时末尾追加曳光弹入口。 */
    private void renderSlotBar(GuiGraphics guiGraphics, int mouseX, int mouseY, ItemStack gunStack) {
        // Hit areas are cleared first, including the tracer button, so with no gun every click
        // test misses and the tracer popup is not drawn.
        slotBarTypes.clear();
        slotBarRects.clear();
        tracerChipRect = null;
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) return;
        List<AttachmentType> supported = new ArrayList<>();
        for (AttachmentType type : AttachmentType.values()) {
            if (type != AttachmentType.NONE && gun.allowAttachmentType(gunStack, type)) supported.add(type);
        }
        boolean tracerChip = TracerCompat.present();
        if (supported.isEmpty() && !tracerChip) return;
        // The tracer button, when present, is always counted last, after every supported slot.
        int count = supported.size() + (tracerChip ? 1 : 0);
        int panelW = selectedSlot != null ? Math.round(PANEL_WIDTH * uiScale) : 0;
        // Room for the bar: the viewport width minus the open panel and 24 pixels of margin.
        int maxRow = viewportWidth - panelW - 24;
        int[] labelW = new int[count];
        for (int i = 0; i < count; i++) {
            labelW[i] = this.font.width(i < supported.size() ? attachmentLabel(supported.get(i)) : tracerLabel()) + 12;
        }
        int h = 14;
        int gap = 3;
        // 按可用宽度换行
        List<List<Integer>> rows = new ArrayList<>();
        // With 300 pixels of room, 80-pixel buttons and 3-pixel gaps, the rows fill to 80, 163,
        // 246; the fourth would reach 329, so it starts a new row.
        List<Integer> current = new ArrayList<>();
        int rowW = 0;
        for (int i = 0; i < count; i++) {
            int add = labelW[i] + (current.isEmpty() ? 0 : gap);
            if (!current.isEmpty() && rowW + add > maxRow) {
                rows.add(current);
                current = new ArrayList<>();
                rowW = 0;
                add = labelW[i];
            }
            current.add(i);
            rowW += add;
        }
        // The last row is added after the loop; since count is at least one here, it is never
        // empty.
        rows.add(current);
        int centerX = viewportX + (viewportWidth - panelW) / 2;
        int y = viewportY + 20;
        for (List<Integer> rowIdx : rows) {
            // Starting from minus one gap makes the total width exact: n buttons take their widths
            // plus n - 1 gaps.
            int rowTotalW = -gap;
            for (int i : rowIdx) rowTotalW += labelW[i] + gap;
            int x = centerX - rowTotalW / 2;
            for (int i : rowIdx) {
                boolean tracer = i >= supported.size();
                AttachmentType type = tracer ? null : supported.get(i);
                // The tracer button counts as selected while its popup is open; a slot button when
                // its slot is selected.
                boolean selected = tracer ? tracerPopupOpen : (type == selectedSlot);
                boolean hovered = mouseX >= x && mouseX <= x + labelW[i] && mouseY >= y && mouseY <= y + h;
                // The green underline shows a loaded tracer, or an equipped or built-in attachment
                // on the preview stack.
                boolean equipped = tracer
                        ? TracerCompat.installed(gunStack) != null
                        : !resolveEquippedAttachment(gun, gunStack, type).isEmpty();
                int fill = selected ? 0xEE3A6A3A : (hovered ? 0xEE444444 : 0xCC1A1A1A);
                guiGraphics.fill(x, y, x + labelW[i], y + h, fill);
                guiGraphics.fill(x, y + h - 1, x + labelW[i], y + h, equipped ? 0xFF55FF55 : 0xFF666666);
                guiGraphics.drawString(this.font, tracer ? tracerLabel() : attachmentLabel(type), x + 6, y + 3,
                        selected || hovered ? 0xFFFFFFFF : 0xFFCCCCCC, false);
                // The tracer rectangle is kept apart from the slot lists, so slotBarHit never
                // returns a slot for it.
                if (tracer) {
                    tracerChipRect = new int[]{x, y, x + labelW[i], y + h};
                } else {
                    slotBarTypes.add(type);
                    slotBarRects.add(new int[]{x, y, x + labelW[i], y + h});
                }
                x += labelW[i] + gap;
            }
            y += h + gap;
        }
    }

    /**
     * Uses the rectangles from the last renderSlotBar call; returns null when no slot button is
     * hit.
     */
    private AttachmentType slotBarHit(double mouseX, double mouseY) {
        for (int i = 0; i < slotBarRects.size(); i++) {
            int[] r = slotBarRects.get(i);
            if (mouseX >= r[0] && mouseX <= r[2] && mouseY >= r[1] && mouseY <= r[3]) return slotBarTypes.get(i);
        }
        return null;
    }

    // ===== 曳光弹弹窗 =====
    private int[] tracerChipRect;          // 槽位栏里的曳光弹按钮 [x0,y0,x1,y1]
    /**
     * Toggled by the tracer button; picking a slot, Escape or a click outside closes it.
     */
    private boolean tracerPopupOpen = false;
    private int[] tracerPopupRect;          // 弹窗整体 [x0,y0,x1,y1]
    private int[] tracerUnloadRect;         // 卸下按钮
    private final List<int[]> tracerCellRects = new ArrayList<>();  // 背包曳光弹格子的命中框
    /**
     * Each cell holds the inventory slot used when it is clicked.
     */
    private final List<TracerCompat.Owned> tracerCells = new ArrayList<>(); // 与格子命中框同下标


    private static String tracerLabel() {
        return Component.translatable("gui.melon_tacz_additions.refit.tracer.chip").getString();
    }

    /**
     * A null rectangle never matches, so hit tests before the first draw do nothing.
     */
    private static boolean inRect(int[] r, double mouseX, double mouseY) {
        return r != null && mouseX >= r[0] && mouseX <= r[2] && mouseY >= r[1] && mouseY <= r[3];
    }

    /** 绘制曳光弹弹窗：已装配项 + 卸下按钮 + 背包曳光弹图标网格 + hover tooltip。 */
    private void renderTracerPopup(GuiGraphics guiGraphics, int mouseX, int mouseY, ItemStack gunStack) {
        // All rectangles are reset every frame, so clickTracer only sees areas drawn in the
        // current state.
        tracerPopupRect = null;
        tracerUnloadRect = null;
        tracerCellRects.clear();
        tracerCells.clear();
        if (!tracerPopupOpen || tracerChipRect == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a player the owned lookup receives null.
        List<TracerCompat.Owned> owned = TracerCompat.owned(player != null ? player.getInventory() : null);
        Object installed = TracerCompat.installed(gunStack);
        int cols = 8;
        int cell = 20;
        int pad = 8;
        // Eight 20-pixel cells plus 8 pixels of padding on each side give a 176-pixel popup.
        int popupW = cols * cell + pad * 2;
        String header = Component.translatable("gui.melon_tacz_additions.refit.tracer.title").getString();
        // 没有曳光弹时显示的说明按宽度换行
        List<FormattedCharSequence> emptyLines = owned.isEmpty() ? this.font.split(Component.translatable("gui.melon_tacz_additions.refit.tracer.empty"), popupW - pad * 2) : List.of();
        // Ten owned tracers need ceil(10 / 8) = 2 rows, so the body is 40 pixels and the popup 50
        // + 40 + 8 = 98 pixels tall.
        int bodyH = owned.isEmpty() ? emptyLines.size() * 10 : (owned.size() + cols - 1) / cols * cell;
        int popupH = 50 + bodyH + pad;
        int panelW = selectedSlot != null ? Math.round(PANEL_WIDTH * uiScale) : 0;
        // The popup starts at the tracer button but is pushed left so it stays clear of the panel,
        // and never past 4 pixels inside the viewport's left edge.
        int popupX = Math.max(viewportX + 4, Math.min(tracerChipRect[0], viewportX + viewportWidth - panelW - popupW - 4));
        int popupY = tracerChipRect[3] + 4;
        tracerPopupRect = new int[]{popupX, popupY, popupX + popupW, popupY + popupH};
        // 背景
        guiGraphics.fill(popupX - 1, popupY - 1, popupX + popupW + 1, popupY + popupH + 1, 0xFF8A8A8A);
        guiGraphics.fill(popupX, popupY, popupX + popupW, popupY + popupH, 0xF01C1C1C);
        // 标题 + 已装配 + 卸下
        guiGraphics.drawString(this.font, header, popupX + pad, popupY + pad, 0xFFFFFFFF, false);
        int curY = popupY + pad + 16;
        if (installed != null) {
            ItemStack icon = TracerCompat.iconOf(installed);
            guiGraphics.renderItem(icon, popupX + pad, curY);
            String unloadLabel = Component.translatable("gui.melon_tacz_additions.refit.tracer.unload").getString();
            int unloadW = this.font.width(unloadLabel) + 12;
            int unloadX = popupX + popupW - pad - unloadW;
            tracerUnloadRect = new int[]{unloadX, curY + 1, unloadX + unloadW, curY + 15};
            boolean uHover = inRect(tracerUnloadRect, mouseX, mouseY);
            guiGraphics.fill(unloadX, curY + 1, unloadX + unloadW, curY + 15, uHover ? 0xEE444444 : 0xCC2A2A2A);
            guiGraphics.fill(unloadX, curY + 14, unloadX + unloadW, curY + 15, 0xFFFF5555);
            guiGraphics.drawString(this.font, unloadLabel, unloadX + 6, curY + 4, uHover ? 0xFFFFFFFF : 0xFFCCCCCC, false);
            // The installed name is cut to the space between the icon and the unload button.
            String name = this.font.plainSubstrByWidth(Component.translatable("gui.melon_tacz_additions.refit.tracer.installed", TracerCompat.nameOf(installed)).getString(), unloadX - (popupX + pad + 22) - 4);
            guiGraphics.drawString(this.font, name, popupX + pad + 22, curY + 4, 0xFF88DD88, false);
        } else {
            guiGraphics.drawString(this.font, Component.translatable("gui.melon_tacz_additions.refit.tracer.none").getString(), popupX + pad, curY + 4, 0xFFAAAAAA, false);
        }
        // The grid starts below the installed row: 20 pixels for the row plus 6 pixels of spacing.
        curY += 20 + 6;
        // 物品图标网格
        ItemStack hoverShow = ItemStack.EMPTY;
        if (owned.isEmpty()) {
            for (int i = 0; i < emptyLines.size(); i++) guiGraphics.drawString(this.font, emptyLines.get(i), popupX + pad, curY + i * 10, 0xFFAAAAAA, false);
        } else {
            for (int i = 0; i < owned.size(); i++) {
                var ow = owned.get(i);
                int cx = popupX + pad + (i % cols) * cell;
                int cy = curY + (i / cols) * cell;
                int[] rect = new int[]{cx, cy, cx + cell, cy + cell};
                boolean hover = inRect(rect, mouseX, mouseY);
                // A cell is marked installed when its colour value equals the installed tracer,
                // drawn as a green bar at the bottom of the cell.
                boolean isInstalled = installed != null && installed.equals(ow.color);
                guiGraphics.fill(cx, cy, cx + cell - 1, cy + cell - 1, hover ? 0xFF4A4A4A : 0xFF2A2A2A);
                if (isInstalled) guiGraphics.fill(cx, cy + cell - 3, cx + cell - 1, cy + cell - 1, 0xFF55FF55);
                guiGraphics.renderItem(ow.stack, cx + 1, cy + 1);
                guiGraphics.renderItemDecorations(this.font, ow.stack, cx + 1, cy + 1);
                tracerCellRects.add(rect);
                tracerCells.add(ow);
                if (hover) hoverShow = ow.stack;
            }
        }
        // tooltip 最后画，保证叠在弹窗之上
        if (!hoverShow.isEmpty()) guiGraphics.renderTooltip(this.font, hoverShow, mouseX, mouseY);
    }

    /**
     * Left-clicking the tracer button toggles the popup. Inside the popup, left clicks can unload
     * or install a tracer, and every button press inside it is swallowed.
     */
    private boolean clickTracer(double mouseX, double mouseY, int button) {
        // 按钮点击（切换弹窗） > 弹窗内容 > 点外面收起
        if (button == 0 && inRect(tracerChipRect, mouseX, mouseY)) {
            tracerPopupOpen = !tracerPopupOpen;
            return true;
        }
        if (!tracerPopupOpen) return false;
        if (inRect(tracerPopupRect, mouseX, mouseY)) {
            if (button == 0) {
                if (inRect(tracerUnloadRect, mouseX, mouseY)) {
                    TracerCompat.unload();
                    return true;
                }
                for (int i = 0; i < tracerCellRects.size(); i++) {
                    if (inRect(tracerCellRects.get(i), mouseX, mouseY)) {
                        TracerCompat.install(tracerCells.get(i).slot);
                        return true;
                    }
                }
            }
            return true;
        }
        // A press outside closes the popup and returns false, so the same press still reaches the
        // rest of mouseClicked.
        tracerPopupOpen = false;
        return false;
    }

    /**
     * beginRefitViewTransform runs before selectedSlot changes, because it records the old slot as
     * the start of the view transition.
     */
    private void selectSlot(AttachmentType type, ItemStack gunStack) {
        tracerPopupOpen = false; // 选槽时收起曳光弹弹窗
        adaptersSlot = null; // 切槽重算适配器行
        pendingOutsideClickClose = false; // 取消待定的面板外点击关闭
        beginRefitViewTransform();
        selectedSlot = type;
        panelSlideStartMillis = System.currentTimeMillis();
        searchQuery = "";
        scrollOffset = 0;
        rebuildCandidateSlots(gunStack, selectedSlot);
        rebuildAllCompatibleCandidates(gunStack, selectedSlot);
    }

    /**
     * 按本帧枪姿把各槽位定位骨点投影到屏幕坐标；同时渲染激光光束与 hover 槽位的高亮附具。
     * 模型里找不到定位骨点的槽位，沿枪口→枪托连线或围绕中心补一个位置。
     */
    private void computeHotspots(GuiGraphics guiGraphics, ItemStack gunStack, PoseStack basePose,
            AttachmentType hoveredType) {
        // The map is cleared first, so slots that are no longer supported or found lose their
        // hotspot.
        hotspotScreenPos.clear();
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) return;
        Optional<GunDisplayInstance> display = TimelessAPI.getGunDisplay(gunStack);
        if (display.isEmpty()) return;
        BedrockGunModel model = display.get().getGunModel();
        if (model == null) return;
        BedrockPart root = model.getRootNode();
        if (root == null) return;
        // The same lift, turn and refit view transform as in render are applied, so projected
        // points match the drawn model.
        basePose.pushPose();
        basePose.translate(0f, 1.5f, 0f);
        basePose.mulPose(Axis.ZP.rotationDegrees(180));
        applyRefitViewTransform(basePose, model);
        // Projected gun origin; used as the centre when no hotspot at all could be placed.
        Vector4f gunOrigin = new Vector4f(0f, 0f, 0f, 1f);
        gunOrigin.mul(basePose.last().pose());

        // 激光光束
        ItemStack laserEquipped = resolveEquippedAttachment(gun, gunStack, AttachmentType.LASER);
        if (!laserEquipped.isEmpty()) {
            // The beam's bone path is collected leaf to root and then reversed, so it goes root
            // first.
            BedrockPart laserBeamNode = findPartViaModelMap(model, "laser_beam");
            if (laserBeamNode != null) {
                List<BedrockPart> beamPath = new ArrayList<>();
                for (BedrockPart cursor = laserBeamNode; cursor != null; cursor = cursor.getParent()) {
                    beamPath.add(cursor);
                }
                Collections.reverse(beamPath);
                basePose.pushPose();
                try {
                    TaczCompat.renderLaserBeam(laserEquipped, basePose, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, beamPath);
                } catch (Throwable ignored) {}
                basePose.popPose();
            }
        }

        // hover 瞄具槽：提亮重绘已装瞄具
        if (hoveredType == AttachmentType.SCOPE) {
            ItemStack scopeEquipped = resolveEquippedAttachment(gun, gunStack, AttachmentType.SCOPE);
            BedrockPart scopePosNode = findPartViaModelMap(model, "scope_pos");
            if (!scopeEquipped.isEmpty() && scopePosNode != null) {
                List<BedrockPart> scopePath = new ArrayList<>();
                for (BedrockPart cursor = scopePosNode; cursor != null; cursor = cursor.getParent()) {
                    scopePath.add(cursor);
                }
                Collections.reverse(scopePath);
                basePose.pushPose();
                try {
                    for (BedrockPart part : scopePath) {
                        part.translateAndRotateAndScale(basePose);
                    }
                    // A shader colour of 3 brightens the redrawn scope; the finally block resets
                    // it even if rendering throws.
                    RenderSystem.setShaderColor(3f, 3f, 3f, 1f);
                    TaczCompat.renderAttachment(scopeEquipped, gunStack, AttachmentType.SCOPE, basePose,
                            ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                } catch (Throwable ignored) {
                } finally {
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    basePose.popPose();
                }
            }
        }

        // hover 弹匣槽：提亮重绘当前显示的弹匣
        if (hoveredType == AttachmentType.EXTENDED_MAG) {
            // The magazine highlight draws the last visible child named "mag_standard" or starting
            // with "mag_extended_", with the gun texture at three times the brightness.
            BedrockPart magazineNode = findPart(root, "magazine");
            ResourceLocation gunTexture = display.get().getModelTexture();
            if (magazineNode != null && gunTexture != null) {
                BedrockPart activeChild = null;
                for (BedrockPart child : magazineNode.children) {
                    if (child.visible && child.name != null
                            && (child.name.equals("mag_standard") || child.name.startsWith("mag_extended_"))) {
                        activeChild = child;
                    }
                }
                if (activeChild != null) {
                    List<BedrockPart> magPath = new ArrayList<>();
                    for (BedrockPart cursor = magazineNode; cursor != null; cursor = cursor.getParent()) {
                        magPath.add(cursor);
                    }
                    Collections.reverse(magPath);
                    basePose.pushPose();
                    try {
                        for (BedrockPart part : magPath) {
                            part.translateAndRotateAndScale(basePose);
                        }
                        RenderType renderType = RenderType.entityCutout(gunTexture);
                        VertexConsumer consumer = guiGraphics.bufferSource().getBuffer(renderType);
                        activeChild.render(basePose, ItemDisplayContext.FIXED, consumer, LightTexture.FULL_BRIGHT,
                                OverlayTexture.NO_OVERLAY, 3f, 3f, 3f, 1f);
                        guiGraphics.flush();
                        guiGraphics.bufferSource().endBatch();
                    } catch (Exception ignored) {
                    } finally {
                        basePose.popPose();
                    }
                }
            }
        }

        // 各槽位定位骨点 → 屏幕坐标；顺带重绘附具（hover 时提亮）
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE || !gun.allowAttachmentType(gunStack, type)) continue;
            // Bone names follow the type: MUZZLE maps to "muzzle_pos", and EXTENDED_MAG to
            // "magazine".
            String nodeName = type == AttachmentType.EXTENDED_MAG ? "magazine" : type.name().toLowerCase(Locale.ROOT) + "_pos";
            BedrockPart targetPart = findPartViaModelMap(model, nodeName);
            // 模型映射里的节点不在当前骨骼树上时，改为在树里按名查找
            boolean attached = false;
            // A mapped bone counts only if its parent chain reaches this model's root; otherwise
            // the tree is searched by name.
            for (BedrockPart cursor = targetPart; cursor != null; cursor = cursor.getParent()) {
                if (cursor == root) {
                    attached = true;
                    break;
                }
            }
            if (!attached) targetPart = findPart(root, nodeName);
            if (targetPart == null) continue;
            List<BedrockPart> path = new ArrayList<>();
            for (BedrockPart cursor = targetPart; cursor != null; cursor = cursor.getParent()) {
                path.add(cursor);
            }
            Collections.reverse(path);
            basePose.pushPose();
            for (BedrockPart part : path) {
                part.translateAndRotateAndScale(basePose);
            }
            // Other slots' attachments are redrawn every frame, brightened when hovered. The stock
            // is redrawn only while hovered, and scope and magazine are handled above.
            if (type != AttachmentType.SCOPE && type != AttachmentType.EXTENDED_MAG && type != AttachmentType.STOCK) {
                ItemStack equipped = resolveEquippedAttachment(gun, gunStack, type);
                if (!equipped.isEmpty()) {
                    basePose.pushPose();
                    boolean highlight = type == hoveredType;
                    try {
                        if (highlight) RenderSystem.setShaderColor(3f, 3f, 3f, 1f);
                        TaczCompat.renderAttachment(equipped, gunStack, type, basePose,
                                ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                    } catch (Throwable ignored) {
                    } finally {
                        if (highlight) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    }
                    basePose.popPose();
                }
            } else if (type == hoveredType && type == AttachmentType.STOCK) {
                ItemStack equipped = resolveEquippedAttachment(gun, gunStack, type);
                if (!equipped.isEmpty()) {
                    basePose.pushPose();
                    try {
                        RenderSystem.setShaderColor(3f, 3f, 3f, 1f);
                        TaczCompat.renderAttachment(equipped, gunStack, type, basePose,
                                ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                    } catch (Throwable ignored) {
                    } finally {
                        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                        basePose.popPose();
                    }
                }
            }
            // The bone's origin goes through the full pose into GUI screen coordinates, and that
            // point becomes the hotspot.
            Vector4f origin = new Vector4f(0f, 0f, 0f, 1f);
            origin.mul(basePose.last().pose());
            basePose.popPose();
            // Arrays are stored so the clamping loop at the end can edit them in place.
            hotspotScreenPos.put(type, new float[]{origin.x(), origin.y()});
        }
        basePose.popPose();

        // 中心：枪口以外热点的平均位置（没有则用全部热点，再没有则用枪模原点）
        float sumX = 0f;
        // The centre averages every hotspot except the muzzle; if only the muzzle exists it is
        // used, and with none the gun origin.
        float sumY = 0f;
        int samples = 0;
        for (Map.Entry<AttachmentType, float[]> e : hotspotScreenPos.entrySet()) {
            if (e.getKey() == AttachmentType.MUZZLE) continue;
            sumX += e.getValue()[0];
            sumY += e.getValue()[1];
            samples++;
        }
        if (samples == 0) {
            for (float[] p : hotspotScreenPos.values()) {
                sumX += p[0];
                sumY += p[1];
                samples++;
            }
        }
        float[] center = samples > 0 ? new float[]{sumX / samples, sumY / samples}
                : new float[]{gunOrigin.x(), gunOrigin.y()};
        // 缺定位骨点的槽位：有枪口与枪托时沿两者连线放置（握把在下方，其余在上方），否则围绕中心往上排
        int extraIndex = 0;
        // Slots without a bone get a position. With the muzzle at (100, 200) and the stock at
        // (300, 200), the length is 200: the grip goes to t 0.34 and 18 pixels down, (168, 218);
        // the first other slot to t 0.72 and 22 pixels up, (244, 178); the next to t 0.62.
        for (AttachmentType type : AttachmentType.values()) {
            if (type == AttachmentType.NONE || hotspotScreenPos.containsKey(type)
                    || !gun.allowAttachmentType(gunStack, type)) continue;
            float[] muzzle = hotspotScreenPos.get(AttachmentType.MUZZLE);
            float[] stock = hotspotScreenPos.get(AttachmentType.STOCK);
            if (muzzle != null && stock != null) {
                float lenX = stock[0] - muzzle[0];
                float lenY = stock[1] - muzzle[1];
                float length = (float) Math.sqrt(lenX * lenX + lenY * lenY);
                float t;
                float lift;
                if (type == AttachmentType.GRIP) {
                    t = 0.34f;
                    lift = length * 0.09f;
                } else {
                    t = 0.72f - 0.1f * extraIndex;
                    lift = -length * 0.11f;
                }
                hotspotScreenPos.put(type, new float[]{muzzle[0] + lenX * t, muzzle[1] + lenY * t + lift});
            } else {
                // Without both muzzle and stock, the extra slots stack upward from the centre, 16
                // pixels apart.
                hotspotScreenPos.put(type, new float[]{center[0], center[1] - extraIndex * 16});
            }
            // The grip does not advance the index, so the other extra slots are spaced as if it
            // were absent.
            if (type != AttachmentType.GRIP) extraIndex++;
        }
        // 热点夹紧在视口内（上下留出槽位栏与底部提示的空间）
        float margin = 10f;
        // Hotspots are clamped 10 pixels inside the sides and 44 pixels from the top and bottom,
        // clear of the slot bar and the hints.
        for (float[] pos : hotspotScreenPos.values()) {
            pos[0] = Mth.clamp(pos[0], viewportX + margin, viewportRight() - margin);
            pos[1] = Mth.clamp(pos[1], viewportY + 44, viewportBottom() - 44);
        }
    }

    /** 骨点查找缓存；模型换了就清空 */
    private static final Map<String, Optional<BedrockPart>> PART_CACHE = new HashMap<>();
    /**
     * Identity of the model or root part the cache entries belong to; a different owner empties
     * the cache.
     */
    private static Object partCacheOwner;
    private static Field modelMapField;
    /**
     * Once reflection has failed, the mapped lookup returns null without trying again for the rest
     * of the session.
     */
    private static boolean modelMapFieldFailed;

    /**
     * Owners are compared by identity, not by equality.
     */
    private static void checkPartCacheOwner(Object owner) {
        if (partCacheOwner != owner) {
            PART_CACHE.clear();
            partCacheOwner = owner;
        }
    }

    /** 通过反射读取 BedrockModel 的 modelMap 按名查找骨点；反射失败后不再尝试。 */
    @SuppressWarnings("unchecked")
    private static BedrockPart findPartViaModelMap(BedrockGunModel model, String name) {
        checkPartCacheOwner(model);
        // Keys are prefixed with "map:" or "tree:" so the two lookup kinds do not collide. A
        // stored empty Optional records a miss, while null means the name has not been looked up.
        Optional<BedrockPart> cached = PART_CACHE.get("map:" + name);
        if (cached != null) return cached.orElse(null);
        BedrockPart result = null;
        if (!modelMapFieldFailed) {
            try {
                if (modelMapField == null) {
                    // The model's private name map is read by reflection; the field handle is
                    // reused after the first lookup.
                    modelMapField = BedrockModel.class.getDeclaredField("modelMap");
                    modelMapField.setAccessible(true);
                }
                Map<String, ModelRendererWrapper> map = (Map<String, ModelRendererWrapper>) modelMapField.get(model);
                ModelRendererWrapper wrapper = map.get(name);
                result = wrapper != null ? wrapper.getModelRenderer() : null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                modelMapFieldFailed = true;
            }
        }
        PART_CACHE.put("map:" + name, Optional.ofNullable(result));
        return result;
    }

    /**
     * Requires a loaded level; every caller runs while the screen is in a world.
     */
    private static HolderLookup.Provider registries() {
        return Minecraft.getInstance().level.registryAccess();
    }

    /** 已装附具；没有时取枪的内置附具 */
    private static ItemStack resolveEquippedAttachment(IGun gun, ItemStack gunStack, AttachmentType type) {
        // Falls back to the gun's built-in attachment when nothing is installed in the slot.
        ItemStack equipped = gun.getAttachment(registries(), gunStack, type);
        if (equipped.isEmpty()) {
            equipped = gun.getBuiltinAttachment(gunStack, type);
        }
        return equipped;
    }

    /** 在骨骼树里按名查找（带缓存） */
    private static BedrockPart findPart(BedrockPart current, String name) {
        // Keyed by name only, so the cache assumes one tree per owner.
        checkPartCacheOwner(current);
        Optional<BedrockPart> cached = PART_CACHE.get("tree:" + name);
        if (cached != null) return cached.orElse(null);
        BedrockPart found = findPartUncached(current, name);
        PART_CACHE.put("tree:" + name, Optional.ofNullable(found));
        return found;
    }

    /**
     * Depth-first; the first part whose name matches is returned.
     */
    private static BedrockPart findPartUncached(BedrockPart current, String name) {
        if (name.equals(current.name)) return current;
        for (BedrockPart child : current.children) {
            BedrockPart found = findPartUncached(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private static final Map<ResourceLocation, ItemStack> PREVIEW_STACKS = new HashMap<>();
    /** 焦点跟踪窗口（毫秒）。只在切槽后的此窗口内调整焦点，窗口过后焦点保持不变。 */
    private static final long FOCUS_TRACK_MS = 900;

    /**
     * One cached stack per id, built from the id alone; the constructor clears the map on each
     * opening.
     */
    private static ItemStack previewStackFor(ResourceLocation attachmentId) {
        return PREVIEW_STACKS.computeIfAbsent(attachmentId,
                id -> AttachmentItemBuilder.create().setId(id).build());
    }

    /** 对准热点放大；首次放大前记录原视角，供 beginCloseupReturn 返回用。 */
    private void beginCloseupOnSelect(float[] hotspotScreenPosAtClickTime, boolean panelWasOpen) {
        // 第一次离开 overview 之前，捕获当前 view 作为"返回原状"的目标
        if (!overviewCaptured) {
            // Only pan and zoom are captured; yaw and pitch are not part of this return target.
            overviewPanX = panX;
            overviewPanY = panY;
            overviewZoom = zoom;
            overviewCaptured = true;
        }
        // closeup target：对准热点，zoom 拉近 2.2x
        int targetCenterX = width / 2 - (panelWasOpen ? 90 : 0);
        // The target centre uses the panel offset that matched the state before the click, so the
        // hotspot is measured where it was drawn.
        int targetCenterY = height / 2;
        double screenX = hotspotScreenPosAtClickTime[0];
        double screenY = hotspotScreenPosAtClickTime[1];
        double offsetX = screenX - targetCenterX - panX;
        double offsetY = screenY - targetCenterY - panY;
        // target zoom：放大 2.2x，上限 220
        double newZoom = zoom * 2.2;
        newZoom = Math.min(newZoom, 220.0);
        // Zoom 130 times 2.2 is 286, capped at 220, so the ratio is about 1.69. A hotspot 50
        // pixels right of centre with no pan then gets a target pan of about -84.6, bringing it
        // back to the centre.
        double scaleRatio = newZoom / zoom;
        // 放大后热点落在 view 中心
        double newPanX = -offsetX * scaleRatio;
        double newPanY = -offsetY * scaleRatio;
        beginCloseupTransition(newPanX, newPanY, newZoom);
    }

    /** 返回原状：回到放大前（overview）捕获的 view。 */
    private void beginCloseupReturn() {
        if (!overviewCaptured) return;
        beginCloseupTransition(overviewPanX, overviewPanY, overviewZoom);
    }

    /**
     * Starts a 300 ms pan and zoom transition from the current values; the yaw and pitch fields
     * are not changed here.
     */
    private void beginCloseupTransition(double targetPanX, double targetPanY, double targetZoom) {
        closeupStartPanX = panX;
        closeupStartPanY = panY;
        closeupStartZoom = zoom;
        closeupTargetPanX = targetPanX;
        closeupTargetPanY = targetPanY;
        closeupTargetZoom = targetZoom;
        closeupAnimStartMillis = System.currentTimeMillis();
    }

    /** 切换槽位前调用：从当前槽位的视角开始过渡，并开启焦点跟踪窗口。 */
    private void beginRefitViewTransform() {
        // 换槽位时收起筛选浮层
        filterPopupOpen = false;
        // Must run before selectedSlot changes, because the current slot becomes the starting view
        // of the 250 ms blend.
        refitViewFromType = selectedSlot != null ? selectedSlot : AttachmentType.NONE;
        refitViewTransformStartMillis = System.currentTimeMillis();
        // Opens a 900 ms window during which updateSlotFocus keeps pulling the selected hotspot
        // toward the centre.
        focusTrackEnd = refitViewTransformStartMillis + FOCUS_TRACK_MS;
    }

    // 槽位焦点：叠加在用户平移 (panX/Y) 之上
    private double focusX = 0.0;
    /**
     * Focus offset added on top of the pan; only updateSlotFocus changes it, and only inside the
     * tracking window.
     */
    private double focusY = 0.0;
    /**
     * End of the tracking window; dragging or panning sets it to 0, which ends tracking at once.
     */
    private long focusTrackEnd = 0L;

    /** 槽位视角转角上限：超过时按比例缩小旋转。 */
    private static final double VIEW_ANGLE_CAP_DEG = 50.0;

    /** 选中槽位时的额外放大倍数。 */
    private static final float SLOT_ZOOM_BOOST = 1.7f;

    /** 每帧把选中槽位的热点拉向中心；未选中时焦点衰减。 */
    private void updateSlotFocus(int centerX, int centerY) {
        // 跟踪窗口外不再调整焦点
        if (System.currentTimeMillis() > focusTrackEnd) return;
        // With no slot selected, the focus shrinks by 20% per frame while the window lasts, so 100
        // becomes 80, then 64.
        if (selectedSlot == null) {
            focusX *= 0.8;
            focusY *= 0.8;
            return;
        }
        float[] pos = hotspotScreenPos.get(selectedSlot);
        if (pos == null) return;
        // Each frame moves the focus by a quarter of the remaining gap: a hotspot 100 pixels right
        // of centre shifts the focus by -25. The result is clamped to 45% of the screen size, ±216
        // on a 480-wide screen.
        double targetX = centerX - pos[0];
        double targetY = centerY - pos[1];
        focusX = Math.max(-width * 0.45, Math.min(width * 0.45, focusX + targetX * 0.25));
        focusY = Math.max(-height * 0.45, Math.min(height * 0.45, focusY + targetY * 0.25));
    }

    /** 节点路径的逆变换：用于把枪身朝向切换到该节点的视角。 */
    private static Matrix4f getPositioningNodeInverse(List<BedrockPart> nodePath) {
        // Walks the path from the last node to the first, rotating by each part's angles and then
        // translating by its negated position in sixteenths; the root part also gets the 1.5 lift.
        Matrix4f resultMat = new Matrix4f();
        resultMat.identity();
        if (nodePath == null) return resultMat;
        for (int i = nodePath.size() - 1; i >= 0; i--) {
            BedrockPart part = nodePath.get(i);
            resultMat.rotate(Axis.XP.rotation(part.xRot));
            resultMat.rotate(Axis.YP.rotation(part.yRot));
            resultMat.rotate(Axis.ZP.rotation(part.zRot));
            if (part.getParent() != null) {
                resultMat.translate(-part.x / 16f, -part.y / 16f, -part.z / 16f);
            } else {
                resultMat.translate(-part.x / 16f, 1.5f - part.y / 16f, -part.z / 16f);
            }
        }
        return resultMat;
    }

    /** 应用槽位视角矩阵：在上一个与当前槽位的视角之间按过渡进度插值。 */
    private void applyRefitViewTransform(PoseStack pose, BedrockGunModel model) {
        // Blends from the previous slot's view to the current one over 250 ms; no slot means the
        // identity matrix.
        AttachmentType toType = selectedSlot != null ? selectedSlot : AttachmentType.NONE;
        long elapsed = System.currentTimeMillis() - refitViewTransformStartMillis;
        float t = easeOutCubic(Mth.clamp(elapsed / 250f, 0f, 1f));
        Matrix4f fromM = scaledViewMatrix(model, refitViewFromType);
        Matrix4f toM = scaledViewMatrix(model, toType);
        // Rotation and translation are blended separately, so the halfway view is a proper rigid
        // pose rather than an average of matrices.
        Matrix4f finalMat = blendRigid(fromM, toM, t);
        debugViewAngleDeg = (float) Math.toDegrees(2.0 * Math.acos(Math.min(1.0, Math.abs(finalMat.getNormalizedRotation(new Quaternionf()).w))));
        // The blended matrix is applied around a pivot 1.5 units up, the same height as the model
        // lift.
        pose.translate(0f, 1.5f, 0f);
        pose.mulPose(finalMat);
        pose.translate(0f, -1.5f, 0f);
    }

    /** 当前视角矩阵的旋转角（度），调试用。 */
    private float debugViewAngleDeg = 0f;

    /** 当前放大倍数：无槽位 1.0，选中槽位 SLOT_ZOOM_BOOST，随视角过渡插值。 */
    private float viewZoomBoost() {
        // Moving from no slot to a slot, at 125 ms the eased t is 0.875 and the boost is 1 + 0.7 *
        // 0.875 = 1.6125.
        long e = System.currentTimeMillis() - refitViewTransformStartMillis;
        float t = easeOutCubic(Mth.clamp(e / 250f, 0f, 1f));
        float fromB = refitViewFromType == AttachmentType.NONE ? 1.0f : SLOT_ZOOM_BOOST;
        float toB = selectedSlot == null ? 1.0f : SLOT_ZOOM_BOOST;
        return fromB + (toB - fromB) * t;
    }

    /** 槽位视角矩阵：转角超过上限时按比例向恒等矩阵缩小。 */
    private static Matrix4f scaledViewMatrix(BedrockGunModel model, AttachmentType type) {
        // An 80-degree slot view is scaled by 50/80 = 0.625 toward the identity, leaving a
        // 50-degree turn; the translation shrinks by the same factor.
        Matrix4f full = refitViewNodeInverseOrIdentity(model, type);
        Quaternionf q = full.getNormalizedRotation(new Quaternionf());
        // The rotation angle comes from the quaternion's w as 2 * acos(|w|); taking the absolute
        // value picks the shorter of the two equivalent rotations.
        double angle = 2.0 * Math.acos(Math.min(1.0, Math.abs(q.w)));
        double cap = Math.toRadians(VIEW_ANGLE_CAP_DEG);
        float f = (angle <= cap || angle < 1.0e-4) ? 1.0f : (float) (cap / angle);
        return f >= 1.0f ? full : blendRigid(new Matrix4f().identity(), full, f);
    }

    /** 刚体矩阵（平移+旋转）插值：平移线性插值，旋转 slerp。 */
    private static Matrix4f blendRigid(Matrix4f a, Matrix4f b, float t) {
        // Scale and shear in the inputs are dropped: the result is built only from the blended
        // translation and the slerped rotation.
        Quaternionf qa = a.getNormalizedRotation(new Quaternionf());
        Quaternionf qb = b.getNormalizedRotation(new Quaternionf());
        Vector3f ta = a.getTranslation(new Vector3f());
        Vector3f tb = b.getTranslation(new Vector3f());
        Quaternionf q = qa.slerp(qb, t, new Quaternionf());
        Vector3f tr = ta.lerp(tb, t, new Vector3f());
        return new Matrix4f().translation(tr).rotate(q);
    }

    /** 槽位视角的逆变换；无槽位时为恒等。 */
    private static Matrix4f refitViewNodeInverseOrIdentity(BedrockGunModel model, AttachmentType type) {
        // With no slot the view matrix is the identity; otherwise it is built from the model's
        // refit view path for that slot.
        if (type == AttachmentType.NONE) return new Matrix4f().identity();
        return getPositioningNodeInverse(model.getRefitAttachmentViewPath(type));
    }

    /**
     * Unlike beginCloseupTransition, this also animates yaw and pitch back to their base values.
     */
    private void returnToBaseView() {
        // 动画回到基准视图（base*）
        closeupStartPanX = panX;
        closeupStartPanY = panY;
        closeupStartZoom = zoom;
        closeupStartYaw = yaw;
        closeupStartPitch = pitch;
        closeupTargetPanX = basePanX;
        closeupTargetPanY = basePanY;
        closeupTargetZoom = baseZoom;
        closeupTargetYaw = baseYaw;
        closeupTargetPitch = basePitch;
        closeupAnimStartMillis = System.currentTimeMillis();
    }

    private void updateCloseupAnimation() {
        // Idle when the start time is zero; otherwise each render moves the view one step along
        // the transition.
        if (closeupAnimStartMillis == 0L) return;
        long elapsed = System.currentTimeMillis() - closeupAnimStartMillis;
        // After 300 ms the exact targets are written and the animation switches itself off.
        if (elapsed >= CLOSEUP_DURATION_MS) {
            yaw = closeupTargetYaw;
            pitch = closeupTargetPitch;
            panX = closeupTargetPanX;
            panY = closeupTargetPanY;
            zoom = (float) closeupTargetZoom;
            closeupAnimStartMillis = 0L;
            return;
        }
        double progress = (double) elapsed / CLOSEUP_DURATION_MS;
        // Smoothstep eases both ends: linear progress 0.25 becomes 0.15625 and 0.5 stays 0.5.
        progress = smoothstep(progress);
        yaw = (float) lerp(closeupStartYaw, closeupTargetYaw, progress);
        pitch = (float) lerp(closeupStartPitch, closeupTargetPitch, progress);
        panX = lerp(closeupStartPanX, closeupTargetPanX, progress);
        panY = lerp(closeupStartPanY, closeupTargetPanY, progress);
        zoom = (float) lerp(closeupStartZoom, closeupTargetZoom, progress);
    }

    private static double smoothstep(double t) {
        double clamped = Math.max(0.0, Math.min(1.0, t));
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /** 延迟刷新：装卸后立即刷新一次客户端附具缓存，300ms 后再刷新一次。 */
    private long pendingCacheRefreshAtMillis = 0L;

    /**
     * Refreshes immediately and again 300 ms later, so values arriving from the server after the
     * first refresh are still picked up.
     */
    private void refreshClientAttachmentCache() {
        doRefreshClientAttachmentCache();
        pendingCacheRefreshAtMillis = System.currentTimeMillis() + 300L;
    }

    /**
     * Posts the change event for the player's main-hand item, not for the stack at gunSlotIndex.
     */
    private void doRefreshClientAttachmentCache() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        AttachmentPropertyManager.postChangeEvent(player, player.getMainHandItem());
    }

    /** 激光颜色滑块：仅在激光槽且装了可编辑颜色的激光时显示。 */
    private HSVSliderGroup.LaserColorSlider hueSlider;
    /**
     * Created and removed together with the hue slider; both are present or both are null.
     */
    private HSVSliderGroup.LaserColorSlider saturationSlider;
    /**
     * Slot the sliders were built for, or null; a change triggers a rebuild.
     */
    private AttachmentType laserSlidersFor;

    /**
     * Sliders are shown only on the laser slot when the equipped or built-in laser allows colour
     * editing; the widgets are rebuilt only when that decision changes.
     */
    private void updateLaserSliders(ItemStack gunStack) {
        AttachmentType desired = null;
        if (this.selectedSlot == AttachmentType.LASER) {
            IGun gun = IGun.getIGunOrNull(gunStack);
            if (gun != null) {
                ItemStack laser = resolveEquippedAttachment(gun, gunStack, AttachmentType.LASER);
                if (!laser.isEmpty() && laser.getItem() instanceof IAttachment iAttachment) {
                    boolean editable = TimelessAPI.getClientAttachmentIndex(iAttachment.getAttachmentId(laser))
                            .map(ClientAttachmentIndex::getLaserConfig)
                            .map(LaserConfig::canEdit).orElse(false);
                    if (editable) desired = AttachmentType.LASER;
                }
            }
        }
        // When the decision matches the current state, the existing widgets stay, so a drag in
        // progress is not interrupted.
        if (this.laserSlidersFor == desired) return;
        if (this.hueSlider != null) {
            this.removeWidget(this.hueSlider);
            this.removeWidget(this.saturationSlider);
            this.hueSlider = null;
            this.saturationSlider = null;
        }
        this.laserSlidersFor = desired;
        if (desired != null) {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            int width = 120;
            int height = 16;
            int x = this.width / 2 - width / 2;
            // 滑块位于底部按钮上方；离开激光槽时由 updateLaserSliders 自动移除。
            int y = this.viewportBottom() - 62;
            // The slider group receives the inventory and the screen's hotbar index, and is
            // positioned once; later window resizes do not move it.
            HSVSliderGroup group = new HSVSliderGroup(x, y, width, height,
                    player.getInventory(), gunSlotIndex, desired);
            this.hueSlider = group.getHueSlider();
            this.saturationSlider = group.getSaturationSlider();
            this.addRenderableWidget(this.hueSlider);
            this.addRenderableWidget(this.saturationSlider);
        }
    }

    /**
     * The first call sends the laser colour, redraws the gun, flushes a pending cache refresh and
     * starts the closing animation. A second call during closing, or render once the animation has
     * finished, closes the screen for real.
     */
    @Override
    public void onClose() {
        // 首次关闭只启动关闭动画；动画播完后 render 再调用一次，这时才真正关闭。
        if (closing) {
            super.onClose();
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            ItemStack gun = getCurrentGunStack();
            if (!gun.isEmpty() && (gun.getItem() instanceof IGun)) {
                // 同步激光颜色并重新掏枪
                PacketDistributor.sendToServer(new ClientMessageLaserColor(gun, this.gunSlotIndex));
                // Draws the gun again for the local player now that editing is done.
                IClientPlayerGunOperator.fromLocalPlayer(player).draw(gun);
            }
        }
        // 关闭前立即执行未到期的延迟刷新
        if (pendingCacheRefreshAtMillis != 0L) {
            doRefreshClientAttachmentCache();
            pendingCacheRefreshAtMillis = 0L;
        }
        // From here on render plays the reverse animation, and the screen goes away after
        // CLOSING_DURATION_MS.
        closing = true;
        closingStartMillis = System.currentTimeMillis();
    }

    /**
     * Click priority: sliders, scope preview, scope toggle, tracer, diagrams toggle, slot bar,
     * panel, hotspots, then rotate or pan. Each branch that handles the click returns, so later
     * ones never see it.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 激光颜色滑块优先
        if (this.hueSlider != null && (this.hueSlider.isMouseOver(mouseX, mouseY) || this.saturationSlider.isMouseOver(mouseX, mouseY))) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // A press inside the preview box only prepares; mouseReleased decides between a drag and a
        // click.
        if (this.scopePreviewVisible && mouseX >= scopePreviewRect[0] && mouseX <= scopePreviewRect[2]
                && mouseY >= scopePreviewRect[1] && mouseY <= scopePreviewRect[3]) {
            // 按下只准备：起拖 or 等松手判点击
            if (button == 0) {
                scopePreviewDragging = true;
                scopePreviewDragMoved = false;
                scopePreviewGrabX = mouseX - scopePreviewRect[0];
                scopePreviewGrabY = mouseY - scopePreviewRect[1];
            }
            return true;
        }
        // The scope toggle is saved right away, so the choice survives a restart.
        if (button == 0 && gunHasScopeSlot(getCurrentGunStack()) && this.isHoveringScopeToggle(mouseX, mouseY)) {
            // 光学预览开关
            SCOPE_VIEW_ON = !SCOPE_VIEW_ON;
            saveScopePrefs();
            return true;
        }
        // The tracer handler may return false after closing its popup; the click then continues
        // below.
        if (this.clickTracer(mouseX, mouseY, button)) {
            return true;
        }
        ItemStack gunStack = getCurrentGunStack();
        int rightEdge = viewportRight();
        // 面板命中按完全滑入后的位置计算
        int scaledWidth = Math.round(PANEL_WIDTH * uiScale);
        // Uses the fully slid-in panel position, so clicks during the slide-in map to where the
        // panel will settle.
        int panelX = rightEdge - scaledWidth;
        double localMouseX = (mouseX - panelX) / uiScale;
        double localMouseY = (mouseY - viewportY) / uiScale;
        boolean panelWasOpen = selectedSlot != null;
        // The diagrams link reacts to every mouse button.
        if (isHoveringDiagramsToggle(mouseX, mouseY)) {
            showDiagrams = !showDiagrams;
            return true;
        }
        if (button == 0) {
            // 顶部槽位栏：点哪个直接切到哪个槽位
            AttachmentType quickslot = slotBarHit(mouseX, mouseY);
            // Clicking the already selected slot changes nothing but still swallows the click.
            if (quickslot != null) {
                if (quickslot != selectedSlot) selectSlot(quickslot, gunStack);
                return true;
            }
        }
        // With the panel open, presses at or right of its left edge are handled as panel clicks
        // and never reach the hotspots.
        if (selectedSlot != null) {
            // 面板区点击：处理面板内交互（按钮 / 筛选 / 列表）
            if (mouseX >= panelX) {
                // 面板内一律用 scale 后的局部坐标。
                if (isHoveringPanelCloseButton(localMouseX, localMouseY)) {
                    // The close button only clears the slot; the panel disappears because
                    // renderPanel is no longer called.
                    beginRefitViewTransform();
                    selectedSlot = null;
                    return true;
                }
                int searchYLocal = 22;
                // The search box row swallows clicks, so they do not reach the list or start a
                // drag.
                if (localMouseY >= searchYLocal && localMouseY <= searchYLocal + 14) {
                    return true; // 点中搜索框：吞掉点击
                }
                // Adapter and chip clicks are ignored while the filter popup is open.
                if (!filterPopupOpen && clickAdapter(localMouseX, localMouseY)) return true;
                if (!filterPopupOpen && clickScopeChip(localMouseX, localMouseY)) return true;
                // The 12 px height is the one drawn for the button.
                if (availablePacks.size() > 1 && localMouseY >= FILTER_ROW_Y && localMouseY <= FILTER_ROW_Y + 12 && localMouseX >= 8 && localMouseX <= PANEL_WIDTH - 8) {
                    // Toggling the popup resets its scroll to the top.
                    filterPopupOpen = !filterPopupOpen;
                    filterPopupScroll = 0;
                    return true;
                }
                // While the popup is open every panel click is consumed; a click outside it only
                // closes it.
                if (filterPopupOpen) {
                    if (!clickFilterPopup(localMouseX, localMouseY)) filterPopupOpen = false;
                    return true; // 浮层开着时点击不穿透到列表
                }
                // Row positions mirror renderPanel: list top minus scroll, then the optional top
                // row with its 2-unit gap.
                float listTop = listTop() - scrollOffset;
                IGun gun = IGun.getIGunOrNull(gunStack);
                ItemStack current = gun != null ? gun.getAttachment(registries(), gunStack, selectedSlot) : ItemStack.EMPTY;
                if (!current.isEmpty()) {
                    // Creative mode sends its own unequip message; survival sends the library's
                    // unload message.
                    if (isHoveringRow(localMouseX, localMouseY, listTop)) {
                        LocalPlayer player = Minecraft.getInstance().player;
                        if (player != null && player.getAbilities().instabuild) {
                            // 创造：专用卸下消息
                            PacketDistributor.sendToServer(new ClientMessageCreativeUnequipAttachment(gunSlotIndex, selectedSlot));
                        } else {
                            // 生存：正常卸下
                            PacketDistributor.sendToServer(new ClientMessageUnloadAttachment(gunSlotIndex, selectedSlot));
                        }
                        // Refreshes the cache and rebuilds both lists at once; the ownedSignature
                        // check and the delayed refresh catch the server's later update.
                        refreshClientAttachmentCache();
                        rebuildCandidateSlots(gunStack, selectedSlot);
                        rebuildAllCompatibleCandidates(gunStack, selectedSlot);
                        return true;
                    }
                    listTop += ROW_HEIGHT + 2;
                } else if (previewOverrides.containsKey(selectedSlot)) {
                    // 预览态：点顶行"停止预览"——只清掉该槽位的预览覆盖。
                    if (isHoveringRow(localMouseX, localMouseY, listTop)) {
                        // Stopping a preview only removes the override; nothing is sent to the
                        // server.
                        previewOverrides.remove(selectedSlot);
                        return true;
                    }
                    listTop += ROW_HEIGHT + 2;
                }
                List<Integer> owned = filteredCandidates(gunStack);
                for (int i = 0; i < owned.size(); i++) {
                    float rowY = listTop + i * ROW_HEIGHT;
                    if (isHoveringRow(localMouseX, localMouseY, rowY)) {
                        // Any preview on this slot is dropped before the real install is
                        // requested, so the model does not keep showing it.
                        previewOverrides.remove(selectedSlot);
                        // The message carries the inventory slot of the chosen attachment, the
                        // gun's hotbar slot and the target slot type.
                        PacketDistributor.sendToServer(new ClientMessageRefitGun(owned.get(i), gunSlotIndex, selectedSlot));
                        // 装上后刷新附具缓存与候选列表
                        refreshClientAttachmentCache();
                        rebuildCandidateSlots(gunStack, selectedSlot);
                        rebuildAllCompatibleCandidates(gunStack, selectedSlot);
                        return true;
                    }
                }
                listTop += owned.size() * ROW_HEIGHT;
                List<ResourceLocation> notOwned = filteredCompatibleNotOwned();
                for (int i = 0; i < notOwned.size(); i++) {
                    float rowY = listTop + i * ROW_HEIGHT;
                    if (isHoveringRow(localMouseX, localMouseY, rowY)) {
                        ResourceLocation pickedId = notOwned.get(i);
                        LocalPlayer localPlayer = Minecraft.getInstance().player;
                        // Creative mode equips the unowned attachment by id. In survival the click
                        // sets or replaces the slot's preview, except on the module slot.
                        if (localPlayer != null && localPlayer.getAbilities().instabuild) {
                            // 创造：直接装上
                            PacketDistributor.sendToServer(new ClientMessageCreativeEquipAttachment(gunSlotIndex, selectedSlot, pickedId));
                            refreshClientAttachmentCache();
                            rebuildCandidateSlots(gunStack, selectedSlot);
                            rebuildAllCompatibleCandidates(gunStack, selectedSlot);
                        } else if (!"MODULE".equals(selectedSlot.name())) {
                            // 生存：预览该附具，覆盖该槽位已有的预览；模块槽位不预览
                            previewOverrides.put(selectedSlot, pickedId);
                        }
                        return true;
                    }
                }
                // Every click inside the panel area is consumed, even one that hits no row.
                return true;
            }
            // 点在面板外：松手时若没有拖动则收起面板（点中热点时会取消）。
            pendingOutsideClickClose = true;
            // The press position is kept so mouseReleased can tell a click from a drag.
            mouseDownX = mouseX;
            mouseDownY = mouseY;
        }
        // Hotspot hits use positions from the last render; picking one cancels the pending outside
        // close.
        if (button == 0) {
            for (Map.Entry<AttachmentType, float[]> entry : hotspotScreenPos.entrySet()) {
                float[] pos = entry.getValue();
                if (isHovering(Math.round(pos[0]), Math.round(pos[1]), (int) mouseX, (int) mouseY)) {
                    // 点中热点：切换到该槽位
                    pendingOutsideClickClose = false;
                    beginRefitViewTransform();
                    selectedSlot = entry.getKey();
                    panelSlideStartMillis = System.currentTimeMillis();
                    searchQuery = "";
                    scrollOffset = 0;
                    rebuildCandidateSlots(gunStack, selectedSlot);
                    rebuildAllCompatibleCandidates(gunStack, selectedSlot);
                    return true;
                }
            }
            // 其它位置：左键拖拽旋转
            dragging = true;
            // Any other left press starts rotating and is consumed.
            lastDragX = mouseX;
            lastDragY = mouseY;
            return true;
        }
        // Right presses anywhere outside the panel start panning.
        if (button == 1) {
            // 右键：拖动平移枪模
            panning = true;
            lastPanX = mouseX;
            lastPanY = mouseY;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * A pending outside close needs less than 4 pixels of movement: a 3 by 3 move gives 18, which
     * counts as a drag.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (pendingOutsideClickClose) {
            // 按下与松开距离在 4px 内才算点击，否则视为拖拽。
            double dx = mouseX - mouseDownX;
            double dy = mouseY - mouseDownY;
            if (dx * dx + dy * dy < 16.0) {
                beginRefitViewTransform();
                selectedSlot = null;
            }
            pendingOutsideClickClose = false;
        }
        // A preview drag that moved saves the new position; one that did not move advances the
        // magnification step.
        if (scopePreviewDragging) {
            scopePreviewDragging = false;
            if (scopePreviewDragMoved) {
                saveScopePrefs();    // 拖完记住位置
            } else {
                scopePreviewStep++;  // 未移动 = 点击 → 切下一个倍率
            }
            return true;
        }
        // Any release ends both rotating and panning, whichever button started them.
        dragging = false;
        panning = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * A preview drag takes priority over rotation and panning, and stores the box position as
     * viewport fractions while moving.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (scopePreviewDragging) {
            int box = scopePreviewSize();
            double nx = Mth.clamp(mouseX - scopePreviewGrabX, viewportX + 2, viewportRight() - box - 2);
            double ny = Mth.clamp(mouseY - scopePreviewGrabY, viewportY + 2, viewportBottom() - box - 2);
            // Any movement at all, even one pixel, turns the release into a drag.
            if (Math.abs(nx - scopePreviewRect[0]) + Math.abs(ny - scopePreviewRect[1]) > 0) {
                scopePreviewDragMoved = true;
            }
            // A box at x 576 in a 960-wide viewport at the origin is saved as 0.6.
            SCOPE_FX = (float) ((nx - viewportX) / viewportWidth);
            SCOPE_FY = (float) ((ny - viewportY) / viewportHeight);
            return true;
        }
        // Manual rotation or panning cancels a running view transition, so the user's input is not
        // overwritten.
        if (dragging || panning) {
            // 手动操作视角时打断正在跑的视角动画。
            closeupAnimStartMillis = 0L;
        }
        if (dragging) {
            // Half a degree per pixel: a 40-pixel drag turns the model 20 degrees.
            yaw += (float) (mouseX - lastDragX) * 0.5f;
            pitch += (float) (mouseY - lastDragY) * 0.5f;
            // Pitch stays within ±89 degrees, so the model never flips over.
            pitch = Math.max(-89f, Math.min(89f, pitch));
            focusTrackEnd = 0L; // 手动转视角时停止焦点跟踪
            // 拖拽时同步更新基准视图
            baseYaw = yaw;
            basePitch = pitch;
            lastDragX = mouseX;
            lastDragY = mouseY;
            return true;
        }
        if (panning) {
            focusTrackEnd = 0L;
            // Panning follows the mouse one to one in screen pixels.
            panX += mouseX - lastPanX;
            panY += mouseY - lastPanY;
            basePanX = panX;
            basePanY = panY;
            lastPanX = mouseX;
            lastPanY = mouseY;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * The wheel zooms when no slot is selected, scrolls the popup while it is open, and otherwise
     * scrolls the list.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel events over the tracer popup are swallowed and change nothing.
        if (tracerPopupOpen && inRect(tracerPopupRect, mouseX, mouseY)) {
            return true; // 弹窗内滚轮不传递
        }
        if (selectedSlot == null) {
            // 滚轮缩放：停下当前视角动画，防止 zoom 被动画拉回去。
            closeupAnimStartMillis = 0L;
            // Each notch adds 4 to the zoom, within 10 to 200.
            zoom = Math.max(10f, Math.min(200f, zoom + (float) scrollY * 4f));
            // 滚轮调整后的 zoom 作为新的基准视图。
            baseZoom = zoom;
        } else if (filterPopupOpen) {
            // The popup scrolls one row, 14 units, per notch.
            filterPopupScroll = Mth.clamp(filterPopupScroll - (int) (scrollY * POPUP_ROW_HEIGHT), 0, popupMaxScroll());
        } else {
            // The list scrolls one row per notch; only the lower limit is applied here, and
            // renderPanel clamps the upper one.
            scrollOffset -= (int) (scrollY * ROW_HEIGHT);
            if (scrollOffset < 0) scrollOffset = 0;
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Every typed character goes into the search while the panel is open, up to 32 characters;
        // the scroll resets because the list changes.
        if (selectedSlot != null && searchQuery.length() < 32) {
            searchQuery += codePoint;
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Escape first closes the tracer popup; arrow and page keys scroll the list, and Backspace
     * edits the search while a slot is selected.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (tracerPopupOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // ESC 先关曳光弹弹窗，再按一次才关闭界面。
            tracerPopupOpen = false;
            return true;
        }
        if (selectedSlot != null && (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP
                || keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN)) {
            // Arrow keys move one row (20 units) and page keys six rows (120 units).
            int delta = (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) ? 120 : 20;
            // 下箭头 / PageDown 向下，上箭头 / PageUp 向上。
            int direction = (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) ? 1 : -1;
            // Clamped with the maximum from the last draw, so keyboard scrolling never passes the
            // end of the list.
            scrollOffset = Mth.clamp(scrollOffset + direction * delta, 0, Math.max(0, lastMaxScroll));
            return true;
        }
        // Backspace removes the last character of the query.
        if (selectedSlot != null && keyCode == GLFW.GLFW_KEY_BACKSPACE && !searchQuery.isEmpty()) {
            searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
            scrollOffset = 0;
            return true;
        }
        // Everything else, including Escape without the popup, goes to the parent, which calls
        // onClose and so starts the closing animation.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
