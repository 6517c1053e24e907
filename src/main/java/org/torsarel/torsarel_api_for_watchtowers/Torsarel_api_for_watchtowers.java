/*
 * Builds worldgen JSON for two watchtower structures, "fresh" and "abandoned", and registers their
 * settings through torsarel_api. The constructor fills per-language description texts and obtains
 * the API when that mod is loaded. If the API is found, it creates the config under the
 * watchtower_building id and registers the mod. onConfigLoaded then copies config switches into
 * static fields. getResources, handleResource and isResourceListened name the six JSON paths, and
 * getJson builds each file's text from those fields plus live config values. All state is static,
 * so the template-name setters and config loading must happen before getJson for their values to
 * show in the output.
 */
package org.torsarel.torsarel_api_for_watchtowers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.events.Comment;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.torsarel.torsarel_api.Torsarel_api;
import org.torsarel.torsarel_api.torsarel_api_main;
import org.slf4j.Logger;

/**
 * Adapter that feeds watchtower_building structure settings and generated worldgen JSON through
 * torsarel_api.
 */
@Mod(Torsarel_api_for_watchtowers.MODID)
public class Torsarel_api_for_watchtowers {
    /**
     * This id is used only to filter config-loading events and to prefix log lines; config keys,
     * structure ids and pool names use originalMODID instead.
     */
    public static final String MODID = "torsarel_api_for_watchtowers";
    public static final String originalMODID = "watchtower_building";
    public static final String configName = "AbandonedWatchTowers";

    public static final String modMainFile = "org.torsarel.torsarel_api_for_watchtowers.Torsarel_api_for_watchtowers";
    private final static Gson GSON = new Gson();
    private final static Logger LOGGER = Torsarel_api.LOGGER;

    /**
     * Stays null when torsarel_api is not loaded, and in that case the constructor creates no
     * config and registers nothing.
     */
    public static Object TorsarelAPInstance = null;
    /**
     * Holds the API object's public one-String getValue method, found by reflection once the API
     * instance is known; a missing method aborts construction with a RuntimeException.
     */
    public static Method getValue = null;
    /**
     * Starts true so the constructor's own messages are logged; onConfigLoaded replaces it with
     * the API's debug flag.
     */
    public static boolean debugMode = true;

    /**
     * Template locations written into each template pool's single element; SetFreshTowerName and
     * SetAbandonedTowerName replace them and only affect JSON built afterwards.
     */
    public static String freshTowerStructureName = "watchtower_building:f_watchtower";
    public static String abandonedTowerStructureName = "watchtower_building:a_watchtower";

    /**
     * Mirrors the inverse of DisableStructures after config load; when false, both structure files
     * are built with an empty biome list.
     */
    public static boolean spawnStructures = true;
    /**
     * Only the fresh watchtower depends on this flag; the abandoned one ignores it.
     */
    public static boolean spawnRegularVersions = false;
    public static boolean spawnTemplateStructures = true;

    /**
     * Becomes true only when the API version is 2 or higher, and the UseCustomStructureType
     * setting can only turn it off again, never on.
     */
    public static boolean useNewStructuresType = false;
    public static String customStructuresType = "torsarel_api:torsarel_structures_extra";

    /**
     * Directories handed out by getResources; handleResource expands each one into its two JSON
     * file paths.
     */
    public static List<String> listOfResources = List.of(
            "worldgen/structure",
            "worldgen/structure_set",
            "worldgen/template_pool"
    );
    /**
     * Full paths checked by isResourceListened, which is an exact membership test, so a path with
     * any other spelling or prefix is not matched.
     */
    public static List<String> listOfResourcesToReturn = List.of(
            "worldgen/structure/abandoned_watchtower.json",
            "worldgen/structure_set/abandoned_watchtower.json",
            "worldgen/template_pool/abandoned_watchtower.json",
            "worldgen/structure/fresh_watchtower.json",
            "worldgen/structure_set/fresh_watchtower.json",
            "worldgen/template_pool/fresh_watchtower.json"
    );

    /**
     * Replaced by the API's language when the API is found; getText falls back to the English map
     * for any language not in translations.
     */
    public static String language = "en_us";

