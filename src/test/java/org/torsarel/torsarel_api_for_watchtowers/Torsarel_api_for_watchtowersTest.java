/*
 * Runs the watchtower mod through the Start harness and checks what it produces. Each test writes
 * options.txt and the config file in the working directory, calls Start.loadMod with torsarel_api
 * listed as loaded, and then inspects one of three things: the mod's static fields, the config
 * text written back, or the JSON files that Start.loadData collects. The helpers chain: start
 * returns the file map, json parses one entry, and biomes reads the biome list of a structure
 * file. State carries over between tests through statics and the config on disk, so every test
 * writes or deletes the config before loading, and tests that change static names put them back in
 * finally.
 */
package org.torsarel.torsarel_api_for_watchtowers;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;
import org.torsarel.torsarel_api.Torsarel_api;
import org.torsarel.torsarel_api.torsarel_api_main;

import start.Start;

/** Each test starts the mod as the start does, in the game directory target/game. */
class Torsarel_api_for_watchtowersTest {
    /**
     * Relative, so it resolves against the working directory, just as torsarel_api_main builds its
     * config paths from "config".
     */
    static final Path CONFIG = Path.of("config", "AbandonedWatchTowers.toml");

    /** Writes options.txt and the config file (empty: written afresh), starts the mod and loads its data. */
    static Map<String, String> start(String language, String config) throws Exception {
        // torsarel_api_main.getLanguage returns the first lang: line of this file, so this picks
        // the language of the config descriptions.
        Files.writeString(Path.of("options.txt"), "lang:" + language + "\n");
        Files.createDirectories(CONFIG.getParent());
        // createConfig only adds the keys the file lacks. A partial config such as
        // "FreshWatchtowerSpacing = 90\n" therefore keeps 90 and gets every other setting filled
        // in with its default.
        Files.writeString(CONFIG, config);
        // Naming torsarel_api as loaded is what separates these runs from
        // TorsarelApiNotLoadedTest. Every call constructs a new mod instance, but the static maps
        // in torsarel_api_main keep their entries, and the next createConfig overwrites them.
        Start.loadMod("torsarel_api", Torsarel_api_for_watchtowers.MODID);
        // loadData walks registeredMods, so it only sees the files of mods whose construction
        // called registerMod.
        return Start.loadData();
    }

    /**
     * Parses one collected file, keyed by a path such as worldgen/structure/fresh_watchtower.json.
     */
    static JsonObject json(Map<String, String> files, String file) {
        return JsonParser.parseString(files.get(file)).getAsJsonObject();
    }

    /**
     * Turns the structure's "biomes" array into plain strings so it can be compared with List.of.
     */
    static List<String> biomes(Map<String, String> files, String tower) {
        return json(files, "worldgen/structure/" + tower + ".json").getAsJsonArray("biomes").asList().stream()
                .map(biome -> biome.getAsString()).toList();
    }

    @Test
    void startRegistersTheModAndCreatesItsConfig() throws Exception {
        Files.writeString(Path.of("options.txt"), "lang:en_us\n");
        // With no file on disk, every setting is written with its default and description, which
        // the asserts below read back.
        Files.deleteIfExists(CONFIG);
        Object mod = Start.loadMod("torsarel_api", Torsarel_api_for_watchtowers.MODID);
        // The stub bus only records register calls, so this checks that the constructor registered
        // the mod instance on the game bus.
        assertTrue(MinecraftForge.EVENT_BUS.registered.contains(mod));
        assertSame(Torsarel_api.getAPI(), Torsarel_api_for_watchtowers.TorsarelAPInstance);
        assertEquals("getValue", Torsarel_api_for_watchtowers.getValue.getName());
        assertTrue(Torsarel_api_for_watchtowers.useNewStructuresType);
        // loadData later passes this class name to Class.forName, so it must name the mod's main
        // class.
        assertEquals(Torsarel_api_for_watchtowers.modMainFile, torsarel_api_main.registeredMods.get("watchtower_building"));
        String config = Files.readString(CONFIG);
        // Each setting's description is written as a # comment line directly above its key.
        assertTrue(config.contains("#Turn off all structures?\nDisableStructures = false\n"));
        assertTrue(config.contains("#Average distance between two neighboring generation attempts.\nFreshWatchtowerSpacing = 67\n"));
        // A Comment.class entry adds no key of its own. Its text is prepended to the description
        // of the next real setting.
        assertTrue(config.contains("#------"));
        assertTrue(config.contains("EnableTemplateStructures = true") && config.contains("UseCustomStructureType = true"));
    }

