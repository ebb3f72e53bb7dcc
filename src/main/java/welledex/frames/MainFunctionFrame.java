package welledex.frames;

import AppServer.display_logic.PDFrameEquivalent;

/**
 * MainFunctionFrame, its layout is the client's
 */
public class MainFunctionFrame extends PDFrameEquivalent {
}