    /**
     * Maps a language code to its key-to-text map; filled in the constructor before createConfig
     * so the setting descriptions resolve.
     */
    public static final Map<String, Map<String, String>> translations = new HashMap<>();
    public static final Map<String, String> enTranslations = new HashMap<>();
    public static final Map<String, String> ruTranslations = new HashMap<>();
    public static final Map<String, String> itTranslations = new HashMap<>();

    public Torsarel_api_for_watchtowers() {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        IEventBus bus = context.getModEventBus();
        // The instance goes on the global Forge bus, while the config listener goes on this mod's
        // own event bus, where config loading events are posted.
        MinecraftForge.EVENT_BUS.register(this);
        bus.addListener(this::onConfigLoaded);

        enTranslations.put("description1", "Average distance between two neighboring generation attempts.");
        enTranslations.put("description2", "Minimum distance between two neighboring attempts.");
        enTranslations.put("description3", "Defines the list of biomes where this structure can spawn.");
        enTranslations.put("description4", "Turn off all structures?");
        enTranslations.put("description5", "Whether the structure will appear.");
        enTranslations.put("description6", "Include undefined structures. (structures that originally had only a template or the author did not add their appearance)");
        // These two keys map to themselves in every language, so the settings show the key text as
        // their description.
        enTranslations.put("description:enable_regular_structures", "description:enable_regular_structures");
        enTranslations.put("description:use_custom_structure_type", "description:use_custom_structure_type");

        ruTranslations.put("description1", "Среднее расстояние между двумя соседними попытками генерации.");
        ruTranslations.put("description2", "Минимальное расстояние между двумя соседними попытками.");
        ruTranslations.put("description3", "Биомы в которых будут появляться эта структура.");
        ruTranslations.put("description4", "Выключить все структуры?");
        ruTranslations.put("description5", "Будет ли появляться структура.");
        ruTranslations.put("description6", "Включить недобавленные структуры. (структуры у которых изначально была только заготовка или автор не добавил их появление)");
        ruTranslations.put("description:enable_regular_structures", "description:enable_regular_structures");
        ruTranslations.put("description:use_custom_structure_type", "description:use_custom_structure_type");

        itTranslations.put("description1", "Distanza media tra due tentativi di generazione ravvicinati.");
        itTranslations.put("description2", "Distanza minima tra due tentativi di generazione ravvicinati.");
        itTranslations.put("description3", "Definisce la lista di biomi dove puo generarsi questa struttura.");
        itTranslations.put("description4", "Rimuovere ogni struttura?");
        itTranslations.put("description5", "Definisce se la struttura apparirà.");
        itTranslations.put("description6", "Includere strutture indefinite (Strutture che originalmente erano solo template o che lo sviluppatore non ne ha aggiunto l'apparizione)");
        itTranslations.put("description:enable_regular_structures", "description:enable_regular_structures");
        itTranslations.put("description:use_custom_structure_type", "description:use_custom_structure_type");
        translations.put("en_us", enTranslations);
        translations.put("ru_ru", ruTranslations);
        translations.put("it_it", itTranslations);

        if (ModList.get().isLoaded("torsarel_api")) {
            if (debugMode) {
                Debug("mod torsarel_api is founded. access to API...");
            }
            TorsarelAPInstance = Torsarel_api.getAPI();
        } else {
            LOGGER.error("mod torsarel_api is not loaded.");
        }
        if (TorsarelAPInstance != null) {
            try {
                getValue = TorsarelAPInstance.getClass().getMethod("getValue", String.class);
                // Language and version are read before createConfig runs, because getText picks
                // the description language from the language field.
                language = torsarel_api_main.getLanguage();
                int apiVersion = torsarel_api_main.getVersion();
                Debug("API version is " + apiVersion);
                // API version 2 and later switch generated structures to customStructuresType
                // instead of minecraft:jigsaw, unless UseCustomStructureType is off in the config.
                if (apiVersion >= 2) {
                    useNewStructuresType = true;
                }
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Error: " + e);
            }
            Debug("Mod torsarel_api_for_watchtowers (watchtower_building) is loaded");
            // createConfig must come after the translation maps are filled and after language is
            // set, or the descriptions fall back to keys or English.
            createConfig();
            registerMod(context);
        }
    }