    @Test
    void configDescriptionsFollowTheGamesLanguage() throws Exception {
        start("ru_ru", "");
        assertTrue(Files.readString(CONFIG).contains("#Выключить все структуры?\n"));
        start("it_it", "");
        assertTrue(Files.readString(CONFIG).contains("#Rimuovere ogni struttura?\n"));
        // No German text is expected here, so the English description stands in.
        start("de_de", "");
        assertTrue(Files.readString(CONFIG).contains("#Turn off all structures?\n"));
        // A key with no text comes back unchanged.
        assertEquals("no_such_key", Torsarel_api_for_watchtowers.getText("no_such_key"));
    }

    @Test
    void configLoadingSetsTheSwitches() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // isDebugMode reads debugMode from this file. The file is deleted in finally, so later
        // tests see false again.
        Files.writeString(Path.of("config", "torsarel_api.toml"), "debugMode = true\n");
        try {
            start("en_us", "DisableStructures = true\nEnableRegularStructures = false\n");
        } finally {
            Files.delete(Path.of("config", "torsarel_api.toml"));
        }
        assertTrue(Torsarel_api_for_watchtowers.debugMode);
        assertFalse(Torsarel_api_for_watchtowers.spawnStructures);
        assertFalse(Torsarel_api_for_watchtowers.spawnRegularVersions);

