// The start: does the host's part, as Forge constructing the mod and as torsarel_api loading the game's data.
package start;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.torsarel.torsarel_api.torsarel_api_main;
import org.torsarel.torsarel_api_for_watchtowers.Torsarel_api_for_watchtowers;

public class Start {
    /** As Forge: the mod list holds loadedModIds; constructs the mod, then posts its configs' loading events. */
    public static Object loadMod(String... loadedModIds) throws ReflectiveOperationException {
        ModList.get().loaded.addAll(List.of(loadedModIds));
        Class<?> modClass = Torsarel_api_for_watchtowers.class;
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.begin(modClass.getAnnotation(Mod.class).value());
        Object mod = modClass.getDeclaredConstructor().newInstance();
        for (ModConfig config : context.configs) {
            context.getModEventBus().post(new ModConfigEvent.Loading(config));
        }
        return mod;
    }

    /** As torsarel_api loading the game's data: each registered mod's files, by name, with their JSON. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> loadData() throws ReflectiveOperationException {
        Map<String, String> files = new LinkedHashMap<>();
        for (String mainClassName : torsarel_api_main.registeredMods.values()) {
            Class<?> main = Class.forName(mainClassName);
            for (String dir : (List<String>) main.getMethod("getResources").invoke(null)) {
                for (String file : (List<String>) main.getMethod("handleResource", String.class).invoke(null, dir)) {
                    if ((boolean) main.getMethod("isResourceListened", String.class).invoke(null, file)) {
                        files.put(file, (String) main.getMethod("getJson", String.class).invoke(null, file));
                    }
                }
            }
        }
        return files;
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        loadMod("torsarel_api", Torsarel_api_for_watchtowers.MODID);
        loadData().forEach((file, json) -> System.out.println(file + "\n" + json));
    }
}
