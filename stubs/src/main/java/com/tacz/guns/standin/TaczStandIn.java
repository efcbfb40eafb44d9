// Part of the stand-in TACZ (no TACZ class): loads the guns, attachments, slot adapters and packs from the run
// folder's tacz-data.json, registers TACZ's items, payloads and refit key, and makes stacks by id.
package com.tacz.guns.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.client.input.RefitKey;
import com.tacz.guns.client.resource.ClientAssetsManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.item.GunItem;
import com.tacz.guns.network.message.ClientMessageLaserColor;
import com.tacz.guns.network.message.ClientMessageRefitGun;
import com.tacz.guns.network.message.ClientMessageSetSlotAdapter;
import com.tacz.guns.network.message.ClientMessageUnloadAttachment;
import com.tacz.guns.network.message.ServerMessageRefreshRefitScreen;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.index.CommonSlotAdapterIndex;
import com.tacz.guns.resource.pojo.SlotAdapterIndexPOJO;
import com.tacz.guns.resource.pojo.data.gun.Bolt;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TaczStandIn {
    public static final String DATA_FILE = "tacz-data.json";
    public static final GunItem GUN_ITEM = new GunItem();
    public static final AttachmentItem ATTACHMENT_ITEM = new AttachmentItem();
    public static final Map<ResourceLocation, CommonGunIndex> GUNS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, GunDisplayInstance> GUN_DISPLAYS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, CommonAttachmentIndex> ATTACHMENTS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, ClientAttachmentIndex> CLIENT_ATTACHMENTS = new LinkedHashMap<>();
    public static final Map<ResourceLocation, CommonSlotAdapterIndex> SLOT_ADAPTERS = new LinkedHashMap<>();
    /** The data file as last read; other mods' stand-ins keep their state in it too (scope ranges, gun skins). */
    public static JsonObject data = new JsonObject();
    private static boolean keyListening;

    private TaczStandIn() {}

    /**
     * Reads runDir/tacz-data.json: {"packs": {namespace: {"name"}}, "guns": {id: gun}, "attachments": {id: attachment},
     * "adapters": {id: {"name", "allow"}}} (see CommonGunIndex, CommonAttachmentIndex, ClientAttachmentIndex); a gun
     * with a "model" (a BedrockModel node) gets a display. Registers the gun and attachment items and, once, the
     * refit key's listener on the game bus.
     */
    public static void load(Path runDir) throws IOException {
        JsonObject json;
        try (Reader reader = Files.newBufferedReader(runDir.resolve(DATA_FILE))) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        data = json;
        GUNS.clear();
        GUN_DISPLAYS.clear();
        ATTACHMENTS.clear();
        CLIENT_ATTACHMENTS.clear();
        SLOT_ADAPTERS.clear();
        ClientAssetsManager.INSTANCE.packInfo().clear();
        json.getAsJsonObject("packs").entrySet().forEach(e -> ClientAssetsManager.INSTANCE.packInfo()
                .put(e.getKey(), new ClientAssetsManager.PackInfo(e.getValue().getAsJsonObject().get("name").getAsString())));
        json.getAsJsonObject("attachments").entrySet().forEach(e -> {
            ResourceLocation id = ResourceLocation.parse(e.getKey());
            CommonAttachmentIndex index = new CommonAttachmentIndex(e.getValue().getAsJsonObject());
            ATTACHMENTS.put(id, index);
            CLIENT_ATTACHMENTS.put(id, new ClientAttachmentIndex(id, index.getType(), e.getValue().getAsJsonObject()));
        });
        json.getAsJsonObject("adapters").entrySet().forEach(e -> SLOT_ADAPTERS.put(ResourceLocation.parse(e.getKey()),
                new CommonSlotAdapterIndex(new Gson().fromJson(e.getValue(), SlotAdapterIndexPOJO.class))));
        json.getAsJsonObject("guns").entrySet().forEach(e -> {
            ResourceLocation id = ResourceLocation.parse(e.getKey());
            JsonObject gun = e.getValue().getAsJsonObject();
            GUNS.put(id, new CommonGunIndex(gun));
            if (gun.has("model")) GUN_DISPLAYS.put(id, new GunDisplayInstance(id, gun.getAsJsonObject("model")));
        });
        Item.register(GUN_ITEM);
        Item.register(ATTACHMENT_ITEM);
        if (!keyListening) {
            keyListening = true;
            NeoForge.EVENT_BUS.addListener(InputEvent.Key.class, RefitKey::onKeyPress);
        }
        System.out.println("[tacz] loaded " + GUNS.size() + " guns, " + ATTACHMENTS.size() + " attachments, "
                + SLOT_ADAPTERS.size() + " slot adapters from " + runDir.resolve(DATA_FILE));
    }

    /** TACZ's payloads, for the stand-in game's RegisterPayloadHandlersEvent. */
    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToServer(ClientMessageRefitGun.TYPE, ClientMessageRefitGun.STREAM_CODEC, ClientMessageRefitGun::handle);
        registrar.playToServer(ClientMessageUnloadAttachment.TYPE, ClientMessageUnloadAttachment.STREAM_CODEC, ClientMessageUnloadAttachment::handle);
        registrar.playToServer(ClientMessageLaserColor.TYPE, ClientMessageLaserColor.STREAM_CODEC, ClientMessageLaserColor::handle);
        registrar.playToServer(ClientMessageSetSlotAdapter.TYPE, ClientMessageSetSlotAdapter.STREAM_CODEC, ClientMessageSetSlotAdapter::handle);
        registrar.playToClient(ServerMessageRefreshRefitScreen.TYPE, ServerMessageRefreshRefitScreen.STREAM_CODEC, ServerMessageRefreshRefitScreen::handle);
    }

    /** TACZ's key mappings, for the stand-in game's RegisterKeyMappingsEvent. */
    public static List<KeyMapping> keyMappings() {
        return List.of(RefitKey.REFIT_KEY);
    }

    /** A stack of the gun or attachment with this id (a gun with a round in the barrel unless its bolt is open), or of a registered item. */
    public static ItemStack createStack(ResourceLocation id) {
        CommonGunIndex gun = GUNS.get(id);
        if (gun != null) {
            ItemStack stack = new ItemStack(GUN_ITEM, 1);
            stack.data().put(GunItem.GUN_ID_TAG, id);
            stack.data().put(GunItem.BULLET_IN_BARREL_TAG, gun.getGunData().getBolt() != Bolt.OPEN_BOLT);
            return stack;
        }
        if (ATTACHMENTS.containsKey(id)) return AttachmentItemBuilder.create().setId(id).build();
        Item item = Item.REGISTRY.get(id);
        if (item == null) throw new IllegalArgumentException("unknown gun, attachment or item " + id);
        return new ItemStack(item, 1);
    }

    /** Whether the local player is charging a shot (blocks the refit key). */
    public static void setCharging(boolean charging) {
        IClientPlayerGunOperator.LocalGunOperator.charging = charging;
    }
}
