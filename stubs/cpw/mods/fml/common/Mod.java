// Stand-in for FML, the Forge Mod Loader that loads this mod: only the members the mod uses.
package cpw.mods.fml.common;

public @interface Mod {
    String modid();

    String name();

    String version();

    String acceptableRemoteVersions();

    @interface Instance {
        String value();
    }

    @interface EventHandler {
    }
}
