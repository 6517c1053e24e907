// Replaces torsarel_api's API: the game's language, the API version, debug mode, mods' configs and registered mods.
package org.torsarel.torsarel_api;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.events.Comment;

import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class torsarel_api_main {
    private static final Map<String, Object> values = new HashMap<>();
    /** Mod id to main class name of each mod that registered itself. */
    public static final Map<String, String> registeredMods = new LinkedHashMap<>();

    /** The game's language: the lang: line of options.txt in the game directory. */
    public static String getLanguage() {
        Path options = Path.of("options.txt");
        try {
            if (Files.exists(options)) {
                for (String line : Files.readAllLines(options)) {
                    if (line.startsWith("lang:")) {
                        return line.substring("lang:".length()).trim();
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "en_us";
    }

    public static int getVersion() {
        return 2;
    }

    public static boolean isDebugMode() {
        Path file = Path.of("config", "torsarel_api.toml");
        if (!Files.exists(file)) {
            return false;
        }
        try (CommentedFileConfig config = CommentedFileConfig.of(file)) {
            config.load();
            return config.get("debugMode") instanceof Boolean debug && debug;
        }
    }

    /**
     * Each param is [type, description, default, min, max]. Writes config/fileName.toml with every
     * setting it lacks, reads the values back and keeps them under "modId:key".
     */
    public static void createConfig(String modId, String fileName, FMLJavaModLoadingContext context, Map<String, List<Object>> params) {
        Path file = Path.of("config", fileName + ".toml");
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            config.load();
            String separator = null;
            boolean changed = false;
            for (Map.Entry<String, List<Object>> entry : params.entrySet()) {
                String key = entry.getKey();
                List<Object> param = entry.getValue();
                if (param.get(0) == Comment.class) {
                    separator = (String) param.get(1);
                    continue;
                }
                if (!config.contains(key)) {
                    config.set(key, param.get(2));
                    config.setComment(key, separator == null ? (String) param.get(1) : separator + "\n" + param.get(1));
                    changed = true;
                }
                separator = null;
                values.put(modId + ":" + key, read(config.get(key), param));
            }
            if (changed) {
                config.save();
            }
        }
        context.registerConfig();
    }

    private static Object read(Object value, List<Object> param) {
        if (param.get(0) == List.class && value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        if (!((Class<?>) param.get(0)).isInstance(value)) {
            return param.get(2);
        }
        if (value instanceof Integer number && param.get(3) != null
                && (number < (Integer) param.get(3) || number > (Integer) param.get(4))) {
            return param.get(2);
        }
        return value;
    }

    public static Object getValue(String key) {
        return values.get(key);
    }

    public static void registerMod(String modId, String mainClassName) {
        registeredMods.put(modId, mainClassName);
    }
}