    public void onConfigLoaded(final ModConfigEvent.Loading event) {
        // Events for any other mod id are ignored, so only a config whose id equals MODID triggers
        // this update.
        if (!event.getConfig().getModId().equals(MODID)) {
            return;
        }
        // After clearing, getText finds no entry in any map and returns every key unchanged.
        translations.clear();
        itTranslations.clear();
        ruTranslations.clear();
        enTranslations.clear();
        debugMode = torsarel_api_main.isDebugMode();
        // The casts assume each setting comes back as a Boolean; a null or non-Boolean value
        // throws here.
        spawnStructures = !(boolean) getValueMethod("DisableStructures");
        spawnRegularVersions = (boolean) getValueMethod("EnableRegularStructures");
        // Example: with API version 2 and UseCustomStructureType false, this yields false, so
        // structures use minecraft:jigsaw; with version 1 it stays false whatever the setting
        // says.
        useNewStructuresType = useNewStructuresType && (boolean) getValueMethod("UseCustomStructureType");
        if (debugMode) {
            Debug("debug mode enabled.");
            Debug("spawnStructures: " + spawnStructures);
        }
    }

    public void createConfig() {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        Map<String, List<Object>> configParams = new LinkedHashMap<>();
        // Each entry is a list of value type, description, default value and two more values that
        // are null except in the integer entries, which pass 0 and 4096. The LinkedHashMap keeps
        // this insertion order.
        configParams.put("DisableStructures", Arrays.asList(Boolean.class, getText("description4"), false, null, null));
        configParams.put("EnableTemplateStructures", Arrays.asList(Boolean.class, getText("description6"), true, null, null));
        configParams.put("EnableRegularStructures", Arrays.asList(Boolean.class, getText("description:enable_regular_structures"), true, null, null));

        configParams.put(
                "UseCustomStructureType",
                Arrays.asList(Boolean.class, getText("description:use_custom_structure_type"), true, null, null)
        );

        // Comment.class tags a separator entry whose second element is the banner text rather than
        // a setting description.
        configParams.put("comment1", Arrays.asList(Comment.class, "--------------------------------------------FreshWatchtower Settings--------------------------------------------", true, null, null));
        configParams.put("EnableFreshWatchtowerSpawning", Arrays.asList(Boolean.class, getText("description5"), true, null, null));
        // Spacing 67 and separation 41 are the fresh tower defaults that createStructureSetJson
        // reads back through the FreshWatchtower key prefix.
        configParams.put("FreshWatchtowerSpacing", Arrays.asList(Integer.class, getText("description1"), 67, 0, 4096));
        configParams.put("FreshWatchtowerSeparation", Arrays.asList(Integer.class, getText("description2"), 41, 0, 4096));
        configParams.put("FreshWatchtowerBiomes", Arrays.asList(List.class, getText("description3"), List.of("birch_forest", "forest", "flower_forest", "taiga", "plains"), null, null));

        configParams.put("comment2", Arrays.asList(Comment.class, "--------------------------------------------AbandonedWatchtower Settings--------------------------------------------", true, null, null));
        configParams.put("EnableAbandonedWatchtowerSpawning", Arrays.asList(Boolean.class, getText("description5"), true, null, null));
        configParams.put("AbandonedWatchtowerSpacing", Arrays.asList(Integer.class, getText("description1"), 32, 0, 4096));
        configParams.put("AbandonedWatchtowerSeparation", Arrays.asList(Integer.class, getText("description2"), 15, 0, 4096));
        configParams.put("AbandonedWatchtowerBiomes", Arrays.asList(List.class, getText("description3"), List.of("birch_forest", "forest", "plains", "taiga", "flower_forest"), null, null));
        // Settings are registered under the watchtower_building id and file name
        // AbandonedWatchTowers, so lookups elsewhere use that id as the prefix.
        torsarel_api_main.createConfig(originalMODID, configName, context, configParams);
    }

    public void registerMod(FMLJavaModLoadingContext context) {
        // Registers under watchtower_building with this class's full name; the context parameter
        // is not passed on.
        torsarel_api_main.registerMod(originalMODID, modMainFile);
    }

    public static String getText(String key) {
        // Example: with language de_de, the English map is chosen; a key missing from the chosen
        // map, such as description9, comes back as description9.
        Map<String, String> selectedTranslations = translations.getOrDefault(language, enTranslations);
        return selectedTranslations.getOrDefault(key, key);
    }

    public static Object getValueMethod(String varName) {
        return getValueMethod(varName, originalMODID);
    }

