package welledex.windows;

import AppServer.display_logic.PDWindowEquivalent;

/**
 * DetailInformationWindow, its layout is the client's
 */
public class DetailInformationWindow extends PDWindowEquivalent {
}
