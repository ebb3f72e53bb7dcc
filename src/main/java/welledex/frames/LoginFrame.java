package welledex.frames;

import AppServer.display_logic.PDFrameEquivalent;

/**
 * LoginFrame, its layout is the client's
 */
public class LoginFrame extends PDFrameEquivalent {
}