        // The stored config still says DisableStructures = true. If a listener reacted to another
        // mod's event, it would reset this field to false. Posting on
        // FMLJavaModLoadingContext.get() reaches the bus of the context that the last loadMod
        // began.
        Torsarel_api_for_watchtowers.spawnStructures = true;
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(new ModConfig("other_mod")));
        assertTrue(Torsarel_api_for_watchtowers.spawnStructures);
    }

    @Test
    void resourcesAreServedThroughTheApi() throws Exception {
        Map<String, String> files = start("en_us", "");
        // The key order comes from loadData: for each directory, in the order getResources gives
        // them, the fresh tower comes before the abandoned one, and the LinkedHashMap keeps that
        // order for List.copyOf.
        assertEquals(List.of("worldgen/structure", "worldgen/structure_set", "worldgen/template_pool"), Torsarel_api_for_watchtowers.getResources());
        assertEquals(List.of(
                "worldgen/structure/fresh_watchtower.json", "worldgen/structure/abandoned_watchtower.json",
                "worldgen/structure_set/fresh_watchtower.json", "worldgen/structure_set/abandoned_watchtower.json",
                "worldgen/template_pool/fresh_watchtower.json", "worldgen/template_pool/abandoned_watchtower.json"
        ), List.copyOf(files.keySet()));
        // A directory the mod does not serve yields no files.
        assertEquals(List.of(), Torsarel_api_for_watchtowers.handleResource("worldgen/biome"));
        // Only file paths are listened to, not the directory names.
        assertFalse(Torsarel_api_for_watchtowers.isResourceListened("worldgen/structure"));
    }

    @Test
    void worldgenJsonTakesTheConfig() throws Exception {
        Map<String, String> files = start("en_us", "FreshWatchtowerSpacing = 90\nAbandonedWatchtowerBiomes = [\"desert\"]\n");
        JsonObject structure = json(files, "worldgen/structure/fresh_watchtower.json");
        assertEquals("torsarel_api:torsarel_structures_extra", structure.get("type").getAsString());
        assertEquals("watchtower_building:fresh_watchtower", structure.get("start_pool").getAsString());
        assertEquals(List.of("birch_forest", "forest", "flower_forest", "taiga", "plains"), biomes(files, "fresh_watchtower"));
        assertEquals(List.of("desert"), biomes(files, "abandoned_watchtower"));

        JsonObject placement = json(files, "worldgen/structure_set/fresh_watchtower.json").getAsJsonObject("placement");
        // Only the fresh tower's spacing was set, to 90, and 41 is the separation the test expects
        // with it. The abandoned set below keeps 32 and 15.
        assertEquals(90, placement.get("spacing").getAsInt());
        assertEquals(41, placement.get("separation").getAsInt());
        // The salts are fixed values, the same whatever the config says.
        assertEquals(200561070, placement.get("salt").getAsInt());
        placement = json(files, "worldgen/structure_set/abandoned_watchtower.json").getAsJsonObject("placement");
        assertEquals(32, placement.get("spacing").getAsInt());
        assertEquals(15, placement.get("separation").getAsInt());
        assertEquals(1773483266, placement.get("salt").getAsInt());

        JsonObject pool = json(files, "worldgen/template_pool/abandoned_watchtower.json");
        assertEquals("watchtower_building:abandoned_watchtower", pool.get("name").getAsString());
        assertEquals(1, pool.getAsJsonArray("elements").size());
        JsonObject element = pool.getAsJsonArray("elements").get(0).getAsJsonObject();
        assertEquals(100, element.get("weight").getAsInt());
        assertEquals("watchtower_building:a_watchtower", element.getAsJsonObject("element").get("location").getAsString());
        // This is checked as raw text because it depends on the exact serialized form of the
        // structure-block ignore processor.
        assertTrue(files.get("worldgen/template_pool/abandoned_watchtower.json").contains("{\"processor_type\":\"minecraft:block_ignore\",\"blocks\":[{\"Name\":\"minecraft:structure_block\"}]}"));

        assertNull(Torsarel_api_for_watchtowers.getJson("worldgen/structure/other.json"));
        // When the custom type is switched off, the structure falls back to the vanilla jigsaw
        // type.
        files = start("en_us", "UseCustomStructureType = false\n");
        assertEquals("minecraft:jigsaw", json(files, "worldgen/structure/fresh_watchtower.json").get("type").getAsString());
    }

    @Test
    void biomesFollowTheStructureSwitches() throws Exception {
        Map<String, String> files = start("en_us", "DisableStructures = true\n");
        assertEquals(List.of(), biomes(files, "fresh_watchtower"));
        assertEquals(List.of(), biomes(files, "abandoned_watchtower"));
        // Disabling only the regular structures empties the fresh tower's biomes, while the
        // abandoned tower keeps its five defaults.
        files = start("en_us", "EnableRegularStructures = false\n");
        assertEquals(List.of(), biomes(files, "fresh_watchtower"));
        assertEquals(5, biomes(files, "abandoned_watchtower").size());
    }

    @Test
    void templateNamesChangeThePoolsBuiltAfterwards() throws Exception {
        try {
            // The names are set through static methods before start, so the pools built during
            // that load use them.
            Torsarel_api_for_watchtowers.SetFreshTowerName("watchtower_building:f_new");
            Torsarel_api_for_watchtowers.SetAbandonedTowerName("watchtower_building:a_new");
            Map<String, String> files = start("en_us", "");
            assertTrue(files.get("worldgen/template_pool/fresh_watchtower.json").contains("\"location\":\"watchtower_building:f_new\""));
            assertTrue(files.get("worldgen/template_pool/abandoned_watchtower.json").contains("\"location\":\"watchtower_building:a_new\""));
        } finally {
            // These values outlive the test, so restoring the defaults here keeps later tests on
            // the usual template locations.
            Torsarel_api_for_watchtowers.SetFreshTowerName("watchtower_building:f_watchtower");
            Torsarel_api_for_watchtowers.SetAbandonedTowerName("watchtower_building:a_watchtower");
        }
    }

    @Test
    void debugLogsAtTheGivenLevel() throws Exception {
        start("en_us", "");
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The logger writes to System.err, so swapping in this stream captures its lines, and the
        // finally block puts the real stream back.
        System.setErr(new PrintStream(log, true));
        try {
            Torsarel_api_for_watchtowers.Debug("one");
            Torsarel_api_for_watchtowers.Debug("two", "warn");
            Torsarel_api_for_watchtowers.Debug("three", "error");
            Torsarel_api_for_watchtowers.Debug("four", "info");
            Torsarel_api_for_watchtowers.Debug("five", "debug");
        } finally {
            System.setErr(err);
        }
        // Each line is cut after the first "] ", which drops the bracketed prefix the logger
        // writes before the level. A call with no level logs at INFO, and the line logged with
        // "debug" is not expected at all.
        assertEquals(List.of(
                "INFO torsarel_api - [torsarel_api_for_watchtowers] one",
                "WARN torsarel_api - [torsarel_api_for_watchtowers] two",
                "ERROR torsarel_api - [torsarel_api_for_watchtowers] three",
                "INFO torsarel_api - [torsarel_api_for_watchtowers] four"
        ), log.toString().lines().map(line -> line.substring(line.indexOf("] ") + 2)).toList());
    }
}
