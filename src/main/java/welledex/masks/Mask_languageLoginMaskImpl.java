package welledex.masks;

import AppServer.display_logic.PDMaskEquivalent;

/**
 * Mask_languageLoginMaskImpl, its layout is the client's
 */
public class Mask_languageLoginMaskImpl extends PDMaskEquivalent {
}