    /**
     * Joins mod id and name with a colon. For example, DisableStructures becomes
     * watchtower_building:DisableStructures before being passed to torsarel_api_main.getValue.
     */
    public static Object getValueMethod(String varName, String modID) {
        return torsarel_api_main.getValue(modID + ":" + varName);
    }


    public static List<String> getResources() {
        return listOfResources;
    }

    /**
     * Builds one template pool entry with weight 100 that places the given template rigidly, with
     * a block_ignore processor so structure blocks in the template are not placed.
     */
    public static JsonObject createElement(String location) {
        JsonObject element = new JsonObject();
        element.addProperty("weight", 100);

        JsonObject elementDetails = new JsonObject();
        elementDetails.addProperty("element_type", "minecraft:single_pool_element");
        elementDetails.addProperty("location", location);
        elementDetails.addProperty("projection", "rigid");

        JsonArray blocks = new JsonArray();
        JsonObject structure_block = new JsonObject();
        structure_block.addProperty("Name", "minecraft:structure_block");
        blocks.add(structure_block);

        JsonArray processorArray = new JsonArray();
        JsonObject processor = new JsonObject();
        processor.addProperty("processor_type", "minecraft:block_ignore");
        processor.add("blocks", blocks);
        processorArray.add(processor);

        JsonObject processors = new JsonObject();
        processors.add("processors", processorArray);
        elementDetails.add("processors", processors);
        element.add("element", elementDetails);
        return element;
    }

    public static boolean isResourceListened(String path) {
        return listOfResourcesToReturn.contains(path);
    }

    /**
     * Maps a resource directory to its two JSON files, fresh before abandoned; any other input,
     * including a full file path, yields an empty list.
     */
    public static List<String> handleResource(String path) {
        List<String> data = new ArrayList<>();
        if (path.equals("worldgen/structure_set")) {
            data.add("worldgen/structure_set/fresh_watchtower.json");
            data.add("worldgen/structure_set/abandoned_watchtower.json");
        } else if (path.equals("worldgen/structure")) {
            data.add("worldgen/structure/fresh_watchtower.json");
            data.add("worldgen/structure/abandoned_watchtower.json");
        } else if (path.equals("worldgen/template_pool")) {
            data.add("worldgen/template_pool/fresh_watchtower.json");
            data.add("worldgen/template_pool/abandoned_watchtower.json");
        }
        if (debugMode) {
            Debug("handle resource: input: " + path + ", output: " + data + " (" + MODID + ")");
        }
        return data;
    }

    /**
     * Returns null for any name not among the six listed files; each call reads current config
     * values, so output follows the latest settings.
     */
    public static String getJson(String jsonFileName) {
        if (debugMode) {
            Debug("getJsonMethod for %s.".formatted(jsonFileName));
        }
        switch (jsonFileName) {
            case "worldgen/structure/fresh_watchtower.json": {
                List<String> biomes = List.of();
                // The fresh tower also requires EnableRegularStructures. Example: with structures
                // enabled and fresh spawning on but that flag false, biomes stays empty and the
                // file lists no biomes.
                if (spawnStructures && (boolean) getValueMethod("EnableFreshWatchtowerSpawning") && spawnRegularVersions) {
                    // The unchecked cast assumes the setting holds a list of strings; each name is
                    // inserted as given.
                    biomes = (List<String>) torsarel_api_main.getValue(originalMODID + ":FreshWatchtowerBiomes");
                }
                return createStructureJson("fresh_watchtower", biomes);
            }
            case "worldgen/structure_set/fresh_watchtower.json":
                // The numeric argument is a fixed salt written unchanged into the placement, and
                // the FreshWatchtower prefix selects the FreshWatchtowerSpacing and
                // FreshWatchtowerSeparation settings.
                return createStructureSetJson("fresh_watchtower", "FreshWatchtower", 200561070);

            case "worldgen/template_pool/fresh_watchtower.json":
                return createTemplatePoolJson("fresh_watchtower", freshTowerStructureName);

            case "worldgen/structure/abandoned_watchtower.json": {
                List<String> biomes = List.of();
                // Unlike the fresh case, the abandoned tower needs only the global switch and its
                // own spawning flag.
                if (spawnStructures && (boolean) getValueMethod("EnableAbandonedWatchtowerSpawning")) {
                    biomes = (List<String>) torsarel_api_main.getValue(originalMODID + ":AbandonedWatchtowerBiomes");
                }
                return createStructureJson("abandoned_watchtower", biomes);
            }
            case "worldgen/structure_set/abandoned_watchtower.json":
                return createStructureSetJson("abandoned_watchtower", "AbandonedWatchtower", 1773483266);

            case "worldgen/template_pool/abandoned_watchtower.json":
                return createTemplatePoolJson("abandoned_watchtower", abandonedTowerStructureName);
            default:
                return null;
        }
    }

