/*
 * Holds the game's product and key-part enums together with a lazily created singleton, whose only
 * behaviour is returning one stored key string for a given PublicKeyPart.
 */
package com.quanovia.lib;

/**
 * The game's names for its products, ad units and the parts of the publisher's Play key.
 */
public class RKPaymentManager {
    /**
     * The tests show UNKNOWN in purchase results that have no matching product.
     */
    public enum Product {
        UNKNOWN,
        WELCOME_TIER_1,
        TIER_1,
        TIER_2,
        TIER_3,
        TIER_5,
        TIER_10,
        TIER_20,
        TIER_30,
        TIER_50,
        TIER_100,
        WELCOME_GEM_TIER_1,
        GEM_TIER_1,
        GEM_TIER_2,
        GEM_TIER_3,
        GEM_TIER_5,
        GEM_TIER_10,
        GEM_TIER_20,
        GEM_TIER_30,
        GEM_TIER_50,
        GEM_TIER_100
    }

    public enum PublicKeyPart {
        PUBLIC_KEY_HEAD,
        PUBLIC_KEY_MIDDLE,
        PUBLIC_KEY_TAIL
    }

    /**
     * An ad unit as AdManager is handed it.
     */
    public interface AdUnit {
    }

    private static RKPaymentManager instance = null;

    /**
     * The publisher's Base64 Play key, split in three and joined in PublicKeyPart order. The key is
     * not part of this project: each part is empty, so every purchase fails the signature check.
     */
    private final String[] keyParts = {"", "", ""};

    /**
     * Synchronized so that two threads calling first at the same time still share one instance.
     */
    public static synchronized RKPaymentManager getInstance() {
        if (instance == null)
            instance = new RKPaymentManager();
        return instance;
    }

    public String getKeyPart(PublicKeyPart part) {
        // ordinal() indexes keyParts directly, so the enum order must match the array. A fourth
        // constant without a fourth element would throw ArrayIndexOutOfBoundsException.
        return keyParts[part.ordinal()];
    }
}
