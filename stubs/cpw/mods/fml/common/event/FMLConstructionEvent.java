// Stand-in for FML: the event a mod gets when the game constructs it.
package cpw.mods.fml.common.event;

public class FMLConstructionEvent {
}
