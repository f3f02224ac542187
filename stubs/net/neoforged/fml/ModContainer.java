// Stand-in for FML's ModContainer; it is the list of the mod's configs.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer extends ArrayList<ModConfig> {
    /**
     * This stub only adds the config to this list, while FML also tracks it for loading.
     */
    public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec, final String fileName) {
        this.add(new ModConfig(type, spec, fileName));
    }

    public void loadConfigs(final ModConfig.Type type, final Path folder) {
        this.stream().filter(config -> config.type() == type)
                .forEach(config -> config.spec().load(folder.resolve(config.fileName())));
    }
}
