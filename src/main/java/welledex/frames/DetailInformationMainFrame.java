package welledex.frames;

import AppServer.display_logic.PDFrameEquivalent;

/**
 * DetailInformationMainFrame, its layout is the client's
 */
public class DetailInformationMainFrame extends PDFrameEquivalent {
}