    /**
     * The biome list is joined by hand into the text block. Example: forest and plains become
     * "forest", "plains" between the brackets, and an empty list leaves the brackets empty. The
     * type is the custom type when useNewStructuresType is set, otherwise minecraft:jigsaw. The
     * start pool is watchtower_building plus the given name.
     */
    public static String createStructureJson(String nameLocation, List<String> biomes) {
        StringBuilder biomesJson = new StringBuilder();
        for (int i = 0; i < biomes.size(); i++) {
            biomesJson.append("\"").append(biomes.get(i)).append("\"");
            if (i < biomes.size() - 1) {
                biomesJson.append(", ");
            }
        }
        String data = """
                {
                  "type": "%s",
                  "start_pool": "%s:%s",
                  "size": 1,
                  "max_distance_from_center": 100,
                  "spawn_overrides": {},
                  "step": "surface_structures",
                  "terrain_adaptation": "beard_box",
                  "start_height": {
                    "absolute": 0
                  },
                  "project_start_to_heightmap": "MOTION_BLOCKING",
                  "biomes": [
                """.formatted(
                useNewStructuresType ? customStructuresType : "minecraft:jigsaw",
                originalMODID,
                nameLocation
        ) + biomesJson + """
                  ],
                  "use_expansion_hack": false
                }
                """;
        if (debugMode) {
            Debug("createStructure by " + MODID + " returns: " + data);
        }
        return data;
    }

    /**
     * Example: with prefix AbandonedWatchtower and default settings, spacing 32 and separation 15
     * are written with %s, so whatever object the config returns is inserted as its string form.
     */
    public static String createStructureSetJson(String nameLocation, String keyPrefix, int salt) {
        String data = """
                {
                  "structures": [
                    {
                      "structure": "%s:%s",
                      "weight": 1
                    }
                  ],
                  "placement": {
                    "type": "minecraft:random_spread",
                    "spacing": %s,
                    "separation": %s,
                    "salt": %s
                  }
                }
                """.formatted(
                originalMODID,
                nameLocation,
                getValueMethod(String.format("%sSpacing", keyPrefix)),
                getValueMethod(String.format("%sSeparation", keyPrefix)),
                salt
        );
        if (debugMode) {
            Debug("createStructureSet by " + MODID + " returns: " + data + " [config: " + String.format("%sSeparation", keyPrefix) + " ]");
        }
        return data;

    }

    /**
     * Produces a pool named watchtower_building:<name> with an empty fallback and exactly one
     * element built by createElement from the current template name.
     */
    public static String createTemplatePoolJson(String name, String structureName) {
        JsonObject root = new JsonObject();
        root.addProperty("name", String.format("%s:%s", originalMODID, name));
        root.addProperty("fallback", "minecraft:empty");

        JsonArray elements = new JsonArray();

        elements.add(createElement(structureName));
        root.add("elements", elements);
        return GSON.toJson(root);
    }

    public static void SetAbandonedTowerName(String name) {
        abandonedTowerStructureName = name;
    }

    public static void SetFreshTowerName(String name) {
        freshTowerStructureName = name;
    }

    /**
     * Only info, warn and error are recognised; any other type string logs nothing, and a null
     * type throws.
     */
    public static void Debug(String msg, String type) {
        if (type.equals("info")) {
            LOGGER.info("[%s] %s".formatted(MODID, msg));
        } else if (type.equals("warn")) {
            LOGGER.warn("[%s] %s".formatted(MODID, msg));
        } else if (type.equals("error")) {
            LOGGER.error("[%s] %s".formatted(MODID, msg));
        }
    }

    /**
     * Logs at info level regardless of debugMode; callers that should be quiet check debugMode
     * themselves.
     */
    public static void Debug(String msg) {
        LOGGER.info("[%s] %s".formatted(MODID, msg));
    }
}
