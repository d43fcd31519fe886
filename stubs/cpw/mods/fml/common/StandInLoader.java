// Stand-in for FML's loader: does the host's part for this mod alone. The game folder is the current directory.
package cpw.mods.fml.common;

import cpw.mods.fml.common.event.FMLConstructionEvent;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import melnonix.MelnoNix;

public class StandInLoader {
    public static void main(String[] args) {
        MelnoNix.instance = new MelnoNix();
        MelnoNix.instance.preInit(new FMLConstructionEvent());
        MelnoNix.instance.load(new FMLInitializationEvent());
    }
}
