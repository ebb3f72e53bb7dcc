package welledex.masks;

import AppServer.display_logic.PDMaskEquivalent;

/**
 * Mask_yesnodialogmaskImpl, its layout is the client's
 */
public class Mask_yesnodialogmaskImpl extends PDMaskEquivalent {
}
