// Stand-in for FML: the event a mod gets when the game initialises it.
package cpw.mods.fml.common.event;

public class FMLInitializationEvent {
}
