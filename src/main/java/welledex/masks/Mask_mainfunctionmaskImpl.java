package welledex.masks;

import AppServer.display_logic.PDMaskEquivalent;

/**
 * Mask_mainfunctionmaskImpl, its layout is the client's
 */
public class Mask_mainfunctionmaskImpl extends PDMaskEquivalent {
}
